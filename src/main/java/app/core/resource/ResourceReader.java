package app.core.resource;

import app.core.BaseFont;
import app.core.BaseImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a resource file (the theme, /theme.res) into named resources. Layout (DataOutputStream
 * types): byte version, byte revision, short entry count, then per entry a byte kind, the UTF name
 * and the entry's data:
 * <ul>
 * <li>kind 1, font: UTF descriptor, made a font by parseStyle;</li>
 * <li>kind 2, theme table: read by readTable (the subclass's table layout).</li>
 * </ul>
 * Entries are stored in resources under their names; fonts come first so a table can name them.
 * A border (style) is a byte count of image names and the UTF names (createItem makes it); in
 * files of version and revision 0 it stands inline, later ones prefix it with a type byte
 * (readStyleOfType: 0 such a border, 1 a string array read by readStringArray).
 */
public abstract class ResourceReader {
    public static final int KIND_FONT = 1;
    public static final int KIND_THEME = 2;

    protected Hashtable resources = new Hashtable();
    protected DataInputStream input;
    protected int version;
    protected int revision;

    /** The image of that name, or null. */
    public abstract BaseImage lookupFont(String name);

    /** The font a descriptor such as "size=small,style=plain" names. */
    public abstract BaseFont parseStyle(String spec);

    protected abstract Hashtable readTable(String tableName, boolean typeSelect) throws IOException;

    public void readResources(InputStream source) throws IOException {
        this.input = new DataInputStream(source);
        this.version = this.input.readByte();
        this.revision = this.input.readByte();
        int count = this.input.readShort();
        for (int i = 0; i < count; i++) {
            int kind = this.input.readByte();
            String name = this.input.readUTF();
            switch (kind) {
                case KIND_FONT:
                    this.resources.put(name, parseStyle(this.input.readUTF()));
                    break;
                case KIND_THEME:
                    this.resources.put(name, readTable(name, true));
                    break;
                default:
                    throw new IOException("resource " + name + ": unknown kind " + kind);
            }
        }
    }

    /** A byte count and that many UTF strings, as a String[]. */
    protected Object readStringArray(DataInputStream in) throws IOException {
        String[] names = new String[in.readByte() & 0xff];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
        }
        return names;
    }

    /** A border stored inline: its image names, made into a border by createItem. */
    protected Object readStyle(DataInputStream in, boolean selected) throws IOException {
        String[] names = new String[in.readByte() & 0xff];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
        }
        return createItem(names);
    }

    protected Object readStyleOfType(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0:
                return readStyle(in, false);
            case 1:
                return readStringArray(in);
            default:
                throw new IOException("unknown style type " + type);
        }
    }

    /** An image border: the images named in slot order (see Alignment); empty names stay null. */
    public Alignment createItem(String[] entry) {
        Alignment border = Alignment.of(Alignment.TYPE_IMAGE);
        for (int i = 0; i < entry.length && i < border.images.length; i++) {
            border.images[i] = entry[i].length() == 0 ? null : lookupFont(entry[i]);
        }
        return border;
    }
}
