/*
 * Declares the single method a component uses to inject BaseApplication.
 */
package com.ralnoro.iwawadraw.application;

public interface Injector {
    void inject(BaseApplication baseApplication);
}
