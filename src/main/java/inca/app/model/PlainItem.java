/*
 * An Item whose only own field is one text string, read after the common header, returned as the
 * title and written back after the header.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlainItem extends Item
{
    private String text;

    public PlainItem(DataInputStream in) throws IOException
    {
        super(Item.PLAIN, in);
        this.text = in.readUTF();
    }

    public final String getTitle()
    {
        return text;
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeUTF(text);
    }
}
