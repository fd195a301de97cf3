package inca.app.model;

import inca.app.resource.ResourceManager;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CheckList extends Item
{
    private String rawUrl;
    public final String url;
    public final Vector entries;
    public final boolean selected;

    public CheckList(DataInputStream s) throws IOException
    {
        super(Item.CHECK_LIST, s);
        this.rawUrl = s.readUTF();

        // url is the resolved form used as the title; rawUrl is kept so write emits the unresolved
        // value.
        url = ResourceManager.getInstance().getLevels().resolve(rawUrl);

        selected = s.readBoolean();

        int count = s.readInt();

        entries = new Vector();

        for (int i = 0; i < count; i++)
        {
            LabelEntry e = new LabelEntry(s);
            entries.addElement(e);
        }
    }

    public final void setChecked(final int i, final boolean checked)
    {
        // Indices at or past the end are ignored; a negative index throws from elementAt.
        if (i < entries.size())
        {
            final LabelEntry entry = (LabelEntry)entries.elementAt(i);
            entry.checked = checked;
        }
    }

    public final boolean isChecked(final int i)
    {
        // Returns false for indices past the end.
        if (i < entries.size())
        {
            final LabelEntry entry = (LabelEntry)entries.elementAt(i);
            return entry.checked;
        }
        return false;
    }

    public final void clearAll(final boolean checked)
    {
        // Sets every entry to checked.
        for (int i = 0; i < entries.size(); i++)
        {
            this.setChecked(i, checked);
        }
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeUTF(this.rawUrl);
        s.writeBoolean(selected);
        s.writeInt(entries.size());

        // Same per-entry order LabelEntry reads: name, key, checked.
        for (int i = 0; i < entries.size(); i++)
        {
            LabelEntry e = (LabelEntry)entries.elementAt(i);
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
