/*
 * An Item read after the common header as a flag, url, caption, level byte and two count-prefixed
 * lists of menu entries. Entries come through MenuEntry.read, so the same cached instance can
 * appear in several groups. write emits the same fields in the same order; a null list is written
 * as count 0, and a count of zero reads back as null. The protected constructor lets GroupWithDesc
 * read this layout under its own type code.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MenuGroup extends Item
{
    public static byte TYPE_A = 0;
    public static byte TYPE_B = 1;
    public final Vector items;
    public final Vector subItems;
    public final String url;
    public byte level;
    public String caption;
    private boolean flag;

    public MenuGroup(DataInputStream in) throws IOException
    {
        this(Item.ENTRY_GROUP, in);
    }

    protected MenuGroup(byte kind, DataInputStream in) throws IOException
    {
        super(kind, in);
        this.flag = in.readBoolean();
        this.url = in.readUTF();
        this.caption = in.readUTF();
        this.level = in.readByte();


        int count = in.readInt();

        if (count > 0)
        {
            this.items = new Vector();

            for (int i = 0; i < count; i++)
            {
                this.items.addElement(MenuEntry.read(in));
            }
        }
        else
        {
            items = null;
        }

        // The second list reuses count and is read only after every entry of the first list.
        count = in.readInt();

        if (count > 0)
        {
            this.subItems = new Vector();

            for (int i = 0; i < count; i++)
            {
                this.subItems.addElement(MenuEntry.read(in));
            }

        }
        else
        {
            this.subItems = null;
        }
    }

    /**
     * Returns an empty title; GroupWithDesc overrides it.
     */
    public String getTitle()
    {
        return "";
    }

    public void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeBoolean(flag);

        s.writeUTF(url);
        s.writeUTF(caption);
        s.writeByte(level);

        if (this.items != null)
        {
            s.writeInt(this.items.size());

            for (int i = 0; i < this.items.size(); i++)
            {
                ((MenuEntry)this.items.elementAt(i)).write(s);
            }
        }
        else
        {
            s.writeInt(0);
        }

        if (this.subItems != null)
        {
            s.writeInt(this.subItems.size());

            for (int i = 0; i < this.subItems.size(); i++)
            {
                ((MenuEntry)this.subItems.elementAt(i)).write(s);
            }
        }
        else
        {
            s.writeInt(0);
        }
    }
}
