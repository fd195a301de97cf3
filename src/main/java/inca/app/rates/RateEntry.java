package inca.app.rates;

import app.map.util.StringPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class RateEntry
 * This class holds parking price information, and takes its label
 * from the string pool.
 */
public final class RateEntry
{
    public int id;
    public int freeMinutes;
    public int maxMinutes;
    public String label;
    public String description;
    
    // string pool ids of the labels, indexed by the label byte of the entry
    private static int[] labelIds = 
    {
        435, 436, 437, 438, 439, 440, 441
    };
    
    public RateEntry()
    {
    }

    /**
     * Reads the rate entry from the parking price information data.
     */
    public void readFrom(DataInputStream stream)
    {
        try
        {
            // Wire order is id, max minutes, free minutes, a signed label byte, then a UTF
            // description. Max minutes comes before free minutes.
            id = stream.readInt();
            maxMinutes = stream.readInt();
            freeMinutes = stream.readInt();
            // A label byte outside the table gives an empty label instead of an exception.
            int i = stream.readByte();
            if(i >= 0 && i < labelIds.length)
                label = StringPool.getString(labelIds[i]);
            else
                label = "";
            description = stream.readUTF();
        }
        catch (IOException ioexception)
        {
            // A read error leaves the fields read so far set and the rest unchanged.
            ioexception.printStackTrace();
        }
    }
}
