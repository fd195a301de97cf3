/*
 * Stores an image as one byte per pixel indexing a palette of ARGB ints, and expands indices to
 * colours on demand when copying, painting or converting. Bytes are masked with 0xff so indices
 * 128 to 255 reach the upper palette entries. Alpha changes build a new palette over the same
 * pixel bytes, scaling resamples the bytes by nearest neighbour and keeps the palette, and
 * painting converts rows in small batches through a buffer shared by all instances. Drawing into
 * it and rotating it throw RuntimeException.
 */
package app.core;

import app.core.geom.Size;

public class IndexedImage extends BaseImage {

    byte[] pixels;
    int[] palette;
    private int width;
    private int height;
    /**
     * Shared by all instances and grown on demand to hold at least three rows of the widest image
     * painted so far.
     */
    static int[] rowBuffer;

    public IndexedImage(int width, int height, int[] palette, byte[] pixels) {
        super(null);
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.pixels = pixels;
        boolean opaque = true;
        // The image counts as opaque only if every palette entry has alpha 0xff, including entries
        // no pixel uses.
        for (int i = 0; i < this.palette.length; i++) {
            if ((this.palette[i] & 0xff000000) != 0xff000000) {
                opaque = false;
                break;
            }
        }
        setOpaque(opaque);
    }
    
    public final BaseImage rotate(int angle) {
        throw new RuntimeException(
              "The rotate method is not supported by indexed images at the moment");
    }

    /** {@inheritDoc} */
    public final BaseImage withAlpha(byte alpha) {
        int[] palette = new int[this.palette.length];
        System.arraycopy(this.palette, 0, palette, 0, palette.length);
        // The shift pushes the byte's sign bits out, so (byte)0x80 gives 0x80000000.
        int alphaInt = ((int) alpha << 24) & 0xff000000;
        for (int i = 0; i < this.palette.length; i++) {
            // Entries with alpha 0 keep it, so transparent areas stay transparent; the new image
            // shares this image's pixel array.
            if ((this.palette[i] & 0xff000000) != 0) {
                palette[i] = (this.palette[i] & 0x00ffffff) | alphaInt;
            }
        }
        return new IndexedImage(this.width, this.height, palette, this.pixels);
    }

    public final Canvas2 getGraphics() {
        throw new RuntimeException("Indexed image objects are immutable");
    }

    final void copyPixels(int[] pixels, int offset, int x, int y, int width,
        int height) {
        // The source starts at row y, column x; destination rows are packed at stride width after
        // offset.
        int srcCursor = y * this.width + x;
        for (int h = 0; h < height; h++) {
            int dstRow = h * width;
            for (int i = 0; i < width; i++) {
                int index = this.pixels[srcCursor + i] & 0x000000ff;
                pixels[offset + dstRow + i] = this.palette[index];
            }
            srcCursor += this.width;
        }
    }

    protected void paintRows(Canvas2 c, Object imageData, int x, int y) {
        if (rowBuffer == null || rowBuffer.length < this.width * 3) {
            rowBuffer = new int[width * 3];
        }
        int clipY = c.getClipY();
        int clipHeight = c.getClipHeight();

        int rowStart = 0;
        // Rows are limited to the clip's vertical span: with y 10, a clip from 15 to 35 and height
        // 50, rows start at 5 and stop before 25.
        if (clipY > y) {
            rowStart = clipY - y;
        }

        int rowEnd = this.height;
        if (clipHeight + clipY < y + this.height) {
            rowEnd = (clipHeight + clipY) - y;
        }

        // Convert up to three rows at a time through the shared buffer
        for (int start = rowStart; start < rowEnd; start = start + 3) {
            int len = this.width;
            int srcPos = len * start;
            int rows = 3;
            // At the image's bottom the last batch is cut short, so with height 50 a batch
            // starting at row 48 converts two rows.
            if (rows + start > this.height) {
                rows = this.height - start;
            }
            int last = srcPos + len * rows;
            int srcPixel = srcPos;
            while (srcPixel < last) {
                rowBuffer[srcPixel - srcPos] = this.palette[
                          this.pixels[srcPixel] & 0x000000ff];
                srcPixel++;
            }
            c.drawPixels(rowBuffer, 0, x, y + start, len, rows, true);
        }
    }

    /** {@inheritDoc} */
    public final int getWidth() {
        return this.width;
    }

    /** {@inheritDoc} */
    public final int getHeight() {
        return this.height;
    }

    /** {@inheritDoc} */
    public void resize(int width, int height) {
        BaseImage result = scale(width, height);
        // Only the pixels are taken from the scaled result; the palette stays the same.
        this.pixels = ((IndexedImage) result).pixels;
        this.width = width;
        this.height = height;
    }

    /** {@inheritDoc} */
    public BaseImage scale(int width, int height) {
        int oldWidth = this.width;
        int oldHeight = this.height;
        // An unchanged size returns this image itself, not a copy.
        if (oldWidth == width && oldHeight == height) {
            return this;
        }
        validateSize(new Size(width, height));
        byte[] pixels = scaleBytes(this.pixels, width, height);
        return new IndexedImage(width, height, this.palette, pixels);
    }

    final byte[] scaleBytes(byte[] original, int width, int height) {
        int oldWidth = this.width;
        int oldHeight = this.height;
        if (oldWidth == width && oldHeight == height) {
            return original;
        }
        byte[] pixels = new byte[width * height];
        // Nearest neighbour sampling in 16.16 fixed point
        int deltaV = (oldHeight << 16) / height;
        int deltaU = (oldWidth << 16) / width;
        // Starting half a step in samples pixel centres, so the 4-to-8 example reads source
        // columns 0, 0, 1, 1, 2, 2, 3, 3.
        int u = deltaU / 2;
        int v = deltaV / 2;

        // Columns are walked outer and rows inner, with i stepping by width down each column and v
        // reset per column.
        for (int x = 0; x < width; x++) {
            int i = x;
            int fU = u >> 16;
            for (int y = 0; y < height; y++) {
                // Out-of-range reads or writes are skipped, leaving those bytes 0, which index
                // palette entry 0.
                if (i >= 0 && i < pixels.length && 
                    fU + (v >> 16) * oldWidth >= 0 &&
                    fU + (v >> 16) * oldWidth < original.length) {
                    pixels[i] = original[fU + (v >> 16) * oldWidth];
                }
                i = i + width;
                v = v + deltaV;
            }
            v = deltaV / 2;
            u = u + deltaU;
        }
        return pixels;
    }

    final int[] toPixels() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int index = this.pixels[i] & 0x000000ff;
            pixels[i] = this.palette[index];
        }
        return pixels;
    }

}
