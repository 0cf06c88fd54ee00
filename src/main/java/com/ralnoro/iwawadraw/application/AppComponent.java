/*
 * Builds the application's object graph by hand, in the form of a Dagger Hilt component.
 * AppComponentBuilder needs an ApplicationContextModule and creates a default DataModule and
 * CommonModule. build returns an AppComponentImpl, which sets up its providers in initialize. Most
 * providers are wrapped in DoubleCheck, so each object is created once on first use and then
 * shared. The entry-point methods and the ViewModel factory hand out new objects built from those
 * shared ones.
 */
package com.ralnoro.iwawadraw.application;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.samples.apps.sunflower.di.DatabaseModule_ProvideGameDaoFactory;
import com.google.samples.apps.sunflower.di.NetworkModule_ProvideApiServiceFactory;
import com.ralnoro.iwawa.iwawainstant.lib.ui.GameLauncherViewModel;
import com.ralnoro.iwawadraw.db.DrawDb;
import com.ralnoro.iwawadraw.viewmodel.CategoryViewModel;
import com.ralnoro.iwawadraw.viewmodel.GameViewModel;

import c8.UpdateRepository;
import c8.UpdateService;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.Preconditions;
import download.Downloader;
import download.SubpackageInfoProvider;
import kotlinx.coroutines.Dispatchers;
import okhttp3.OkHttpClient;

import javax.inject.Provider;

import di.CommonModule;
import di.DataModule;
import di.DownloadEntryPoint;
import di.GameModule;
import di.ViewModelFactoryEntryPoint;
import k8.GameApi;
import p8.ApiService;
import s8.GameDao;
import x8.CategoryRepository;

public final class AppComponent {

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder {
    /**
     * Required: build fails through checkBuilderRequirement if setAppModule was never called.
     */
    private ApplicationContextModule appModule;

    /**
     * The builder has no setter for dataModule or otherModule, so build always creates fresh ones.
     */
    private DataModule dataModule;

    private CommonModule otherModule;

    private AppComponentBuilder() {
    }

    public AppComponentBuilder setAppModule(final ApplicationContextModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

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
      implements GeneratedComponent, UpdateService, DownloadEntryPoint, ViewModelFactoryEntryPoint {
    private final DataModule dataModule;

    /**
     * Self-reference handed to each SwitchingProvider.
     */
    private final AppComponentImpl appComponentImpl = this;

    private final ApplicationContextModule appModule;

    private final CommonModule otherModule;

    private Provider<DrawDb> drawDbProvider;

    /**
     * Typed as Object, so gameApiProvider casts its value to OkHttpClient.
     */
    private Provider<Object> okHttpClientProvider;

    private final GameModule gameModule = new GameModule();

    private Provider<GameApi> gameApiProvider;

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
     * Builds an object chosen by numeric id, so one class serves several bindings. Id 0 builds the
     * DrawDb from DataModule with the application context, id 1 builds the OkHttpClient from
     * CommonModule, and any other id throws AssertionError.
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
      // DoubleCheck.provider caches the first value, so the database and the HTTP client are each
      // created once per component.
      this.drawDbProvider = DoubleCheck.provider(new SwitchingProvider<DrawDb>(appComponentImpl, 0));
      this.okHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<Object>(appComponentImpl, 1));
      // The factory captures drawDbProvider as it is at this point, so that field must be set
      // above. The DAO provider itself is not cached: each get asks the shared database again.
      this.gameDaoProvider = DatabaseModule_ProvideGameDaoFactory.create(dataModule, drawDbProvider);
      this.apiServiceProvider = DoubleCheck.provider(NetworkModule_ProvideApiServiceFactory.create(otherModuleParam));
      // These lambdas read the provider fields only when first called, so their position here is
      // less strict. Both results are cached after the first call.
      this.categoryRepositoryProvider = DoubleCheck.provider(
          () -> new CategoryRepository(apiServiceProvider.get(), gameDaoProvider.get()));
      this.gameApiProvider = DoubleCheck.provider(
          () -> gameModule.provideGameApi((OkHttpClient) okHttpClientProvider.get()));
    }

    private android.content.Context context() {
      return ApplicationContextModule_ProvideContextFactory.provideContext(appModule);
    }

    @Override
    public UpdateRepository updateRepository() {
      // Returns a new UpdateRepository on each call, sharing the cached GameApi.
      return gameModule.provideUpdateRepository(gameApiProvider.get());
    }

    @Override
    public Downloader downloader() {
      // Each call builds a new Downloader from the application context, and getDownloader returns
      // one built the same way.
      return gameModule.provideDownloader(context());
    }

    @Override
    public SubpackageInfoProvider getInfoProvider() {
      return new SubpackageInfoProvider(gameApiProvider.get());
    }

    @Override
    public Downloader getDownloader() {
      return downloader();
    }

    @Override
    public ViewModelProvider.Factory viewModelFactory() {
      return new ViewModelProvider.Factory() {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
          // Only GameLauncherViewModel is built here, with the external files and cache
          // directories and the IO dispatcher. Any other class throws IllegalArgumentException.
          if (modelClass == GameLauncherViewModel.class) {
            return (T) new GameLauncherViewModel(gameModule.provideJson(), gameApiProvider.get(),
                gameModule.provideIwiPreferencesDataSource(context()),
                context().getExternalFilesDir(null), context().getExternalCacheDir(),
                Dispatchers.getIO());
          }
          throw new IllegalArgumentException("no view model " + modelClass.getName());
        }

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
