/*
 * A row with title, value, description and enabled flag read in that order; the id comes from the
 * constructor argument, not from the stream.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RowBase
{
    public int id;
    public boolean enabled;
    public String value;
    private String title;
    public String description;

    protected RowBase(int type, DataInputStream s) throws IOException
    {
        this.id = type;
        this.title = s.readUTF();
        this.value = s.readUTF();
        this.description = s.readUTF();
        this.enabled = s.readBoolean();
    }

    public void write(DataOutputStream s) throws IOException
    {
        // id goes first as an int because RowList reads that int to pick the row class.
        s.writeInt(id);
        s.writeUTF(title);
        s.writeUTF(value);
        s.writeUTF(description);
        s.writeBoolean(enabled);
    }
}
