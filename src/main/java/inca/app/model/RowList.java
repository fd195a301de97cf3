/*
 * An Item listing typed rows after the common header: a path resolved into url for the title, a
 * count, then for each row an int type and that row's fields. Types 1 and 0 become CheckRow and
 * Extent; any other type gives a null entry.
 */
package inca.app.model;

import inca.app.resource.ResourceManager;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RowList extends Item
{
    public String url;
    public String path;
    public Vector rows;

    public RowList(DataInputStream s) throws IOException
    {
        super(Item.ROW_SHEET, s);
        path = s.readUTF();

        url = ResourceManager.getInstance().getLevels().resolve(path);

        int count = s.readInt();

        rows = new Vector();

        for (int i = 0; i < count; i++)
        {
            RowBase row = null;
            int type = s.readInt();
            row = RowList.createRow(type, s);
            rows.addElement(row);
        }
    }

    // unknown row types are stored as null
    private static RowBase createRow(int type, DataInputStream s) throws IOException
    {
        switch (type)
        {

        case 1:
            return new CheckRow(s);

        case 0:
            return new Extent(s);

        default:
            return null;

        }
    }

    public final String getTitle()
    {
        return url;
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeUTF(this.path);
        // Nulls are skipped, so count covers only the rows written; rows of CheckRow, null and
        // Extent give a count of 2 and two rows.
        int count = 0;
        for (int i = 0; i < this.rows.size(); i++)
        {
            if (this.rows.elementAt(i) != null)
            {
                count++;
            }
        }
        s.writeInt(count);

        for (int i = 0; i < this.rows.size(); i++)
        {
            RowBase row = (RowBase)this.rows.elementAt(i);
            if (row != null)
            {
                // RowBase.write starts with the id, which supplies the type int the constructor
                // reads.
                row.write(s);
            }
        }
    }
}
