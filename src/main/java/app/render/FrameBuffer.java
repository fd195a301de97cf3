/*
 * Rasterises into one int array of width by height pixels, row-major, whose low 24 bits hold RGB
 * and whose top byte carries marker bits that the edge routines test. A caller sizes it with
 * setSize, clears it with fillPattern (which also picks the gamma mode), picks a colour with
 * setColor or setTranslucentColor, then fills spans with fillSpan and softens their ends and sides
 * with blendEdge, blendRun and drawHorizontalLine. drawSprite composites ARGB images on top. The
 * colour, edge colour, masks and 64-entry pattern set by the colour calls are shared by every
 * drawing call.
 */
package app.render;

final class FrameBuffer {
   int minX;
   /**
    * Last column index, width - 1; fillSpan and drawHorizontalLine clamp to columns 1 through maxX
    * - 1, so columns 0 and maxX are never filled by them.
    */
   int maxX;
   int minY;
   int maxY;
   int width;
   int height;
   private int baseColor;
   /**
    * Index y * width + x; markers 16777216, 33554432 and 67108864 live in the top byte, and
    * 117440512 is all three together.
    */
   private int[] pixels;
   private int color;
   private int altColor;
   private int alpha;
   /**
    * fillSpan draws this over every fourth pixel of a span unless it equals the sentinel 16711935,
    * which both colour setters store.
    */
   private int keyColor;
   /**
    * Marker bits that make the edge routines treat a pixel as already covered; all zero after
    * setColor, so every pixel gets blended.
    */
   private int maskA;
   private int maskB;
   private int maskC;
   private boolean patterned;
   /**
    * 64 copies of the current colour that fillSpan copies in chunks; in patterned mode fillPattern
    * overwrites entries 0 to 3 with background shades, so a colour setter must run after
    * fillPattern before spans are filled.
    */
   private final int[] pattern = new int[64];
   /**
    * Filled for indexes 0 to 255 with weights 0 to 253; entry 256 stays zero.
    */
   private final short[] gammaTable = new short[257];
   private boolean hasAltColor;
   private boolean gammaEnabled = true;

   /**
    * Fills row y from fromX to toX inclusive after clamping to columns 1 through maxX - 1; row 0,
    * row maxY and empty ranges are skipped.
    */
   final void fillSpan(int y, int fromX, int toX) {
      if(fromX <= 0) {
         fromX = 1;
      }

      if(toX >= this.maxX) {
         toX = this.maxX - 1;
      }

      if(toX >= fromX) {
         if(y > 0 && y < this.maxY) {
            int offset = y * this.width + fromX;
            int remaining = toX - fromX + 1;
            // Alpha zero or below means opaque: runs under 4 pixels are written one by one, longer
            // ones copied from pattern at most 64 at a time.
            if(this.alpha <= 0) {
               if(remaining < 4) {
                  while(remaining-- > 0) {
                     this.pixels[offset++] = this.color;
                  }
               } else {
                  int chunk;
                  for(; remaining > 0; remaining -= chunk) {
                     chunk = remaining > this.pattern.length?this.pattern.length:remaining;
                     System.arraycopy(this.pattern, 0, this.pixels, offset, chunk);
                     offset += chunk;
                  }
               }
            } else {
               // Mixes each pixel toward the colour with weight alpha out of 255: alpha 128, old
               // red 200, new red 0 gives (127 * 200) >> 8 = 99; the result carries marker
               // 67108864.
               int inverse = 255 - this.alpha;
               int red = this.color >> 16 & 255;
               int green = this.color >> 8 & 255;
               int blue = this.color & 255;

               while(remaining-- > 0) {
                  int pixel = this.pixels[offset];
                  int blendedRed = inverse * (pixel >> 16 & 255) + this.alpha * red >> 8;
                  int blendedGreen = inverse * (pixel >> 8 & 255) + this.alpha * green >> 8;
                  int blendedBlue = inverse * (pixel & 255) + this.alpha * blue >> 8;
                  this.pixels[offset++] = 67108864 | blendedRed << 16 | blendedGreen << 8 | blendedBlue;
               }
            }

            int length = toX - fromX + 1;
            // Starts two pixels into the span, shifted by y % 3, and reaches toX: y = 4, fromX =
            // 10 marks x = 13, 17, 21 and so on.
            if(length > 2 && this.keyColor != 16711935) {
               int start = y * this.width + fromX + 2;
               int end = start + length - 2;

               // every fourth pixel, shifted per row
               for(int index = start + y % 3; index < end; index += 4) {
                  this.pixels[index] = this.keyColor;
               }
            }

         }
      }
   }

   /**
    * Antialiases |toX - fromX| pixels of row y, starting at fromX and moving toward toX, mixing
    * source and colour by a level that starts at start and grows by step each pixel; the
    * neighbouring row gets the opposite mix toward the edge colour.
    */
   final void blendEdge(int y, int fromX, int toX, int start, int step, int flags) {
      int color = this.color;
      int edgeColor = this.hasAltColor?this.altColor:this.color;
      int mask;
      int otherMask;
      int flag;
      int otherFlag;
      // Bit 256 selects maskC alone and the lighter markers; otherwise a marked pixel keeps its
      // own colour as source, and the written marker 100663296 contains 67108864, so later passes
      // see it as covered.
      if((flags & 256) == 0) {
         mask = this.maskA;
         otherMask = this.maskB;
         flag = 100663296;
         otherFlag = 16777216;
      } else {
         otherMask = mask = this.maskC;
         flag = 33554432;
         otherFlag = 0;
      }

      int count;
      int direction;
      int offset;
      // The offset starts one pixel before fromX because the loop steps before it reads.
      if(toX > fromX) {
         count = toX - fromX;
         direction = 1;
         offset = y * this.width + fromX - 1;
      } else {
         count = fromX - toX;
         direction = -1;
         offset = y * this.width + fromX + 1;
      }

      // the neighbouring row is above or below depending on the flags
      int otherOffset;
      if((flags & 240) == 16) {
         otherOffset = offset - this.width;
      } else {
         otherOffset = offset + this.width;
      }

      boolean gamma = this.gammaEnabled;
      int level = start - step;

      while(count-- > 0) {
         // level advances before the skip test, so a skipped pixel still uses up a step.
         level += step;
         offset += direction;
         otherOffset += direction;
         int pixel = this.pixels[offset];
         int source;
         if((pixel & mask) == 0) {
            source = edgeColor;
         } else {
            if((flags & 256) != 0) {
               continue;
            }

            source = pixel;
         }

         // The clamp changes level itself, so after reaching 8 or 247 the later pixels go on from
         // the clamped value.
         if(level > 247) {
            level = 247;
         } else if(level < 8) {
            level = 8;
         }

         int weight;
         // Gamma on takes 255 - table[255 - level], off takes table[level]: level 128 gives 255 -
         // 186 = 69 versus 188.
         if(gamma) {
            weight = 255 - this.gammaTable[255 - level];
         } else {
            weight = this.gammaTable[level];
         }

         int rest = 255 - weight;
         this.pixels[offset] = flag | weight * (source >> 16 & 255) + rest * (color >> 16 & 255) >> 8 << 16 | weight * (source >> 8 & 255) + rest * (color >> 8 & 255) >> 8 << 8 | weight * (source & 255) + rest * (color & 255) >> 8;
         int other = this.pixels[otherOffset];
         // The neighbour gets the swapped weight pair and is changed only while its otherMask bits
         // are clear.
         if((other & otherMask) == 0) {
            int otherWeight;
            if(gamma) {
               otherWeight = this.gammaTable[level];
            } else {
               otherWeight = 255 - this.gammaTable[255 - level];
            }

            int otherRest = 255 - otherWeight;
            this.pixels[otherOffset] = otherFlag | otherWeight * (other >> 16 & 255) + otherRest * (edgeColor >> 16 & 255) >> 8 << 16 | otherWeight * (other >> 8 & 255) + otherRest * (edgeColor >> 8 & 255) >> 8 << 8 | otherWeight * (other & 255) + otherRest * (edgeColor & 255) >> 8;
         }
      }

   }

   /**
    * Softens the single end pixel at leftX (side 1) and at rightX (side 0) of a span on row y;
    * each flags word holds the side in bits 240, the level in bits 16 to 23 and the mask choice in
    * bit 256.
    */
   final void blendRun(int y, int leftX, int leftFlags, int rightX, int rightFlags) {
      int lastX = this.maxX - 1;
      int color = this.color;
      int edgeColor = this.hasAltColor?this.altColor:this.color;

      // right end first, then left end
      for(int side = 1; side >= 0; --side) {
         boolean atBorder = false;
         int flags;
         int x;
         if(side == 0) {
            flags = rightFlags;
            x = rightX;
            // An end at column maxX - 1 or beyond, or at column 1 or below, is at the border and
            // its neighbour pixel is left alone.
            if(rightX >= lastX) {
               atBorder = true;
            }
         } else {
            flags = leftFlags;
            x = leftX;
            if(leftX <= 1) {
               atBorder = true;
            }
         }

         int direction = flags & 240;
         // A zero side field means that end is not blended.
         if(direction != 0) {
            int mask;
            int flag;
            if((flags & 256) == 0) {
               mask = this.maskA;
               flag = 100663296;
            } else {
               mask = this.maskC;
               flag = 33554432;
            }

            int offset = y * this.width + x;
            int pixel = this.pixels[offset];
            int source;
            if((pixel & mask) == 0) {
               source = edgeColor;
            } else {
               if((flags & 256) != 0) {
                  continue;
               }

               source = pixel;
            }

            int level = flags >> 16 & 255;
            // Side 128 reaches the pixel to the right; any other nonzero side reaches the pixel to
            // the left.
            int neighbour = offset + (direction == 128?1:-1);
            int weight;
            // The level is not clamped, and 0 to 255 stays inside the table; without gamma the
            // weight averages table and linear value, so level 100 gives (147 + 100) >> 1 = 123.
            if(this.gammaEnabled) {
               weight = 255 - this.gammaTable[255 - level];
            } else {
               weight = this.gammaTable[level] + level >> 1;
            }

            int rest = 255 - weight;
            this.pixels[offset] = flag | (weight * (source >> 16 & 255) + rest * (color >> 16 & 255) >> 8 << 16 | weight * (source >> 8 & 255) + rest * (color >> 8 & 255) >> 8 << 8 | weight * (source & 255) + rest * (color & 255) >> 8);
            if(!atBorder) {
               int otherMask;
               int otherFlag;
               if((flags & 256) == 0) {
                  otherMask = this.maskB;
                  otherFlag = 16777216;
               } else {
                  otherMask = this.maskC;
                  otherFlag = 0;
               }

               int other = this.pixels[neighbour];
               if((other & otherMask) == 0) {
                  int otherWeight;
                  if(this.gammaEnabled) {
                     otherWeight = this.gammaTable[level] + level >> 1;
                  } else {
                     otherWeight = 255 - this.gammaTable[255 - level];
                  }

                  int otherRest = 255 - otherWeight;
                  this.pixels[neighbour] = otherFlag | (otherWeight * (other >> 16 & 255) + otherRest * (edgeColor >> 16 & 255) >> 8 << 16 | otherWeight * (other >> 8 & 255) + otherRest * (edgeColor >> 8 & 255) >> 8 << 8 | otherWeight * (other & 255) + otherRest * (edgeColor & 255) >> 8);
               }
            }
         }
      }

   }

   /**
    * Blends the edge colour at a fixed weight into columns fromX through toX of a row beside y,
    * clamped as in fillSpan; y must lie between 2 and maxY - 2 so the rows above and below exist.
    */
   final void drawHorizontalLine(int y, int fromX, int toX, int extra, int flags) {
      if(y - 1 > 0 && y + 1 < this.maxY) {
         if(fromX <= 0) {
            fromX = 1;
         }

         if(toX >= this.maxX) {
            toX = this.maxX - 1;
         }

         if(toX > fromX) {
            int edgeColor = this.hasAltColor?this.altColor:this.color;
            int offset = y * this.width + fromX;
            int mask;
            int flag;
            if((flags & 256) == 0) {
               mask = this.maskA | this.maskB;
               flag = 16777216;
            } else {
               mask = this.maskC;
               flag = 0;
            }

            // Side 16 uses the row above; side 0 uses the row above only when the pixel right of
            // fromX on row y carries marker 33554432; other sides stay on row y.
            int direction = flags & 240;
            if(direction == 0) {
               if((this.pixels[offset + 1] & 33554432) != 0) {
                  offset -= this.width;
               }
            } else if(direction == 16) {
               offset -= this.width;
            }

            for(int x = fromX; x <= toX; ++x) {
               int pixel = this.pixels[offset];
               // Pixels that already carry a mask bit keep their value.
               if((pixel & mask) == 0) {
                  int weight;
                  // Levels 78 and 177 add up to 255; gamma on gives 255 - 114 = 141, off gives
                  // table[177] = 215, as the weight of the edge colour.
                  if(this.gammaEnabled) {
                     weight = 255 - this.gammaTable[78];
                  } else {
                     weight = this.gammaTable[177];
                  }

                  int rest = 255 - weight;
                  this.pixels[offset] = flag | weight * (edgeColor >> 16 & 255) + rest * (pixel >> 16 & 255) >> 8 << 16 | weight * (edgeColor >> 8 & 255) + rest * (pixel >> 8 & 255) >> 8 << 8 | weight * (edgeColor & 255) + rest * (pixel & 255) >> 8;
               }

               ++offset;
            }

         }
      }
   }

   /**
    * Centres the sprite on originX, originY: width 5 at originX 10 covers x = 9 to 13; parts left
    * of or above the buffer are skipped by starting later in the source.
    */
   final void drawSprite(Sprite sprite) {
      int skipX = 0;
      int skipY = 0;
      int left = sprite.originX - (sprite.width >> 1) + 1;
      int right = left + sprite.width;
      int top = sprite.originY - (sprite.height >> 1) + 1;
      int bottom = top + sprite.height;
      if(left < 0) {
         skipX = 0 + (0 - left);
         left = 0;
      }

      // maxX is used as an exclusive bound here, so the buffer's last column and, below, its last
      // row stay undrawn.
      if(right > this.maxX) {
         right = this.maxX;
      }

      if(top < 0) {
         skipY = 0 + (0 - top);
         top = 0;
      }

      if(bottom > this.maxY) {
         bottom = this.maxY;
      }

      int columns = right - left;
      int rows = bottom - top;
      if(columns > 0 && rows > 0) {
         int sourceRow = skipY * sprite.width + skipX;
         int targetRow = top * this.width + left;

         while(rows-- > 0) {
            int source = sourceRow;
            int target = targetRow;

            for(int remaining = columns; remaining > 0; --remaining) {
               int pixel = sprite.pixels[source];
               // Top byte 0 is skipped, 255 copied with a clear top byte, others blended: opacity
               // 64, red 255 over red 0 gives (64 * 255) >> 8 = 63, with no marker bits.
               int opacity = pixel >>> 24;
               if(opacity > 0) {
                  if(opacity >= 255) {
                     this.pixels[target] = pixel & 16777215;
                  } else {
                     int rest = 255 - opacity;
                     int background = this.pixels[target];
                     this.pixels[target] = 0 | opacity * (pixel >> 16 & 255) + rest * (background >> 16 & 255) >> 8 << 16 | opacity * (pixel >> 8 & 255) + rest * (background >> 8 & 255) >> 8 << 8 | opacity * (pixel & 255) + rest * (background & 255) >> 8;
                  }
               }

               ++source;
               ++target;
            }

            sourceRow += sprite.width;
            targetRow += this.width;
         }

      }
   }

   /**
    * Alpha above zero makes fillSpan blend; an altColor equal to the sentinel 16711935 makes edges
    * use the colour itself; masks are zeroed.
    */
   final void setColor(int color, int altColor, int alpha) {
      this.keyColor = 16711935;
      this.color = color & 16777215;
      if(altColor == 16711935) {
         this.hasAltColor = false;
      } else {
         this.hasAltColor = true;
         this.altColor = altColor & 16777215;
      }

      this.alpha = alpha;

      for(int index = 0; index < 64; ++index) {
         this.pattern[index] = this.color;
      }

      this.setMasks(false, false);
   }

   /**
    * An opaque fill whose pixels carry marker 67108864, with masks on so edge routines keep or
    * skip pixels already marked.
    */
   final void setTranslucentColor(int color, int altColor) {
      this.keyColor = 16711935;
      this.color = color & 16777215 | 67108864;
      if(altColor == 16711935) {
         this.hasAltColor = false;
      } else {
         this.hasAltColor = true;
         this.altColor = altColor & 16777215;
      }

      this.alpha = 0;

      for(int index = 0; index < 64; ++index) {
         this.pattern[index] = this.color;
      }

      this.setMasks(true, true);
   }

   /**
    * Only enabled and full together set nonzero masks; every other combination zeroes them.
    */
   final void setMasks(boolean enabled, boolean full) {
      if(enabled) {
         if(full) {
            this.maskA = 67108864;
            this.maskB = 67108864;
            this.maskC = 117440512;
            return;
         }

         this.maskA = 0;
         this.maskB = 0;
         this.maskC = 0;
         return;
      }

      this.maskA = 0;
      this.maskB = 0;
      this.maskC = 0;
   }

   FrameBuffer() {
      // piecewise linear weights: 0..131 maps to 0..192, the rest rises more slowly
      for(int index = 0; index < 256; ++index) {
         int value;
         if(index <= 131) {
            // Index 131 gives 25217 / 131 = 192 and index 255 gives 192 + 7376 / 120 = 253.
            value = (index * 192 + 65) / 131;
         } else {
            value = 192 + ((index - 131) * 59 + 60) / 120;
         }

         this.gammaTable[index] = (short)value;
      }

   }

   /**
    * Allocates a new zeroed array of width * height; patterned is kept for fillPattern.
    */
   final void setSize(int width, int height, boolean patterned) {
      this.pixels = null;
      this.pixels = new int[width * height];
      this.height = height;
      this.width = width;
      this.minX = 0;
      this.maxX = width - 1;
      this.minY = 0;
      this.maxY = height - 1;
      this.patterned = patterned;
   }

   /**
    * setSize must run again before any drawing after this.
    */
   final void release() {
      this.pixels = null;
      this.maxX = 0;
      this.width = 0;
      this.maxY = 0;
      this.height = 0;
   }

   final int[] getPixels() {
      return this.pixels;
   }

   /**
    * Clears the whole buffer and stores the gamma mode the edge routines use afterwards; patterned
    * buffers get a four-shade diagonal, others the plain background.
    */
   final void fillPattern(int background, int tint, boolean gamma) {
      this.gammaEnabled = gamma;
      if(this.patterned) {
         this.baseColor = background;
         this.pattern[0] = background;
         int red = background >> 16 & 255;
         int green = background >> 8 & 255;
         int blue = background & 255;
         int tintRed = tint >> 16 & 255;
         int tintGreen = tint >> 8 & 255;
         int tintBlue = tint & 255;
         // Each shade mixes the background with a little tint: black with tint red 255 gives (16 *
         // 255) >> 8 = 15 in pattern[1].
         this.pattern[1] = red * 239 + tintRed * 16 >> 8 << 16 | green * 239 + tintGreen * 16 >> 8 << 8 | blue * 239 + tintBlue * 16 >> 8;
         this.pattern[2] = red * 247 + tintRed * 8 >> 8 << 16 | green * 247 + tintGreen * 8 >> 8 << 8 | blue * 247 + tintBlue * 8 >> 8;
         this.pattern[3] = red * 237 + tintRed * 18 >> 8 << 16 | green * 237 + tintGreen * 18 >> 8 << 8 | blue * 237 + tintBlue * 18 >> 8;

         // first four rows get the diagonal pattern, the rest is copied from them
         int rowStart = 0;
         int rowEnd = this.width;
         for(int row = 0; row < 4; ++row) {
            int patternIndex = row;
            // Pixel x of row r takes pattern[(x + r) % 4], so the picture repeats every four rows
            // and can be copied in blocks; four rows are written, so at least four are needed.
            for(int index = rowStart; index < rowEnd; ++index) {
               this.pixels[index] = this.pattern[patternIndex % 4];
               ++patternIndex;
            }

            rowStart = rowEnd;
            rowEnd += this.width;
         }

         int target = this.width << 2;
         int blocks = this.height >> 2;
         int blockSize = this.width << 2;

         // The pre-decrement makes height / 4 - 1 copies, as the first block is already written;
         // the height % 4 leftover rows come from the top rows.
         while(--blocks > 0) {
            System.arraycopy(this.pixels, 0, this.pixels, target, blockSize);
            target += blockSize;
         }

         int leftoverRows = this.height - (this.height >> 2 << 2);
         for(int row = 0; row < leftoverRows; ++row) {
            int source = row * this.width;
            System.arraycopy(this.pixels, source, this.pixels, target, this.width);
            target += this.width;
         }

         return;
      }

      this.baseColor = background;
      int quarter = this.width >> 2;

      // Row 0 is built by doubling: a quarter by hand, the quarter and then the half copied, the
      // odd tail by hand.
      for(int index = 0; index < quarter; ++index) {
         this.pixels[index] = this.baseColor;
      }

      System.arraycopy(this.pixels, 0, this.pixels, quarter, quarter);
      int half = quarter << 1;
      System.arraycopy(this.pixels, 0, this.pixels, half, half);
      int filled = half << 1;

      while(filled < this.width) {
         this.pixels[filled++] = this.baseColor;
      }

      // Copies row 0 into rows 1 to height / 4 - 1, then doubles that block twice and copies the
      // rest from the top: width 100, height 10 fills 200, then 400, then 800, and the last 200
      // pixels come from the start.
      for(int rows = this.height >> 2; rows > 1; --rows) {
         System.arraycopy(this.pixels, 0, this.pixels, filled, this.width);
         filled += this.width;
      }

      System.arraycopy(this.pixels, 0, this.pixels, filled, filled);
      int doubled = filled << 1;
      System.arraycopy(this.pixels, 0, this.pixels, doubled, doubled);
      int total = this.width * this.height;
      int remainder = total - (doubled << 1);
      if(remainder > 0) {
         System.arraycopy(this.pixels, 0, this.pixels, total - remainder, remainder);
      }

   }
}
