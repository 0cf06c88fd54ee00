/** Pixels are drawn for real (Robolectric's native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package host;

import org.robolectric.annotation.GraphicsMode;
