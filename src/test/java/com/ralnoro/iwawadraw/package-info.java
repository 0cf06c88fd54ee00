/** Pixels are drawn for real (Robolectric's native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.ralnoro.iwawadraw;

import org.robolectric.annotation.GraphicsMode;
