/*
 * Response code 2: reads a discarded string, the message, the title, two discarded ints and a
 * status byte, in that stream order.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class InfoResponse extends Response
{
    public final String title;
    public final String message;
    public final byte status;

    public InfoResponse(final DataInputStream in) throws IOException
    {
        super((byte)2);
        in.readUTF();
        this.message = in.readUTF();
        this.title = in.readUTF();
        in.readInt();
        in.readInt();
        this.status = in.readByte();
    }
}
