// Stand-in for WebRTC's org.webrtc.JavaI420Buffer: I420 planes in one direct buffer, counted
// references, and nearest-neighbour crop and scale in place of libyuv.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer y;
  private final ByteBuffer u;
  private final ByteBuffer v;
  private final AtomicInteger references = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    int chroma = ((width + 1) / 2) * ((height + 1) / 2);
    ByteBuffer all = ByteBuffer.allocateDirect(width * height + 2 * chroma);
    y = plane(all, 0, width * height);
    u = plane(all, width * height, chroma);
    v = plane(all, width * height + chroma, chroma);
  }

  private static ByteBuffer plane(ByteBuffer all, int start, int size) {
    ByteBuffer copy = all.duplicate();
    copy.position(start);
    copy.limit(start + size);
    return copy.slice();
  }

  public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

  public ByteBuffer getDataY() { return y.slice(); }
  public ByteBuffer getDataU() { return u.slice(); }
  public ByteBuffer getDataV() { return v.slice(); }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }

  @Override public void retain() { references.incrementAndGet(); }

  /**
   * Reaching zero frees nothing and the direct buffer is left to the garbage collector, where
   * WebRTC's allocated buffer frees its native memory at that point.
   */
  @Override public void release() {
    if (references.decrementAndGet() < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
  }

  /**
   * Always copies into a new buffer, even for a pure crop, where WebRTC returns a view that shares
   * the source planes.
   */
  @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    JavaI420Buffer scaled = allocate(scaleWidth, scaleHeight);
    copy(y, width, cropX, cropY, cropWidth, cropHeight, scaled.y, scaleWidth, scaleHeight);
    int chromaWidth = (width + 1) / 2;
    int scaledChromaWidth = (scaleWidth + 1) / 2;
    int scaledChromaHeight = (scaleHeight + 1) / 2;
    copy(u, chromaWidth, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, scaled.u, scaledChromaWidth, scaledChromaHeight);
    copy(v, chromaWidth, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, scaled.v, scaledChromaWidth, scaledChromaHeight);
    return scaled;
  }

  private static void copy(ByteBuffer from, int stride, int x, int y, int w, int h, ByteBuffer to, int toWidth, int toHeight) {
    for (int row = 0; row < toHeight; row++) {
      for (int column = 0; column < toWidth; column++) {
        to.put(row * toWidth + column, from.get((y + row * h / toHeight) * stride + x + column * w / toWidth));
      }
    }
  }
}
