/*
 * Base of the item model read from and written to a data stream. Item.read consumes a leading type
 * byte and picks the subclass. Each subclass constructor first calls the stream constructor here
 * for the shared header (name, description, mode and a count-prefixed list of MenuEntry children),
 * then reads its own fields. write mirrors this and starts with the type byte, so a written item
 * can be rebuilt by Item.read.
 */
package inca.app.model;

import app.place.Place;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Item
{
    public static final byte WITH_OBJECT = 0;
    public static final byte PLAIN = 1;
    public static final byte ENTRY_GROUP = 2;
    public static final byte SEPARATOR = 4;
    public static final byte CHECK_LIST = 5;
    public static final byte ROW_SHEET = 9;
    public static final byte KEY_VALUE = 8;
    public static final byte SEPARATOR_WITH_OBJECT = 6;
    public static final byte ENTRY_GROUP_WITH_DESCR = 7;
    public final byte type;
    public final String name;
    private String description2 = "";
    public final byte mode;
    public final Vector children;
    public Place extra = null;

    protected Item(final byte type, final DataInputStream in) throws IOException
    {
        this.type = type;
        this.name = in.readUTF();
        this.description2 = in.readUTF();
        this.mode = in.readByte();
        // A count of zero or less leaves children null; write then emits 0, so an empty list reads
        // back as null.
        int count = in.readInt();

        if (count > 0)
        {
            this.children = new Vector();

            for (int i = 0; i < count; i++)
            {
                // Children are built with the MenuEntry constructor, not through the cache in
                // MenuEntry.read.
                this.children.addElement(new MenuEntry(in));
            }
            return;
        }
        this.children = null;
    }

    protected Item(final byte type, final String caption)
    {
        this.type = type;
        this.name = caption;
        this.description2 = "";
        this.mode = 3;
        this.children = null;
    }

    protected Item(final byte type)
    {
        this(type, "");
    }

    public abstract String getTitle();

    /**
     * An unknown type byte returns null after only that byte has been read.
     */
    public static Item read(final DataInputStream s) throws IOException
    {
        final byte type = s.readByte();

        switch (type)
        {

        case ENTRY_GROUP:
            return new MenuGroup(s);

        case ENTRY_GROUP_WITH_DESCR:
            return new GroupWithDesc(s);

        case WITH_OBJECT:
            return new ObjectItem(s);

        case SEPARATOR:
            return new TextSeparator(s);

        case PLAIN:
            return new PlainItem(s);

        case CHECK_LIST:
            return new CheckList(s);

        case KEY_VALUE:
            return new KeyValueItem(s);

        case SEPARATOR_WITH_OBJECT:
            return new EmptyItem(s);

        case ROW_SHEET:
            return new RowList(s);

        default:
            return null;

        }
    }

    public void write(final DataOutputStream s) throws IOException
    {
        // The type byte comes first because Item.read consumes it before any subclass constructor
        // runs.
        s.writeByte(this.type);
        s.writeUTF(this.name);
        s.writeUTF(this.description2);
        s.writeByte(this.mode);

        if (this.children != null)
        {
            s.writeInt(this.children.size());

            for (int i = 0; i < this.children.size(); i++)
            {
                ((MenuEntry)this.children.elementAt(i)).write(s);
            }
            return;
        }
        s.writeInt(0);
    }

    public String toString()
    {
        return getTitle();
    }
}
