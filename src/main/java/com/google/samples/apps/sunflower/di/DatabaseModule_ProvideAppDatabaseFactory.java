package com.google.samples.apps.sunflower.di;

import android.content.Context;

import com.ralnoro.iwawadraw.db.DrawDb;

import hb.Provider;

import q9.Preconditions;

public final class DatabaseModule_ProvideAppDatabaseFactory implements Provider {
   private final DatabaseModule module;
   private final Provider<Context> contextProvider;

   public DatabaseModule_ProvideAppDatabaseFactory(DatabaseModule module, Provider<Context> contextProvider) {
      this.module = module;
      this.contextProvider = contextProvider;
   }

   public static DatabaseModule_ProvideAppDatabaseFactory create(
           DatabaseModule module, Provider<Context> contextProvider) {
      return new DatabaseModule_ProvideAppDatabaseFactory(module, contextProvider);
   }

   @Override
   public DrawDb get() {
      // Nothing is cached here: each call fetches the context again and asks the module to build
      // the database again.
      return provideAppDatabase(module, contextProvider.get());
   }

   /**
    * Static so callers can build the database without a factory; get() uses it too, so both paths
    * share the same not-null check.
    */
   public static DrawDb provideAppDatabase(DatabaseModule instance, Context context) {
      return Preconditions.checkNotNull(instance.provideAppDatabase(context));
   }
}
