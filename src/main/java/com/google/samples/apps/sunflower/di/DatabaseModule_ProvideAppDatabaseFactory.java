/*
 * Supplies a DrawDb to the dependency graph. It resolves a Context from its provider and passes it
 * to DataModule.provideDrawDb, and it throws a NullPointerException if the module returns null.
 */
package com.google.samples.apps.sunflower.di;

import android.content.Context;

import com.ralnoro.iwawadraw.db.DrawDb;

import dagger.internal.Preconditions;

import di.DataModule;

import javax.inject.Provider;

public final class DatabaseModule_ProvideAppDatabaseFactory implements Provider {
   private final DataModule module;
   private final Provider<Context> contextProvider;

   public DatabaseModule_ProvideAppDatabaseFactory(DataModule module, Provider<Context> contextProvider) {
      this.module = module;
      this.contextProvider = contextProvider;
   }

   public static DatabaseModule_ProvideAppDatabaseFactory create(
           DataModule module, Provider<Context> contextProvider) {
      return new DatabaseModule_ProvideAppDatabaseFactory(module, contextProvider);
   }

   /**
    * Each call resolves the Context again and calls the module again, so nothing is cached in this
    * class.
    */
   @Override
   public DrawDb get() {
      return provideAppDatabase(module, contextProvider.get());
   }

   public static DrawDb provideAppDatabase(DataModule instance, Context context) {
      return Preconditions.checkNotNull(instance.provideDrawDb(context));
   }
}
