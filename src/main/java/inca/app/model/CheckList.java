/*
 * Holds a list of labelled check entries read after the common Item header: a raw resource path, a
 * multi-select flag, then a count and that many entries. The raw path is kept for writing, while
 * url holds its form resolved through the resource levels and also serves as the title. write
 * emits the same fields in the same order, so its output can be read back through Item.read.
 */
package inca.app.model;

import inca.app.resource.ResourceManager;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CheckList extends Item
{
    /**
     * Written back unchanged by write; url is only the resolved form.
     */
    private String rawUrl;
    public final String url;
    public final Vector items;
    public final boolean multiSelect;

    public CheckList(DataInputStream s) throws IOException
    {
        super(Item.CHECK_LIST, s);
        this.rawUrl = s.readUTF();

        url = ResourceManager.getInstance().getLevels().resolve(rawUrl);

        multiSelect = s.readBoolean();

        int count = s.readInt();

        items = new Vector();

        for (int i = 0; i < count; i++)
        {
            LabelEntry e = new LabelEntry(s);
            items.addElement(e);
        }
    }

    public final void setSelected(final int i, final boolean checked)
    {
        // An index at or past the end is ignored.
        if (i < items.size())
        {
            final LabelEntry entry = (LabelEntry)items.elementAt(i);
            entry.checked = checked;
        }
    }

    public final boolean isSelected(final int i)
    {
        if (i < items.size())
        {
            final LabelEntry entry = (LabelEntry)items.elementAt(i);
            return entry.checked;
        }
        return false;
    }

    public final void setAllSelected(final boolean checked)
    {
        // Sets every entry to checked.
        for (int i = 0; i < items.size(); i++)
        {
            this.setSelected(i, checked);
        }
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeUTF(this.rawUrl);
        s.writeBoolean(multiSelect);
        s.writeInt(items.size());

        for (int i = 0; i < items.size(); i++)
        {
            // Each entry is written as name, key, checked, the order LabelEntry's constructor
            // reads them.
            LabelEntry e = (LabelEntry)items.elementAt(i);
            s.writeUTF(e.name);
            s.writeUTF(e.key);
            s.writeBoolean(e.checked);
        }
    }

    public final String getTitle()
    {
        return url;
    }
}
