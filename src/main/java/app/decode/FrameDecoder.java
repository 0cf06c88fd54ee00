package app.decode;

import frame.Frame;

/**
 * Callers must check the result for null before using the frame.
 */
public interface FrameDecoder {
  /**
   * Decodes the given frame request.
   *
   * @return The decoded frame, or {@code null} if the frame is not decoded.
   */
  Frame decode(FrameRequest request);
}
