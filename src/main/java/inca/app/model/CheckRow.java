/*
 * A RowBase row tagged with id 1, the code RowList.createRow maps back to this class.
 */
package inca.app.model;

import java.io.DataInputStream;
import java.io.IOException;

public final class CheckRow extends RowBase
{

    public CheckRow(DataInputStream s) throws IOException
    {
        super(1, s);
    }
}
