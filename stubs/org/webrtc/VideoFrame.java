// Stand-in for WebRTC's org.webrtc.VideoFrame: a reference-counted buffer with rotation and
// timestamp. Releasing the frame releases its buffer.
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrame {
  /**
   * Unlike WebRTC's Buffer, declares no toI420 conversion.
   */
  public interface Buffer {
    int getWidth();
    int getHeight();
    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    void retain();
    void release();
  }

  /**
   * Lacks the texture id, type and transform matrix getters of WebRTC's TextureBuffer.
   */
  public interface TextureBuffer extends Buffer {
    TextureBuffer applyTransformMatrix(Matrix transformMatrix, int newWidth, int newHeight);
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() { return buffer; }
  public int getRotation() { return rotation; }
  public long getTimestampNs() { return timestampNs; }
  public int getRotatedWidth() { return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight(); }
  public int getRotatedHeight() { return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth(); }
  public void retain() { buffer.retain(); }
  public void release() { buffer.release(); }
}
