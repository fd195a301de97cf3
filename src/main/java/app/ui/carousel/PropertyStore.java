/*
 * String map over a Hashtable whose put, remove and get each lock the map itself, so subclass code
 * that synchronizes on map shares that lock; Hashtable rejects null keys and values.
 */
package app.ui.carousel;

import java.util.Hashtable;

public class PropertyStore
{
    protected Hashtable map;

    public PropertyStore()
    {
        map = new Hashtable();
    }

    public void put(String key, String value)
    {
        synchronized (map)
        {
            map.put(key, value);
        }
    }

    public void remove(String key)
    {
        synchronized (map)
        {
            map.remove(key);
        }
    }

    public final String get(String key)
    {
        synchronized (map)
        {
            return (String)map.get(key);
        }
    }
}
