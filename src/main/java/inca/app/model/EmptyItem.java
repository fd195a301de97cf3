/*
 * Reads the ObjectItem layout; that constructor fixes the type to WITH_OBJECT, so writing emits
 * type 0.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class EmptyItem extends ObjectItem
{
    public EmptyItem(DataInputStream in) throws IOException
    {
        super(in);
    }

}
