package com.ralnoro.iwawadraw.application;

import com.ralnoro.iwawadraw.db.DrawDb;

import di.CommonModule;
import di.DataModule;

public final class AppComponent {

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder {
    private H3.a_2 appModule;

    private DataModule dataModule;

    private CommonModule otherModule;

    private AppComponentBuilder() {
    }

    public AppComponentBuilder setAppModule(final H3.a_2 appModule) {
      this.appModule = J3.b_2.b(appModule);
      return this;
    }

    /**
     * DataModule and CommonModule have no setters, so build always creates default instances of
     * them.
     */
    public BaseInjector build() {
      J3.b_2.a(appModule, H3.a_2.class);
      if (dataModule == null) {
        this.dataModule = new DataModule();
      }
      if (otherModule == null) {
        this.otherModule = new CommonModule();
      }
      return new AppComponentImpl(appModule, dataModule, otherModule);
    }
  }

  private static final class AppComponentImpl extends BaseInjector {
    private final DataModule dataModule;

    /**
     * This self-reference is handed to every SwitchingProvider.
     */
    private final AppComponentImpl appComponentImpl = this;

    private final H3.a_2 appModule;

    private final CommonModule otherModule;

    private K3.a_2<DrawDb> drawDbProvider;

    private K3.a_2<Object> okHttpClientProvider;

    private AppComponentImpl(H3.a_2 appModule, DataModule dataModule,
        CommonModule otherModuleParam) {

      this.dataModule = dataModule;
      this.appModule = appModule;
      this.otherModule = otherModuleParam;
      initialize(appModule, dataModule, otherModuleParam);

    }

    /**
     * id selects what is supplied. As set in initialize, 0 backs drawDbProvider and 1 backs
     * okHttpClientProvider.
     */
    private static final class SwitchingProvider<T> implements K3.a_2<T> {
      private final AppComponentImpl appComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.id = id;
      }
    }

    private void initialize(final H3.a_2 appModule, final DataModule dataModule,
        final CommonModule otherModuleParam) {
      this.drawDbProvider = J3.a_2.a(new SwitchingProvider<DrawDb>(appComponentImpl, 0));
      this.okHttpClientProvider = J3.a_2.a(new SwitchingProvider<Object>(appComponentImpl, 1));
    }

    @Override
    public void inject(BaseApplication baseApplication) {

    }
  }
}
