package app.core.cache;

import app.core.BaseImage;
import app.core.resource.Alignment;
import app.ui.skin.ButtonSkin;

import java.util.Hashtable;

/**
 * Builds button skins from lists of image names, loading each image once: a name is a jar
 * resource path, lowercased as the theme loader does; an empty name or an image that cannot be
 * loaded gives a null slot.
 */
public final class ComponentCache {
    private static ComponentCache instance;

    /** Loaded images by name; a name that failed maps to the names table itself. */
    private final Hashtable images = new Hashtable();

    public static ComponentCache getInstance() {
        if (instance == null) {
            instance = new ComponentCache();
        }
        return instance;
    }

    /** A new ButtonSkin of the named images (9 or 13 of them, in slot order). */
    public Alignment create(String[] items) {
        BaseImage[] slots = new BaseImage[items.length];
        for (int i = 0; i < items.length; i++) {
            slots[i] = image(items[i]);
        }
        ButtonSkin skin = new ButtonSkin(items);
        skin.images = slots;
        return skin;
    }

    private BaseImage image(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        String path = name.toLowerCase();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Object cached = this.images.get(path);
        if (cached == null) {
            try {
                cached = BaseImage.load(path);
            } catch (Exception e) {
                cached = this.images;
            }
            this.images.put(path, cached);
        }
        return cached == this.images ? null : (BaseImage) cached;
    }
}
