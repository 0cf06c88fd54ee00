/*
 * Declares an empty final class with no members or behaviour.
 */
package com.ralnoro.iwawadraw.application;

public final class AppConstants {
}
