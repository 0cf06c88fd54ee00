/*
 * Abstract Injector base that AppComponent's implementation extends; it adds no members.
 */
package com.ralnoro.iwawadraw.application;

public abstract class BaseInjector implements Injector {
}
