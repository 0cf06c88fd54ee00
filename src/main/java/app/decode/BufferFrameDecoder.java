package app.decode;

import frame.Frame;

import util.BufferUtils;

import java.nio.ByteBuffer;

/**
 * Base class for {@link FrameDecoder FrameDecoders} that decode the data of a {@link ByteBuffer}.
 */
public abstract class BufferFrameDecoder implements FrameDecoder {


  /**
   * Final, so every subclass gets the buffer check and cancellation handling before decodeBuffer
   * runs.
   */
  @Override
  public final Frame decode(FrameRequest request) {
    ByteBuffer inputBuffer = BufferUtils.toBuffer(request.data);
    // Enforces the decodeBuffer contract, so subclasses may index the backing array from 0.
    BufferUtils.require(
            inputBuffer.position() == 0 && inputBuffer.hasArray() && inputBuffer.arrayOffset() == 0);

    // A cancelled request returns null without calling decodeBuffer.
    return request.isCancelled() ? null : decodeBuffer(request, inputBuffer);
  }

  /**
   * Decodes the encoded data in the provided {@link ByteBuffer}.
   *
   * @param request The request containing the data to be decoded.
   * @param frameData The {@link ByteBuffer} containing the data to decode. Its position is 0, it is
   *     backed by an array and its {@link ByteBuffer#arrayOffset} is 0.
   * @return The decoded frame, or {@code null} if the frame is not decoded.
   */
  protected abstract Frame decodeBuffer(FrameRequest request, ByteBuffer frameData);
}
