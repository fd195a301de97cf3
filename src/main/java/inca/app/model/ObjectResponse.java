/*
 * Response code 3: skips one byte, then reads a Place as the payload through Place.readFrom.
 */
package inca.app.model;

import app.place.Place;
import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectResponse extends Response
{
    public final Place payload;

    public ObjectResponse(final DataInputStream in) throws IOException
    {
        super((byte)3);
        in.readByte();
        this.payload = new Place();
        this.payload.readFrom(in);
    }
}
