/*
 * Creates the application's component lazily and injects the application once.
 * ApplicationComponentManager calls the supplier, which builds AppComponent with this application
 * as context, when generatedComponent is first needed. onCreate calls injectIfNecessary before
 * Application.onCreate, and the injected flag lets inject run only once.
 */
package com.ralnoro.iwawadraw.application;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

abstract class HiltBaseApplication extends Application implements GeneratedComponentManager<Object> {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
          return AppComponent.builder()
              .setAppModule(new ApplicationContextModule(HiltBaseApplication.this))
              .build();
        }
      });

  public final ApplicationComponentManager getComponentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void injectIfNecessary() {
    if (!injected) {
      // The flag is set before inject, so a repeated call does not inject twice.
      injected = true;
      ((Injector) generatedComponent()).inject((BaseApplication) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public void onCreate() {
    injectIfNecessary();
    super.onCreate();
  }
}
