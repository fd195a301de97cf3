/*
 * Renders text from one strip image whose glyphs sit side by side, each found by its position in
 * the glyph string, which indexes parallel arrays of x offsets and advances. The constructor turns
 * the source image's red channel into an alpha mask, and applyColor recolours that mask to the
 * canvas colour before drawing, keeping recent colourings in a cache of weakly held images.
 * Drawing clips the canvas to one glyph's box, draws the whole strip shifted so that glyph lands
 * at the pen position, then restores the saved clip.
 */
package app.core;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * A font drawn from a single image holding all of its glyphs.
 */
final class BitmapFont extends BaseFont {

    /**
     * A cache of recoloured font images, keyed by colour.
     */
    private Hashtable frameCache = new Hashtable();
    /** The characters that are in the font image */
    private String glyphs;
    /** length of each char */
    private int[] advances;
    /** x offset of each char in the font image */
    private int[] offsets;
    /** All the font chars images in a single image */
    private BaseImage currentImage;
    /** The colour the current image is drawn with */
    private int currentColor;

    /**
     * Weakly held ARGB array of the current image; once it has been reclaimed, getPixels rebuilds
     * it from currentImage.getRgb(), so the array can be collected between recolourings.
     */
    private WeakReference pixelsRef;

    private int[] getPixels() {
        if (pixelsRef != null) {
            int[] pixels = (int[])pixelsRef.get();
            if (pixels != null) {
                return pixels;
            }
        }
        int[] pixels = currentImage.getRgb();
        pixelsRef = new WeakReference(pixels);
        return pixels;
    }

    /** Builds the font from a glyph image, glyph offsets, advances and characters */
    public BitmapFont(BaseImage image, int[] offsets,
        int[] advances, String glyphs) {

        this.offsets = offsets;
        this.advances = advances;
        this.glyphs = glyphs;

        this.width = image.getWidth();
        this.height = image.getHeight();

        int[] pixels = new int[this.width * this.height];
        image.copyPixels(pixels, 0, 0, 0, this.width, this.height);
        // The red channel of the source image becomes the alpha mask
        for (int i = 0; i < pixels.length; i++) {
            // Red moves into the alpha byte and RGB is zeroed, so a red value of 0xC0 gives
            // 0xC0000000, black at that coverage.
            pixels[i] = (pixels[i] & 0xff0000) << 8;
        }

        this.currentImage = BaseImage.fromPixels(
                                  pixels, this.width, this.height);
        this.pixelsRef = new WeakReference(pixels);
    }

    /** {@inheritDoc} */
    public final int getCharWidth(char ch) {
        // Characters missing from the glyph string report a width of 0, and drawChars skips them
        // without moving the pen.
        int index = glyphs.indexOf(ch);
        if (index < 0) {
            return 0;
        } else {
            return advances[index];
        }
    }

    /** {@inheritDoc} */
    public final int getHeight() {
        return this.height;
    }

    private int width;
    private int height;

    private void applyColor(Canvas2 c) {
        int color = c.getColor();
        if (color != this.currentColor) {
            // Before switching, the outgoing image is stored weakly under its colour so a later
            // return to that colour can reuse it, unless the garbage collector has cleared it.
            Integer oldL = new Integer(currentColor);
            if (frameCache.get(oldL) == null) {
                frameCache.put(oldL, new WeakReference(currentImage));
            }
            boolean urk = true;
            currentColor = color;
            BaseImage image;
            Reference ref = (Reference)frameCache.get(new Integer(color));
            if (ref == null || (image = (BaseImage)ref.get()) == null) {
                urk = false;
            } else {
                currentImage = image;
            }

            // Once more than 20 colours are cached, one key is dropped, whichever the Hashtable's
            // enumeration yields first, which is not insertion order.
            if (frameCache.size() > 20) {
                frameCache.remove(frameCache.keys().nextElement());
            }

            if (!urk) {
                // On a cache miss the requested colour's alpha byte is dropped and each pixel
                // keeps its own alpha, so alpha 0xC0 with colour 0x3366CC becomes 0xC03366CC.
                currentColor = color & 0x00ffffff;
                int[] pixels = getPixels();
                for (int i = 0; i < pixels.length; i++) {
                    int pixel = pixels[i];
                    pixels[i] = (pixel & 0xff000000) | this.currentColor;
                }

                currentImage = BaseImage.fromPixels(
                                  pixels, this.width, this.height);
            }
        }
    }

    public final void drawChar(Canvas2 c, char ch, int x, int y) {
        int srcX = 0;
        int clipX = c.getClipX();
        int clipY = c.getClipY();
        int clipWidth = c.getClipWidth();
        int clipHeight = c.getClipHeight();
        int i = glyphs.indexOf(ch);
        if (i >= 0) {
            applyColor(c);
            srcX = offsets[i];
            int w = advances[i];
            int h = this.height;
            c.clipRect(x, y, w, h);
            // Drawing the whole strip at x - srcX puts the glyph's column at x; with offset 40 and
            // x 10 the strip starts at -30 and the clip hides its neighbours.
            c.drawImage(currentImage, x - srcX, y);
        }
        // The saved clip is restored even when the character has no glyph.
        c.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void intensify(byte delta) {
        int[] pixels = getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int a = pixel >>> 24;
            if (a != 0) {
                // Alpha of visible pixels rises by delta and is capped at 255. For example, 240
                // with delta 30 becomes 255.
                a = Math.max(Math.min(a + delta, 255), 0);
                // A negative delta lowers alpha, floored at 0, so 20 with delta -30 gives 0;
                // pixels already at alpha 0 are skipped, so they never become visible, and the RGB
                // part is reset to currentColor.
                pixel = (a << 24) & 0xff000000;
                pixels[i] = pixel | currentColor;
            }
        }
        // The changed array becomes the current image directly; the colour cache is not touched
        // here.
        currentImage = BaseImage.fromPixels(
                          pixels, this.width, this.height);
    }

    public final void drawChars(Canvas2 c, char[] characters,
        int offset, int length, int x, int y) {
        // Colour is applied once for the whole run, before any glyph is looked up.
        applyColor(c);

        int srcX = 0;
        int clipX = c.getClipX();
        int clipY = c.getClipY();
        int clipWidth = c.getClipWidth();
        int clipHeight = c.getClipHeight();

        int w;
        int h;

        // The run is skipped when the row from y to y + height does not meet the saved clip
        // vertically.
        if (clipY <= y + this.height && clipY + clipHeight >= y) {
            for (int j = 0; j < length; j++) {
                char ch = characters[offset + j];
                int i = glyphs.indexOf(ch);
                if (i >= 0) {
                    srcX = offsets[i];
                    w = advances[i];
                    h = this.height;
                    c.clipRect(x, y, w, h);
                    // clipRect narrows the saved clip, so a glyph outside it horizontally is not
                    // drawn but still advances x.
                    if (c.getClipWidth() > 0 && c.getClipHeight() > 0) {
                        c.drawImage(currentImage, x - srcX, y);
                    }
                    x += advances[i];
                    // The clip is restored after each glyph because clipRect can only narrow it.
                    c.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

}
