/*
 * Looks up word lists by id in the dictionary archive and caches each result, so a later call with
 * the same id returns the cached array without reading again. A list is stored at /dicts/<id>.bin
 * as an int count followed by that many UTF strings.
 */
package inca.app.resource;

import app.core2.RecordStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DictionaryLoader extends ArchiveLoader 
{
    private Hashtable cache;
    
    public DictionaryLoader(final RecordStoreManager callback) 
    {
        super(callback, "dictionary");
        cache = new Hashtable();
    }

    public final String[] getWords(final String id) 
    {
        String[] words = (String[])cache.get(id);
        InputStream is = null;

        if (words == null) 
        {
            is = openStream("/dicts/" + id + ".bin");
            if (is != null) 
            {
                try 
                {
                    words = readWords(is);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // A missing stream or a failed read both fall back to EMPTY, and caching it means that
            // id is not read again.
            if (words == null)
            {
                words = EMPTY;
            }
            cache.put(id, words);
        }

        return words;
    }

    private static String[] readWords(final InputStream is) throws IOException 
    {
        final DataInputStream dis = new DataInputStream(is);
        // A negative count makes the array allocation throw, which getWords catches and turns into
        // EMPTY.
        final int n = dis.readInt();
        final String[] words = new String[n];

        for (int i = 0; i < n; i++) 
        {
            words[i] = dis.readUTF();
        }

        return words;
    }

    /**
     * Returned for every id without words; all such ids share this one array.
     */
    public static String[] EMPTY = new String[0];
}
