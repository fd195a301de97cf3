/*
 * Request message carrying a place and a mode byte. write serializes the place through its own
 * writeTo and then appends the mode.
 */
package inca.app.rates;

import app.core2.Message;
import app.place.Place;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class RateRequestMessage
 * The message that requests rate information for a place.
 */
public final class RateRequestMessage extends Message
{    
    private byte type;
    private byte mode;
    private Place payload;

    public RateRequestMessage(Place requestPlace, byte _mode)
    {
        type = 26;
        // The _mode argument replaces this default, so only the no-argument constructor keeps mode
        // 1.
        mode = 1;
        payload = requestPlace;
        mode = _mode;
    }

    public RateRequestMessage()
    {
        type = 26;
        mode = 1;
    }

    public byte getType()
    {
        return type;
    }

    public byte getFlags()
    {
        return 30;
    }

    public boolean write(DataOutputStream stream)
        throws IOException
    {
        payload.writeTo(stream);
        stream.writeByte(mode);
        return true;
    }
}
