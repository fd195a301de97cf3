package app.render;

/**
 * Clips the view's line segments and feeds them to the EdgeBuilder in half pixels, the unit its
 * lineTo takes (its tracer works in eighths of that). Points come from PointPath.rotatePoints:
 * rotated about the view origin, relative to the view's minimum corner, in half world units with
 * y to the north. fit gives the scale (pixels per world unit, times 1024); y runs down from the
 * bottom row. The visible area is the pixel rectangle of
 * setViewport, or in heading-up (perspective) mode the trapezoid whose far and near widths
 * setCenter gives: the far edge 20% beyond the top, the near edge baseHeight below the bottom,
 * where the EdgeBuilder's projection is still defined.
 */
final class Panner {
   /** Lines are clipped this far (half pixels) outside the rectangle, so their ends stay off screen. */
   private static final int MARGIN = 32;

   private final MapRenderer renderer;
   private int viewHeight;
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   private int farWidth;
   private int nearWidth;
   private long scale = 2048;
   private boolean perspective;
   /**
    * The clip area in half pixels as a convex quad, corners clockwise on screen: far left, far
    * right, near right, near left.
    */
   private final int[] quadX = new int[4];
   private final int[] quadY = new int[4];

   /** Clipped segment of clip(). */
   int x0, y0, x1, y1;
   /** Clipped segment of addPoint/addJoin. */
   int curX, curY, nextX, nextY;

   private boolean hasPrev;
   private int prevX;
   private int prevY;
   private boolean outside;
   private boolean anyVisible;
   private int lastCode;
   /** The open segment of addPoint, in pixels, before clipping. */
   private int segX0, segY0, segX1, segY1;
   private boolean hasSegment;
   private boolean clipped;
   private boolean empty = true;

   Panner(MapRenderer renderer) {
      this.renderer = renderer;
   }

   final void setViewport(int viewHeight, int minX, int maxX, int minY, int maxY) {
      this.viewHeight = viewHeight;
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      updateQuad(0);
   }

   /** Far and near widths of the perspective trapezoid, in pixels. */
   final void setCenter(int farWidth, int nearWidth) {
      this.farWidth = farWidth;
      this.nearWidth = nearWidth;
   }

   /** Scale of this frame (pixels per world unit times 1024) and the mode the renderer draws in. */
   final void fit(int scale, int baseHeight) {
      this.scale = scale;
      this.perspective = renderer.headingUp && farWidth > 0 && nearWidth > 0;
      updateQuad(baseHeight);
   }

   private void updateQuad(int baseHeight) {
      if (perspective) {
         int mid = maxX + minX + 1;
         int far = 2 * (viewHeight - viewHeight * 120 / 100);
         int near = 2 * (viewHeight + baseHeight);
         quadX[0] = mid - farWidth;
         quadX[1] = mid + farWidth;
         quadX[2] = mid + nearWidth;
         quadX[3] = mid - nearWidth;
         quadY[0] = quadY[1] = far;
         quadY[2] = quadY[3] = near;
      } else {
         quadX[0] = quadX[3] = 2 * minX - MARGIN;
         quadX[1] = quadX[2] = 2 * maxX + MARGIN;
         quadY[0] = quadY[1] = 2 * minY - MARGIN;
         quadY[2] = quadY[3] = 2 * maxY + MARGIN;
      }
   }

   private int toX(int x) {
      return (int) ((x * scale) >> 10);
   }

   private int toY(int y) {
      return 2 * viewHeight - (int) ((y * scale) >> 10);
   }

   /** Bits of the quad's sides a point lies outside of: 1 far, 2 right, 4 near, 8 left. */
   private int outcode(int x, int y) {
      int code = 0;
      for (int i = 0; i < 4; i++) {
         if (side(i, x, y) < 0) {
            code |= 1 << i;
         }
      }
      return code;
   }

   /** Positive inside side i of the quad (from corner i to corner i+1). */
   private long side(int i, long x, long y) {
      int j = (i + 1) & 3;
      return (quadX[j] - quadX[i]) * (y - quadY[i]) - (quadY[j] - quadY[i]) * (x - quadX[i]);
   }

   /**
    * Clips the segment a-b to the quad into out[0..3]; false when nothing of it is inside
    * (Cyrus-Beck on the four sides).
    */
   private boolean clipSegment(int ax, int ay, int bx, int by, int[] out) {
      long tNum0 = 0;
      long tDen0 = 1;
      long tNum1 = 1;
      long tDen1 = 1;
      for (int i = 0; i < 4; i++) {
         long sa = side(i, ax, ay);
         long sb = side(i, bx, by);
         if (sa < 0 && sb < 0) {
            return false;
         }
         if (sa >= 0 && sb >= 0) {
            continue;
         }
         // entering or leaving at t = sa / (sa - sb)
         long num = sa;
         long den = sa - sb;
         if (den < 0) {
            num = -num;
            den = -den;
         }
         if (sa < 0) {
            if (num * tDen0 > tNum0 * den) {
               tNum0 = num;
               tDen0 = den;
            }
         } else if (num * tDen1 < tNum1 * den) {
            tNum1 = num;
            tDen1 = den;
         }
      }
      if (tNum0 * tDen1 > tNum1 * tDen0) {
         return false;
      }
      out[0] = ax + (int) ((bx - ax) * tNum0 / tDen0);
      out[1] = ay + (int) ((by - ay) * tNum0 / tDen0);
      out[2] = ax + (int) ((bx - ax) * tNum1 / tDen1);
      out[3] = ay + (int) ((by - ay) * tNum1 / tDen1);
      return true;
   }

   private final int[] result = new int[4];

   /**
    * Next point of a polyline; cont false starts a new one. With cont the segment from the
    * previous point is clipped into x0/y0-x1/y1, and isOutside tells whether none of it shows.
    */
   final void clip(int x, int y, boolean cont) {
      int px = toX(x);
      int py = toY(y);
      lastCode = outcode(px, py);
      if (!cont || !hasPrev) {
         anyVisible = lastCode == 0;
         outside = true;
      } else {
         outside = !clipSegment(prevX, prevY, px, py, result);
         if (!outside) {
            x0 = result[0];
            y0 = result[1];
            x1 = result[2];
            y1 = result[3];
            anyVisible = true;
         }
      }
      prevX = px;
      prevY = py;
      hasPrev = true;
   }

   final boolean isOutside() {
      return outside;
   }

   /** 15 when nothing of the polyline since its first point showed, else the last point's outcode. */
   final int getResult() {
      return anyVisible ? lastCode : 15;
   }

   /**
    * Next point of the route line; cont false starts it. The segment from the previous point may
    * be trimmed with addJoin before isEmpty clips it into curX/curY-nextX/nextY.
    */
   final void addPoint(int x, int y, boolean cont) {
      int px = toX(x);
      int py = toY(y);
      if (cont && hasPrev) {
         segX0 = prevX;
         segY0 = prevY;
         segX1 = px;
         segY1 = py;
         hasSegment = true;
         clipped = false;
      } else {
         hasSegment = false;
         empty = true;
      }
      prevX = px;
      prevY = py;
      hasPrev = true;
   }

   /**
    * Trims the open segment to a point {@code along} world units from its start: the segment then
    * starts there (fromStart) or ends there. {@code across} shifts that point sideways, to the
    * right of the driving direction.
    */
   final void addJoin(int along, int across, boolean fromStart) {
      if (!hasSegment) {
         return;
      }
      int dx = segX1 - segX0;
      int dy = segY1 - segY0;
      long len = (long) Math.sqrt((double) dx * dx + (double) dy * dy);
      // along is in world units: half pixels are world units times scale / 512
      long px = (along * scale) >> 9;
      int jx = segX0;
      int jy = segY0;
      if (len > 0) {
         if (px > len) {
            px = len;
         }
         jx = segX0 + (int) (dx * px / len);
         jy = segY0 + (int) (dy * px / len);
         if (across != 0) {
            long ax = (across * scale) >> 9;
            jx += (int) (-dy * ax / len);
            jy += (int) (dx * ax / len);
         }
      }
      if (fromStart) {
         segX0 = jx;
         segY0 = jy;
      } else {
         segX1 = jx;
         segY1 = jy;
      }
      clipped = false;
   }

   /** True when nothing of the open segment shows; else curX/curY-nextX/nextY hold it. */
   final boolean isEmpty() {
      if (!hasSegment) {
         return true;
      }
      if (!clipped) {
         empty = !clipSegment(segX0, segY0, segX1, segY1, result);
         if (!empty) {
            curX = result[0];
            curY = result[1];
            nextX = result[2];
            nextY = result[3];
         }
         clipped = true;
      }
      return empty;
   }

   /** Ends the route line. */
   final void finish() {
      hasPrev = false;
      hasSegment = false;
      empty = true;
   }
}
