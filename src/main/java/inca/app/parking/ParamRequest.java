/*
 * Builds a named, versioned request whose parameters sit in three Hashtables (string values, byte
 * arrays and string arrays) and serializes them in write. Callers fill the tables through putValue
 * and putArray and then hand the message on, and write emits the fields in a fixed order. After
 * the name and version, the three counted sections use the same layout that
 * ParsedResponse.readFrom reads back.
 */
package inca.app.parking;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class ParamRequest
 * Request message that carries named string, binary and string array parameters. 
 */

public final class ParamRequest extends Message
{
    private byte version;
    private String name;
    private Hashtable values;
    private Hashtable binaries;
    private Hashtable arrays;

    /**
     * The default request has an empty name and version -1, which writeByte sends as the single
     * byte 0xFF.
     */
    public ParamRequest()
    {
        this("", (byte)-1);
    }

    /**
     * Takes the request's name and version and creates empty tables
     * for each parameter type.
     */
    public ParamRequest(String requestName, byte version)
    {
        name = requestName;
        this.version = version;
        values = new Hashtable();
        binaries = new Hashtable();
        arrays = new Hashtable();
    }

    /**
     * Returns the value previously stored under key, or null. Hashtable rejects a null key or
     * value with NullPointerException.
     */
    public String putValue(String key, String value)
    {
        return (String)values.put(key, value);
    }

    public String[] putArray(String key, String items[])
    {
        return (String[])arrays.put(key, items);
    }

    /**
     * Entries come out in Hashtable enumeration order, not insertion order, and byte and string
     * arrays carry an int length before their data. Example: name "x", version 1 and the single
     * value a=b give 00 01 78, 01, 00 01, 00 01 61, 00 01 62, then 00 00 and 00 00 for the two
     * empty tables.
     */
    public boolean write(DataOutputStream _stream)
        throws IOException
    {
        _stream.writeUTF(name);
        _stream.writeByte(version);
        _stream.writeShort(values.size());
        if(values != null)
        {
            for(Enumeration e = values.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                _stream.writeUTF(key);
                _stream.writeUTF((String)values.get(key));
            }

        }
        _stream.writeShort(binaries.size());
        if(binaries != null)
        {
            for(Enumeration e1 = binaries.keys(); e1.hasMoreElements();)
            {
                String key = (String)e1.nextElement();
                _stream.writeUTF(key);
                byte data[] = (byte[])binaries.get(key);
                _stream.writeInt(data.length);
                _stream.write(data);
            }

        }
        _stream.writeShort(arrays.size());
        if(arrays != null)
        {
            for(Enumeration e2 = arrays.keys(); e2.hasMoreElements();)
            {
                String key = (String)e2.nextElement();
                _stream.writeUTF(key);
                String items[] = (String[])arrays.get(key);
                _stream.writeInt(items.length);
                for(int k = 0; k < items.length; k++)
                    _stream.writeUTF(items[k]);

            }

        }
        return true;
    }

    public byte getType()
    {
        return 29;
    }

    public byte getFlags()
    {
        return 30;
    }
}
