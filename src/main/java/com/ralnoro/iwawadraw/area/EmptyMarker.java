/*
 * An empty final class with no fields, methods or constructors of its own.
 */
package com.ralnoro.iwawadraw.area;

public final class EmptyMarker {}
