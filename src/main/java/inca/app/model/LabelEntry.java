/*
 * One check-list entry read as name, key and checked flag; the key is also resolved through the
 * resource levels into a label, which toString returns and CheckList.write does not emit.
 */
package inca.app.model;

import inca.app.resource.ResourceManager;
import java.io.DataInputStream;
import java.io.IOException;

final class LabelEntry
{
    public final String name;
    public final String key;
    public boolean checked;
    private String label;

    public LabelEntry(DataInputStream s) throws IOException
    {
        name = s.readUTF();
        key = s.readUTF();
        label = ResourceManager.getInstance().getLevels().resolve(key);
        checked = s.readBoolean();
    }

    public final String toString()
    {
        return label;
    }
}
