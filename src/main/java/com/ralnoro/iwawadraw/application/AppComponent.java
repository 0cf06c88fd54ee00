package com.ralnoro.iwawadraw.application;

import com.ralnoro.iwawadraw.db.DrawDb;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import di.CommonModule;
import di.DataModule;

public final class AppComponent {

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder {
    private ApplicationContextModule appModule;

    private DataModule dataModule;

    private CommonModule otherModule;

    private AppComponentBuilder() {
    }

    public AppComponentBuilder setAppModule(final ApplicationContextModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * DataModule and CommonModule have no setters, so build always creates default instances of
     * them.
     */
    public BaseInjector build() {
      Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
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

    private final ApplicationContextModule appModule;

    private final CommonModule otherModule;

    private Provider<DrawDb> drawDbProvider;

    private Provider<Object> okHttpClientProvider;

    private AppComponentImpl(ApplicationContextModule appModule, DataModule dataModule,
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
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0:
            return (T) appComponentImpl.dataModule.provideDrawDb(
                ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.appModule));
          case 1:
            return (T) appComponentImpl.otherModule.provideOkHttpClient();
          default:
            throw new AssertionError(id);
        }
      }
    }

    private void initialize(final ApplicationContextModule appModule, final DataModule dataModule,
        final CommonModule otherModuleParam) {
      this.drawDbProvider = DoubleCheck.provider(new SwitchingProvider<DrawDb>(appComponentImpl, 0));
      this.okHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<Object>(appComponentImpl, 1));
    }

    @Override
    public void inject(BaseApplication baseApplication) {

    }
  }
}
