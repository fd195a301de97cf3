package app.core;

import app.core.geom.Size;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image as the toolkit draws it. It wraps an lcdui Image; subclasses that keep their pixels
 * otherwise (IndexedImage) pass null and override the drawing hook paintRows and the pixel
 * accessors.
 */
public class BaseImage {
    /** The wrapped lcdui Image, or null for subclasses holding their own pixels. */
    private Object image;
    private boolean opaque;

    protected BaseImage(Object image) {
        this.image = image;
    }

    /** The wrapped lcdui Image. */
    public Object getImage() {
        return this.image;
    }

    public int getWidth() {
        return ((Image) this.image).getWidth();
    }

    public int getHeight() {
        return ((Image) this.image).getHeight();
    }

    /** Same as getWidth. */
    public int width() {
        return getWidth();
    }

    /** Same as getHeight. */
    public int height() {
        return getHeight();
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    /** True when every pixel is known to be fully opaque. */
    public boolean isOpaque() {
        return this.opaque;
    }

    /**
     * Copies the width by height pixels at x, y as ARGB into pixels from offset, one row of width
     * pixels after another.
     */
    void copyPixels(int[] pixels, int offset, int x, int y, int width, int height) {
        ((Image) this.image).getRGB(pixels, offset, width, x, y, width, height);
    }

    /** All pixels as ARGB, row after row. */
    int[] toPixels() {
        int w = getWidth();
        int h = getHeight();
        int[] pixels = new int[w * h];
        copyPixels(pixels, 0, 0, 0, w, h);
        return pixels;
    }

    /** All pixels as ARGB, row after row, in a new array. */
    public int[] getRGB() {
        return toPixels();
    }

    /** Same as getRGB. */
    public int[] getRgb() {
        return toPixels();
    }

    /** Same as getRGB. */
    public int[] getPixels() {
        return toPixels();
    }

    /** Same as getRGB. */
    public int[] pixels() {
        return toPixels();
    }

    /**
     * The drawing hook of Canvas2.drawImage: draws the image with its top left corner at x, y.
     * imageData is this image's getImage().
     */
    protected void paintRows(Canvas2 c, Object imageData, int x, int y) {
        c.getGraphics().drawImage((Image) imageData, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A Canvas2 drawing into this image; only images made by create(w, h, opaque colour) allow it. */
    public Canvas2 getGraphics() {
        return new Canvas2(((Image) this.image).getGraphics());
    }

    /** Same as getGraphics. */
    public Canvas2 getCanvas() {
        return getGraphics();
    }

    /**
     * A copy turned clockwise by angle degrees, rounded to a quarter turn (so 90 and -270 are the
     * same); a quarter or three quarter turn swaps width and height. 0 gives this image.
     */
    public BaseImage rotate(int angle) {
        int quarters = (((angle % 360) + 360 + 45) % 360) / 90;
        if (quarters == 0) {
            return this;
        }
        int w = getWidth();
        int h = getHeight();
        int[] src = toPixels();
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src[y * w + x];
                switch (quarters) {
                    case 1:
                        dst[x * h + (h - 1 - y)] = p;
                        break;
                    case 2:
                        dst[(h - 1 - y) * w + (w - 1 - x)] = p;
                        break;
                    default:
                        dst[(w - 1 - x) * h + y] = p;
                        break;
                }
            }
        }
        return quarters == 2 ? create(dst, w, h) : create(dst, h, w);
    }

    /** A copy of width by height, sampled nearest neighbour; this image when the size is the same. */
    public BaseImage scale(int width, int height) {
        int oldWidth = getWidth();
        int oldHeight = getHeight();
        if (oldWidth == width && oldHeight == height) {
            return this;
        }
        validateSize(new Size(width, height));
        int[] src = toPixels();
        int[] dst = new int[width * height];
        int deltaU = (oldWidth << 16) / width;
        int deltaV = (oldHeight << 16) / height;
        int v = deltaV / 2;
        for (int y = 0; y < height; y++) {
            int row = (v >> 16) * oldWidth;
            int u = deltaU / 2;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[row + (u >> 16)];
                u += deltaU;
            }
            v += deltaV;
        }
        BaseImage result = create(dst, width, height);
        result.opaque = this.opaque;
        return result;
    }

    /** Scales this image in place. */
    public void resize(int width, int height) {
        BaseImage scaled = scale(width, height);
        this.image = scaled.image;
    }

    /** Throws when a size is not positive. */
    protected void validateSize(Size size) {
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            throw new IllegalArgumentException("Bad image size " + size.getWidth() + "x" + size.getHeight());
        }
    }

    /**
     * A copy whose pixels that are not fully transparent get the given opacity, read unsigned
     * (0 transparent, (byte) 255 opaque).
     */
    public BaseImage withAlpha(byte alpha) {
        int[] pixels = toPixels();
        int alphaInt = (alpha & 0xff) << 24;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xff000000) != 0) {
                pixels[i] = (pixels[i] & 0x00ffffff) | alphaInt;
            }
        }
        return create(pixels, getWidth(), getHeight());
    }

    /** Same as withAlpha. */
    public BaseImage setAlpha(byte alpha) {
        return withAlpha(alpha);
    }

    /**
     * Decodes PNG (or another format lcdui reads) from length bytes at offset; null when the data
     * cannot be decoded.
     */
    public static BaseImage fromBytes(byte[] data, int offset, int length) {
        try {
            return new BaseImage(Image.createImage(data, offset, length));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Same as fromBytes. */
    public static BaseImage createImage(byte[] data, int offset, int length) {
        return fromBytes(data, offset, length);
    }

    /** Same as fromBytes. */
    public static BaseImage decode(byte[] data, int offset, int length) {
        return fromBytes(data, offset, length);
    }

    /** Loads an image from a jar resource path such as "/i/btn/4.png". */
    public static BaseImage load(String path) throws IOException {
        return new BaseImage(Image.createImage(path));
    }

    /** Decodes an image from the stream, which is read to its end and left open. */
    public static BaseImage load(InputStream in) throws IOException {
        return new BaseImage(Image.createImage(in));
    }

    /** Same as load(InputStream). */
    public static BaseImage read(InputStream in) throws IOException {
        return load(in);
    }

    /**
     * A width by height image filled with the ARGB colour. With an opaque colour the image can be
     * drawn on through getGraphics; with another alpha it is a fixed pixel image.
     */
    public static BaseImage create(int width, int height, int argb) {
        if ((argb >>> 24) != 0xff) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            return create(pixels, width, height);
        }
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        BaseImage result = new BaseImage(image);
        result.opaque = true;
        return result;
    }

    /** Same as create(int, int, int). */
    public static BaseImage createImage(int width, int height, int argb) {
        return create(width, height, argb);
    }

    /** An image of width by height ARGB pixels, row after row. */
    public static BaseImage create(int[] pixels, int width, int height) {
        return new BaseImage(Image.createRGBImage(pixels, width, height, true));
    }

    /** Same as create(int[], int, int). */
    public static BaseImage createRGBImage(int[] pixels, int width, int height) {
        return create(pixels, width, height);
    }

    /** Same as create(int[], int, int). */
    public static BaseImage fromPixels(int[] pixels, int width, int height) {
        return create(pixels, width, height);
    }

    /** Same as create(int[], int, int). */
    public static BaseImage createFromPixels(int[] pixels, int width, int height) {
        return create(pixels, width, height);
    }
}
