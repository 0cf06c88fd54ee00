/*
 * Exposes CommonModule.provideApiService as a Provider, with a static entry point that needs no
 * instance of this class.
 */
package com.google.samples.apps.sunflower.di;

import di.CommonModule;

import javax.inject.Provider;

import p8.ApiService;

import dagger.internal.Preconditions;

public final class NetworkModule_ProvideApiServiceFactory implements Provider {
  private final CommonModule module;

  /**
   * A null ApiService from the module throws a NullPointerException. get delegates here, so both
   * paths share this check.
   */
  public static ApiService provideApiService(CommonModule instance) {
    return Preconditions.checkNotNull(instance.provideApiService());
  }

  @Override
  public ApiService get() {
    return provideApiService(module);
  }

  public NetworkModule_ProvideApiServiceFactory(CommonModule module) {
      this.module = module;
  }

  public static NetworkModule_ProvideApiServiceFactory create(CommonModule module) {
    return new NetworkModule_ProvideApiServiceFactory(module);
  }
}
