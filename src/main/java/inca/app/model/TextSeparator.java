/*
 * An Item whose title is a separator string read after the common header.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TextSeparator extends Item
{
    private String separatorText;

    public TextSeparator(final DataInputStream in) throws IOException
    {
        super(Item.SEPARATOR, in);
        this.separatorText = in.readUTF();

        // An empty string is replaced by a placeholder, which write then emits, so an empty
        // separator reads back with the placeholder text.
        if (separatorText.length() == 0)
        {
            separatorText = "NO TEXT SEPERATOR";
        }
    }

    public final String getTitle()
    {
        return separatorText;
    }

    public final void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeUTF(separatorText);
    }
}
