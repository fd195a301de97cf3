/*
 * Loads a BaseImage for a resource path, first through the loader set by setLoader and then from
 * the classpath. Results are kept in a static Hashtable keyed by the path with its marker removed.
 * The flip or mirror step runs after the cache lookup, so one cached source serves every variant,
 * and each call builds a new transformed copy.
 */
package app.map.util;

import app.core2.ResourceLoader;
import app.core.BaseImage;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Loads and caches bundled images.
 *
 * <p>A path may start with ':' followed by a marker character: 'f' or 'F'
 * flips the image top to bottom, 'm' or 'M' mirrors it left to right.</p>
 */
public final class ImageLoader {

    /**
     * Stored in the cache in place of a failed load; loadImage compares against it by identity and
     * returns null instead.
     */
    public static BaseImage emptyImage = BaseImage.create(1, 1, 0xFFFFFFFF);

    private static Hashtable imageCache = new Hashtable();
    private static ResourceLoader loader = null;

    public static void setLoader(ResourceLoader l) {
        loader = l;
    }

    public static BaseImage loadImage(String path) {
        return loadImage(path, false);
    }

    /**
     * A successful load is stored only when cacheFailure is true. A failure is always stored, so
     * later calls for that path return null without opening a stream.
     */
    public static BaseImage loadImage(String path, boolean cacheFailure) {
        if (path == null || path.length() == 0) return null;

        char prefix = 0;
        // Two characters are dropped before the lookup, so ':fa.png' and 'a.png' share one cache
        // entry. A marker other than f, F, m or M returns the image unchanged.
        if (path.charAt(0) == ':') {
            prefix = path.charAt(1);
            path = path.substring(2);
        }

        BaseImage img = (BaseImage) imageCache.get(path);
        if (img == null) {
            try {
                InputStream in = null;
                if (loader != null) {
                    in = loader.openStream(path);
                }
                if (in == null) {
                    in = ImageLoader.class.getResourceAsStream(path);
                }
                if (in != null) {
                    try {
                        img = BaseImage.load(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception ignored) {
            }

            // Also reached when opening or decoding threw, because the catch above swallows any
            // exception.
            if (img == null) {
                img = emptyImage;
                cacheFailure = true;
            }
            if (cacheFailure) {
                imageCache.put(path, img);
            }
        }

        if (img == emptyImage) {
            img = null;
        } else {
            switch (prefix) {
                case 'm':
                case 'M':
                    img = rotate(img);
                    break;
                case 'f':
                case 'F': {
                    BaseImage src = img;
                    int w = src.getWidth();
                    int h = src.getHeight();
                    int[] srcPixels = src.getPixels();
                    int[] destPixels = new int[srcPixels.length];
                    for (int y = 0; y < h; y++) {
                        // Output row y reads source row h - y - 1: with h = 3, row 0 copies row 2
                        // and row 1 stays in place.
                        int srcOff = (h - y - 1) * w;
                        int out = y * w;
                        for (int x = 0; x < w; x++) {
                            destPixels[x + out] = srcPixels[x + srcOff];
                        }
                    }
                    img = BaseImage.create(destPixels, w, h);
                    break;
                }
            }
        }

        return img;
    }

    /** Returns a copy of the image mirrored left to right. */
    public static BaseImage rotate(BaseImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] srcPixels = src.getPixels();
        int[] destPixels = new int[srcPixels.length];
        for (int x = 0; x < w; x++) {
            // With w = 4, column 0 lands in column 3 and column 1 in column 2; rows keep their
            // order.
            int col = w - x - 1;
            for (int y = 0; y < h; y++) {
                destPixels[col + y * w] = srcPixels[x + y * w];
            }
        }
        return BaseImage.create(destPixels, w, h);
    }

    public static void reset() {
        clearCache();
    }

    public static void clearCache() {
        // A new table drops cached images and cached failures alike, so the next request opens the
        // stream again.
        imageCache = new Hashtable();
    }
}
