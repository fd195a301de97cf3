/*
 * A menu entry read as kind, type, key and text, followed by one payload chosen by type: a nested
 * Item for ITEM, an about string for ABOUT, an extra string for EXTRA, and nothing otherwise. The
 * public constructor builds a fresh instance each time, while read interns entries in a static
 * cache keyed by equals and hashCode, reusing a scratch pool instance. write emits the raw text
 * and the payload in the same order, so its output reads back the same way.
 */
package inca.app.model;

import inca.app.resource.ResourceManager;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MenuEntry
{
    /**
     * Scratch instance that read fills first; it passes to the cache only when no equal entry
     * exists.
     */
    private static MenuEntry pool;

    public static final byte EXTRA = 6;
    public static final byte ABOUT = 14;
    public static final byte ITEM = 13;

    public byte kind;
    public byte type;
    public String key;
    private String rawText;
    public String displayText;
    public Item action;
    public String about;
    public String extra;

    private static Hashtable cache = new Hashtable(100);

    static
    {
        MenuEntry.pool = new MenuEntry();
    }

    MenuEntry()
    {
    }

    public static void clearCache()
    {
        MenuEntry.cache.clear();
    }

    // returns an equal cached entry if one exists, otherwise caches the freshly read one
    public static MenuEntry read(final DataInputStream s) throws IOException
    {
        pool.readFields(s);
        MenuEntry value = (MenuEntry)cache.get(pool);
        // Example: the first read of some bytes caches pool and allocates a new one; a later read
        // of the same bytes returns that cached instance, so callers share one mutable object and
        // pool is refilled on the next read.
        if (value == null)
        {
            value = pool;
            cache.put(pool, pool);
            pool = new MenuEntry();
        }
        else
        {
            MenuEntry same = value;
        }
        return value;
    }

    public MenuEntry(final DataInputStream s) throws IOException
    {
        this.readFields(s);
    }

    private void readFields(final DataInputStream s) throws IOException
    {
        this.kind = s.readByte();
        this.type = s.readByte();

        this.key = s.readUTF();

        this.rawText = s.readUTF();
        this.displayText = this.rawText;

        if (this.type == ITEM)
        {

            this.about = null;
            this.action = Item.read(s);

            // Only check-list and row-sheet actions get their text resolved through the resource
            // levels; rawText is kept for write.
            if (this.action.type == Item.CHECK_LIST || this.action.type == Item.ROW_SHEET)
            {
                displayText = ResourceManager.getInstance().getLevels().resolve(rawText);
            }

            this.extra = null;
            System.out.println("got menu item: " + action.getTitle());

        }
        else if (this.type == ABOUT)
        {
            this.action = null;
            this.about = s.readUTF();
            this.extra = null;
            System.out.println("got about :" + about);
        }
        else if (this.type == EXTRA)
        {
            this.action = null;
            this.about = null;
            this.extra = s.readUTF();
        }
        else
        {
            extra = null;
            this.action = null;
            this.about = null;
        }
    }

    public final void write(final DataOutputStream s) throws IOException
    {
        s.writeByte(this.kind);
        s.writeByte(this.type);
        s.writeUTF(this.key);

        s.writeUTF(this.rawText);

        if (this.type == ITEM)
        {
            this.action.write(s);
        }
        else if (this.type == ABOUT)
        {
            s.writeUTF(this.about);
        }
        else if (this.type == EXTRA)
        {
            s.writeUTF(this.extra);
        }
    }

    public final boolean equals(final Object obj)
    {
        final MenuEntry other = (MenuEntry)obj;

        // An ITEM entry never equals anything, so read never finds a match for one and caches each
        // one as a new key.
        if ((other.type == this.type) && (this.type != ITEM))
        {

            return this.kind == other.kind && this.key.equals(other.key) && (this.about == other.about || this.about.equals(other.about)) && (this.extra == other.extra || this.extra.equals(other.extra)) && this.rawText.equals(other.rawText);
        }
        else
        {
            return false;
        }
    }

    public final int hashCode()
    {
        // Uses only fields that equals compares, so equal entries hash alike.
        return this.kind + this.type + this.key.hashCode() + this.rawText.hashCode();
    }
}
