package com.ralnoro.iwawadraw.application;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.samples.apps.sunflower.di.DatabaseModule_ProvideAppDatabaseFactory;
import com.google.samples.apps.sunflower.di.DatabaseModule_ProvideGameDaoFactory;
import com.google.samples.apps.sunflower.di.NetworkModule_ProvideApiServiceFactory;
import com.ralnoro.iwawadraw.db.DrawDb;
import com.ralnoro.iwawadraw.viewmodel.CategoryViewModel;
import com.ralnoro.iwawadraw.viewmodel.GameViewModel;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import di.CommonModule;
import di.DataModule;
import di.ViewModelFactoryEntryPoint;
import p8.ApiService;
import s8.GameDao;
import x8.CategoryRepository;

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

  private static final class AppComponentImpl extends BaseInjector
      implements GeneratedComponent, ViewModelFactoryEntryPoint {
    private final DataModule dataModule;

    /**
     * This self-reference is handed to every SwitchingProvider.
     */
    private final AppComponentImpl appComponentImpl = this;

    private final ApplicationContextModule appModule;

    private final CommonModule otherModule;

    private Provider<DrawDb> drawDbProvider;

    private Provider<Object> okHttpClientProvider;

    private Provider<GameDao> gameDaoProvider;

    private Provider<ApiService> apiServiceProvider;

    private Provider<CategoryRepository> categoryRepositoryProvider;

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
            return (T) DatabaseModule_ProvideAppDatabaseFactory.provideAppDatabase(appComponentImpl.dataModule,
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
      this.gameDaoProvider = DatabaseModule_ProvideGameDaoFactory.create(dataModule, drawDbProvider);
      this.apiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideApiServiceFactory.create(otherModuleParam));
      this.categoryRepositoryProvider = DoubleCheck.provider(
          () -> new CategoryRepository(apiServiceProvider.get(), gameDaoProvider.get()));
    }

    @Override
    public ViewModelProvider.Factory viewModelFactory() {
      return new ViewModelProvider.Factory() {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass, @NonNull CreationExtras extras) {
          if (modelClass == GameViewModel.class) {
            return (T) new GameViewModel(SavedStateHandleSupport.createSavedStateHandle(extras),
                categoryRepositoryProvider.get());
          }
          if (modelClass == CategoryViewModel.class) {
            return (T) new CategoryViewModel(categoryRepositoryProvider.get());
          }
          return create(modelClass);
        }
      };
    }

    @Override
    public void inject(BaseApplication baseApplication) {

    }
  }
}
