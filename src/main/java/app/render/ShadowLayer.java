/*
 * Rasterizes polylines into a padded square canvas and turns the covered pixels into a
 * single-color image whose alpha comes from coverage. Callers run setup first, then draw to start
 * a colored pass, then drawPoints for each polyline of that pass. The next draw or toBitmap copies
 * the finished pass into the shared pixel array. toBitmap also clears every field except the
 * canvas and painter, which are reused.
 */
package app.render;

import map.tilecache.Polyline;
import app.core.BaseImage;

public final class ShadowLayer {
  // =========================================================================
  // Rasterizes polylines into a padded canvas and collects the coverage as
  // an ARGB image of a single color.
  // =========================================================================
  private FrameBuffer canvas;
  private EdgeBuilder painter;
  private int[] pixels;
  private boolean blank;
  private int width;
  private int height;
  private int paddedWidth;
  private int paddedHeight;
  private int margin;
  private int shift;
  private int color;
  private int alpha;
  private int brightness;
  private int originX;
  private int originY;

  public ShadowLayer() {
    resetState();
  }

  public final void clear() {
    canvas = null;
    painter = null;
  }

  private void resetState() {
    pixels = null;
    blank = true;
    width = -1;
    height = -1;
    paddedWidth = -1;
    paddedHeight = -1;
    margin = -1;
    shift = -1;
    originX = -1;
    originY = -1;
    color = -1;
    alpha = -1;
    brightness = -1;
  }

  public final boolean hasPixels() {
    return pixels != null;
  }

  public final void setup(
      final int x, final int y, final int shiftX, final int anchorX, final int anchorY, final int unused) {
    if (canvas == null) {
      canvas = new FrameBuffer();
      painter = new EdgeBuilder(canvas);
    }
    // The size is fixed at 64 by 64 with a 12-pixel margin, giving an 88 by 88 canvas. The origin
    // puts the anchor at the canvas center in unscaled units: with shift 2, originX = anchorX -
    // (44 << 2) = anchorX - 176.
    width = 64;
    height = 64;
    shift = shiftX;
    margin = 12;
    paddedWidth = width + margin + margin;
    paddedHeight = height + margin + margin;
    originX = anchorX - (((paddedWidth >> 1) << shift));
    originY = anchorY - (((paddedHeight >> 1) << shift));
    color = -1;
    alpha = -1;
    brightness = -1;
    pixels = new int[width * height];
    blank = true;
  }

  private void flush() {
    // An alpha of -1 means no pass is pending, so each pass is copied only once. Pixels is null
    // after toBitmap.
    if (alpha == -1 || pixels == null) {
      return;
    }
    final int[] src = canvas.getPixels();
    // Copy the coverage of the unpadded center region, skipping the margins.
    int sourceIndex = margin * paddedWidth + margin;
    final int targetLen = pixels.length;
    int targetIndex = 0;
    while (targetIndex < targetLen) {
      for (int i = 0; i < width; ++i, ++sourceIndex) {
        final int v = src[sourceIndex] & 255;
        if (v != 0) {
          // Coverage 200 with brightness 128 gives (200 * 128) >> 8 = 100, which becomes the alpha
          // byte above the color bits.
          final int shaded = brightness < 255 ? ((v * brightness) >> 8) : v;
          pixels[targetIndex] = (shaded << 24) + color;
          blank = false;
        }
        ++targetIndex;
      }
      // Skips the right margin of this row and the left margin of the next.
      sourceIndex += 2 * margin;
    }
    alpha = -1;
  }

  public final void draw(final int color, final int alpha, final int brightness) {
    flush();
    this.color = color;
    this.alpha = alpha;
    this.brightness = brightness;
    canvas.setSize(paddedWidth, paddedHeight, false);
    painter.setRasterizer(canvas);
    painter.reset();
    painter.startPath(this.alpha, 255, 16711935);
    painter.flush(false);
  }

  public final BaseImage toBitmap() {
    flush();
    // Blank stays true unless some pass covered at least one pixel, so an empty result is null.
    final BaseImage out = blank ? null : BaseImage.fromPixels(pixels, width, height);
    resetState();
    return out;
  }

  public final void drawPoints(final Polyline points, final boolean closed) {
    painter.restart(true);
    // Rounds up when scaling coordinates down by the shift.
    final int rounding = (1 << shift) - 1;
    for (int i = 0; i < points.pointCount; ++i) {
      // With shift 2, rounding is 3, so an offset of 5 maps to (5 + 3) >> 2 = 2.
      final int x = ((points.xs[i] - originX + rounding) >> shift);
      final int y = ((points.ys[i] - originY + rounding) >> shift);
      painter.lineTo(x << 1, y << 1, i == points.pointCount - 1);
    }
    painter.finishStroke();
  }
}
