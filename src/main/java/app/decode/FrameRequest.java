/*
 * Request subclass handed to frame decoders, adding a mutable timeUs field.
 */
package app.decode;

import request.Request;

public final class FrameRequest extends Request {

  public long timeUs;

  public FrameRequest() {
    super(1);
  }
}
