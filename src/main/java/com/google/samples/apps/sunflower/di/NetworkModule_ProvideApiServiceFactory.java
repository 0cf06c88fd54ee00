package com.google.samples.apps.sunflower.di;

import hb.Provider;

import p8.ApiService;

import q9.Preconditions;

public final class NetworkModule_ProvideApiServiceFactory implements Provider {
  private final NetworkModule module;

  /**
   * This is the only place that runs the not-null check; get() goes through it rather than calling
   * the module itself.
   */
  public static ApiService provideApiService(NetworkModule instance) {
    return Preconditions.checkNotNull(instance.provideApiService());
  }

  @Override
  public ApiService get() {
    return provideApiService(module);
  }

  public NetworkModule_ProvideApiServiceFactory(NetworkModule module) {
      this.module = module;
  }

  public static NetworkModule_ProvideApiServiceFactory create(NetworkModule module) {
    return new NetworkModule_ProvideApiServiceFactory(module);
  }
}
