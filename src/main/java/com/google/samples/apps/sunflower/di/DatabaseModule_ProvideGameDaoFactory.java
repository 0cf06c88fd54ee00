/*
 * Supplies a GameDao by taking a DrawDb from its provider and passing it to
 * DataModule.provideGameDao, so the DAO comes from whichever database that provider yields.
 */
package com.google.samples.apps.sunflower.di;

import com.ralnoro.iwawadraw.db.DrawDb;

import dagger.internal.Preconditions;

import di.DataModule;

import javax.inject.Provider;

import s8.GameDao;

public final class DatabaseModule_ProvideGameDaoFactory implements Provider {
   private final DataModule module;
   private final Provider<DrawDb> appDatabaseProvider;

   public DatabaseModule_ProvideGameDaoFactory(DataModule module,
                                               Provider<DrawDb> appDatabaseProvider) {
      this.module = module;
      this.appDatabaseProvider = appDatabaseProvider;
   }

   public static DatabaseModule_ProvideGameDaoFactory create(DataModule module, Provider<DrawDb> appDatabaseProvider) {
      return new DatabaseModule_ProvideGameDaoFactory(module, appDatabaseProvider);
   }

   /**
    * The static path lets a caller that already holds a DrawDb get the DAO without a provider. A
    * null result from the module throws a NullPointerException instead of being returned.
    */
   public static GameDao provideGameDao(DataModule instance, DrawDb appDatabase) {
      return Preconditions.checkNotNull(instance.provideGameDao(appDatabase));
   }

   @Override
   public GameDao get() {
      return provideGameDao(module, appDatabaseProvider.get());
   }
}
