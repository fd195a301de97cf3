package app.core.config;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.text.BidiReorderer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The theme: constants, colours, fonts and the styles of components, read from the theme
 * tables that the resource loader hands to addTheme (later tables override earlier keys).
 *
 * <p>Keys of a table:</p>
 * <ul>
 * <li>Style attributes: "&lt;uiid&gt;.&lt;attr&gt;" for the plain style of a component kind
 * (uiid), "&lt;uiid&gt;.sel#&lt;attr&gt;" for its selected variant, and "&lt;attr&gt;" and
 * "sel#&lt;attr&gt;" for the theme default. Attributes:
 *   fgColor, bgColor (hex String such as "ff00", or Integer);
 *   transparency (decimal String or Integer, 0 transparent to 255 opaque);
 *   padding, margin (String "top,bottom,left,right", or int[4] in that order);
 *   font (BaseFont; a String, the name of a font the loader had not loaded, counts as missing);
 *   bgImage (BaseImage); bgType (Byte); align (Integer or decimal String: 1 left, 3 right,
 *   4 centre); border (Alignment).
 * An attribute missing from the selected variant is taken from the plain style of the uiid, then
 * from the selected default, then from the plain default; one missing everywhere keeps the
 * built-in value (black on white, opaque, no padding or margin, the default font, left aligned,
 * no border).</li>
 * <li>Constants, read by getInt, getColor, getFont, getIntArray, getBoolean, getString and
 * getObject, under their plain names (e.g. "Curtain.DEFAULT_HEIGHT",
 * "CarouselEntry.animDuration", "AutoCompleteTxt"). getInt takes an Integer or a String, decimal
 * unless the name has "color" in it (any case) or the value starts with "0x" or "#", which are hex;
 * getColor always reads a String as hex. getIntArray takes an int[] or a String of
 * comma-separated decimals. getBoolean takes a Boolean or the String "true".</li>
 * <li>Metrics (getMetrics): "Metrics.defaultPadding" (padding of containers),
 * "Metrics.scrollWidth" (width of a scroll bar), "Metrics.scrollPadding" (its end padding).</li>
 * <li>"bidi" = "true" turns bidi reordering on; "rtl" = "true" makes text run right to left
 * (left and right padding swap in Resource.getSidePadding).</li>
 * </ul>
 * A missing constant reads as 0, false, null or, for fonts, the default font.
 */
public class ResourceConfig {
    private static ResourceConfig instance;

    private Hashtable theme = new Hashtable();
    /** Every "uiid." and "uiid.sel#" prefix of the theme's keys, for exists. */
    private Hashtable prefixes = new Hashtable();
    /** Built styles by uiid; selected ones under "uiid.sel#". */
    private Hashtable styles = new Hashtable();
    private BidiReorderer bidi = new BidiReorderer(false);
    private boolean rtl;
    private Object skin;

    public static ResourceConfig getInstance() {
        if (instance == null) {
            instance = new ResourceConfig();
        }
        return instance;
    }

    /** Adds a theme table; its keys override those of earlier tables. A null table is skipped. */
    public void addTheme(Hashtable table) {
        if (table == null) {
            return;
        }
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            this.theme.put(key, table.get(key));
            if (key instanceof String) {
                addPrefixes((String) key);
            }
        }
        this.bidi = new BidiReorderer(getBoolean("bidi"));
        this.rtl = getBoolean("rtl");
        this.styles.clear();
    }

    private void addPrefixes(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return;
        }
        this.prefixes.put(key.substring(0, dot + 1), Boolean.TRUE);
        int sel = key.indexOf("sel#", dot);
        if (sel == dot + 1) {
            this.prefixes.put(key.substring(0, sel + 4), Boolean.TRUE);
        }
    }

    /**
     * Drops the built styles so that the next requests build them again (refresh). Night styles
     * are uiids of their own ("...Night"), so the night flag changes nothing here.
     */
    public void applyTheme(boolean refresh, boolean night) {
        if (refresh) {
            this.styles.clear();
        }
    }

    /** True when theme text runs right to left ("rtl"). */
    public boolean isRTL() {
        return this.rtl;
    }

    // ---- constants -----------------------------------------------------------------------

    /** The raw theme value, or null. */
    public Object getObject(String key) {
        return this.theme.get(key);
    }

    /** Same as getObject. */
    public Object getProperty(String key) {
        return this.theme.get(key);
    }

    /** The value as a String (toString of another type), or null. */
    public String getString(String key) {
        Object value = this.theme.get(key);
        return value != null ? value.toString() : null;
    }

    public int getInt(String key) {
        return toInt(this.theme.get(key), key.toLowerCase().indexOf("color") >= 0);
    }

    /** Same as getInt. */
    public int getConstant(String key) {
        return getInt(key);
    }

    /** Same as getInt. */
    public int getThemeInt(String key) {
        return getInt(key);
    }

    /** Same as getInt. */
    public int getNightInt(String key) {
        return getInt(key);
    }

    /** Same as getInt. */
    public int getValue(String key) {
        return getInt(key);
    }

    /** Same as getInt. */
    public int load(String key) {
        return getInt(key);
    }

    /** A colour: Integer, or a hex String. */
    public int getColor(String key) {
        return toInt(this.theme.get(key), true);
    }

    /** Same as getColor. */
    public int getThemeColor(String key) {
        return getColor(key);
    }

    /** Same as getColor. */
    public int loadColor(String key) {
        return getColor(key);
    }

    private static int toInt(Object value, boolean hex) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        String s = value.toString().trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
            hex = true;
        } else if (s.startsWith("#")) {
            s = s.substring(1);
            hex = true;
        }
        try {
            return hex ? (int) Long.parseLong(s, 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An int[] value, or a String of comma-separated decimals; null when missing. */
    public int[] getIntArray(String key) {
        return toIntArray(this.theme.get(key));
    }

    private static int[] toIntArray(Object value) {
        if (value == null || value instanceof int[]) {
            return (int[]) value;
        }
        String s = value.toString();
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') {
                count++;
            }
        }
        int[] result = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(',', start);
            if (end < 0) {
                end = s.length();
            }
            result[i] = toInt(s.substring(start, end), false);
            start = end + 1;
        }
        return result;
    }

    public boolean getBoolean(String key) {
        Object value = this.theme.get(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return value != null && "true".equals(value.toString());
    }

    /**
     * A BaseFont value, or else the font attribute "key.font" (a theme key may name both a colour
     * and a font); else the theme's default font ("font"), else the system default.
     */
    public BaseFont getFont(String key) {
        Object value = this.theme.get(key);
        if (value instanceof BaseFont) {
            return (BaseFont) value;
        }
        if ((value = this.theme.get(key + ".font")) instanceof BaseFont) {
            return (BaseFont) value;
        }
        if ((value = this.theme.get("font")) instanceof BaseFont) {
            return (BaseFont) value;
        }
        return BaseFont.getDefault();
    }

    /** Same as getFont. */
    public BaseFont getThemeFont(String key) {
        return getFont(key);
    }

    /** True when the theme has the key, or a key starting with it ("uiid." or "uiid.sel#"). */
    public boolean exists(String key) {
        return this.theme.containsKey(key) || this.prefixes.containsKey(key);
    }

    /** Same as exists. */
    public boolean hasResource(String key) {
        return exists(key);
    }

    /** The metrics of the theme (this object: getDefaultPadding, getScrollWidth, getScrollPadding). */
    public ResourceConfig getMetrics() {
        return this;
    }

    /** The padding of every side of a container (constant "Metrics.defaultPadding"). */
    public int getDefaultPadding() {
        return getInt("Metrics.defaultPadding");
    }

    /** The width of a scroll bar (constant "Metrics.scrollWidth"). */
    public int getScrollWidth() {
        return getInt("Metrics.scrollWidth");
    }

    /** The padding at the ends of a scroll bar (constant "Metrics.scrollPadding"). */
    public int getScrollPadding() {
        return getInt("Metrics.scrollPadding");
    }

    // ---- styles --------------------------------------------------------------------------

    /** A new copy of the plain style of the uiid, to be changed freely. */
    public Resource getComponentStyle(String uiid) {
        return new Resource(style(uiid, false));
    }

    /** Same as getComponentStyle. */
    public Resource get(String uiid) {
        return getComponentStyle(uiid);
    }

    /** Same as getComponentStyle. */
    public Resource getResource(String uiid) {
        return getComponentStyle(uiid);
    }

    /** Same as getComponentStyle. */
    public Resource getStyle(String uiid) {
        return getComponentStyle(uiid);
    }

    /** Same as getComponentStyle. */
    public Resource getThemeStyle(String uiid) {
        return getComponentStyle(uiid);
    }

    /** The theme's default style (uiid ""). */
    public Resource getDefaultResource() {
        return getComponentStyle("");
    }

    /** A new copy of the selected variant of the uiid's style. */
    public Resource getSelection(String uiid) {
        return new Resource(style(uiid, true));
    }

    /** Same as getSelection. */
    public Resource getSelected(String uiid) {
        return getSelection(uiid);
    }

    /** Same as getSelection. */
    public Resource getSelectedResource(String uiid) {
        return getSelection(uiid);
    }

    /** Same as getSelection. */
    public Resource loadResource(String uiid) {
        return getSelection(uiid);
    }

    private Resource style(String uiid, boolean selected) {
        String cacheKey = selected ? uiid + ".sel#" : uiid;
        Resource style = (Resource) this.styles.get(cacheKey);
        if (style == null) {
            style = buildStyle(uiid, selected);
            this.styles.put(cacheKey, style);
        }
        return style;
    }

    /** Looks an attribute up along the fallback chain of the class comment. */
    private Object attr(String uiid, boolean selected, String attr) {
        String prefix = uiid.length() == 0 ? "" : uiid + ".";
        Object value = null;
        if (selected) {
            value = this.theme.get(prefix + "sel#" + attr);
        }
        if (value == null) {
            value = this.theme.get(prefix + attr);
        }
        if (value == null && selected) {
            value = this.theme.get("sel#" + attr);
        }
        if (value == null) {
            value = this.theme.get(attr);
        }
        return value;
    }

    private Resource buildStyle(String uiid, boolean selected) {
        Resource style = new Resource();
        Object value;
        if ((value = attr(uiid, selected, "fgColor")) != null) {
            style.setFgColor(toInt(value, true));
        } else {
            style.setFgColor(0);
        }
        if ((value = attr(uiid, selected, "bgColor")) != null) {
            style.setBgColor(toInt(value, true));
        }
        if ((value = attr(uiid, selected, "transparency")) != null) {
            style.setAlpha(toInt(value, false));
        }
        int[] sides;
        if ((sides = toIntArray(attr(uiid, selected, "padding"))) != null && sides.length == 4) {
            style.setPadding(sides[0], sides[1], sides[2], sides[3]);
        }
        if ((sides = toIntArray(attr(uiid, selected, "margin"))) != null && sides.length == 4) {
            style.setMargin(sides[0], sides[1], sides[2], sides[3]);
        }
        if ((value = attr(uiid, selected, "font")) instanceof BaseFont) {
            style.setFont((BaseFont) value);
        }
        if ((value = attr(uiid, selected, "bgImage")) instanceof BaseImage) {
            style.setBgImage((BaseImage) value);
        }
        if ((value = attr(uiid, selected, "bgType")) != null) {
            style.setBackgroundType((byte) toInt(value, false));
        }
        if ((value = attr(uiid, selected, "align")) != null) {
            style.setAlignment(toInt(value, false));
        }
        if ((value = attr(uiid, selected, "border")) instanceof Alignment) {
            style.setBorder((Alignment) value);
        }
        style.keepDefaults();
        return style;
    }

    // ---- skin and bidi -------------------------------------------------------------------

    /** The look and feel that paints components (set at start-up). */
    public Object getSkin() {
        return this.skin;
    }

    public void setSkin(Object skin) {
        this.skin = skin;
    }

    /** The reorderer, whether bidi is on or not (isEnabled tells). */
    public BidiReorderer getBidiSetting() {
        return this.bidi;
    }

    /** The reorderer when bidi is on, else null. */
    public BidiReorderer getBidiReorderer() {
        return this.bidi.isEnabled() ? this.bidi : null;
    }

    /** Same as getBidiReorderer. */
    public BidiReorderer getReorderer() {
        return getBidiReorderer();
    }

    /** Same as getBidiReorderer. */
    public BidiReorderer getBidi() {
        return getBidiReorderer();
    }
}
