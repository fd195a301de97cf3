package inca.app.parking;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Class ParsedResponse
 * Class is responsible of parking server responses, and reads and parses the original data into a
 * collection of Hashtable. Stores these data into 3 seperate Hashtable according to type. These 
 * types distinguish and resolve data comming from response.
 */
public final class ParsedResponse 
{  
    // values parsed from response    
    private Hashtable values;

    // binary values parsed from response    
    private Hashtable binaries;

    // array values parsed from response    
    private Hashtable arrays;

    public ParsedResponse()
    {
        values = new Hashtable();
        binaries = new Hashtable();
        arrays = new Hashtable();
    }

    /**
     * Reads the values, binaries and arrays from the stream into their tables.
     * Returns false if reading fails.
     */
    public boolean readFrom(DataInputStream _stream)
    {
        // Three sections in fixed order, each led by a signed short count: string pairs, then
        // keyed byte blocks with an int length, then keyed string arrays with an int count.
        try
        {
            // A negative count reads nothing and moves on to the next section.
            int count = _stream.readShort();
            for(int i = 0; i < count; i++)
            {
                String key = _stream.readUTF();
                String value = _stream.readUTF();
                // When a key repeats, the later value replaces the earlier one.
                values.put(key, value);
            }

            count = _stream.readShort();
            for(int j = 0; j < count; j++)
            {
                String binaryKey = _stream.readUTF();
                byte dataArray[] = null;
                int length = _stream.readInt();
                // Checking against available() before allocating stops a corrupt length from
                // allocating a huge array. On return, entries already read stay in the tables.
                if(length < 0 || length > _stream.available())
                    return false;
                dataArray = new byte[length];
                _stream.read(dataArray, 0, length);
                binaries.put(binaryKey, dataArray);
            }

            count = _stream.readShort();
            for(int k = 0; k < count; k++)
            {
                String arrayKey = _stream.readUTF();
                String stringArray[] = null;
                int arrayLength = _stream.readInt();
                // every string takes at least its two length bytes
                if(arrayLength < 0 || arrayLength > _stream.available() / 2)
                    return false;
                // With 10 bytes left, at most 5 strings are accepted.
                stringArray = new String[arrayLength];
                for(int l = 0; l < arrayLength; l++)
                    stringArray[l] = _stream.readUTF();

                arrays.put(arrayKey, stringArray);
            }

            return true;
        }
        catch(IOException ioexception)
        {
            // A truncated stream also returns false with partial tables.
            return false;
        }
    }

    /**
     * Returns the live table, so callers see later changes.
     */
    public Hashtable getValues()
    {
        return values;
    }

    public Hashtable getArrays()
    {
        return arrays;
    }

    public String getValue(String key)
    {
        return (String)values.get(key);
    }

    public byte[] getBinary(String key)
    {
        return (byte[])binaries.get(key);
    }

    public String[] getArray(String key)
    {
        return (String[])arrays.get(key);
    }
}
