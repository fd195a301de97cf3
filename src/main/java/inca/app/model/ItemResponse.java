/*
 * Response code 4 carrying one item from Item.read, which is null when the item's type byte is
 * unknown.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemResponse extends Response
{
    public final Item item;

    public ItemResponse(DataInputStream s) throws IOException
    {
        super((byte)4);
        this.item = Item.read(s);
    }
}
