/*
 * Message of type 15, flags 30. It writes laneCount, then a type byte and id int for each lane,
 * then five constant bytes and the lane note. Only laneCount, laneTypes, laneIds and laneNote
 * reach the output.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class GuidanceRecord extends Message {
    public app.place.Place[] alternateRoutes;
    public app.place.Place[] primaryRoutes;
    public String laneNote;
    public RouteSummaryRecord gpsRoute;
    public long[] laneEnds;
    public long[] laneStarts;
    public byte laneCount;
    public byte[] laneTypes;
    public int[] laneIds;
    public int[] laneFlags;
    public int[] laneSides;

    public GuidanceRecord() {
        // The lane arrays hold two entries, so write throws ArrayIndexOutOfBoundsException if
        // laneCount is above 2 while these arrays remain.
        this.laneTypes       = new byte[2];
        this.laneIds         = new int[2];
        this.laneFlags       = new int[2];
        this.laneSides       = new int[2];
        this.laneStarts      = null;
        this.laneEnds        = null;
        this.primaryRoutes   = null;
        this.alternateRoutes = null;
        this.laneCount      = 0;
        this.gpsRoute       = null;
    }

    public final byte getType() {
        return (byte) 15;
    }

    public final byte getFlags() {
        return 30;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        out.writeByte(this.laneCount);
        for (int i = 0; i < this.laneCount; i++) {
            out.writeByte(this.laneTypes[i]);
            out.writeInt(this.laneIds[i]);
        }
        // The constant bytes 2, 1, 10, 15, 10 follow the lanes in every record.
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(10);
        out.writeByte(15);
        out.writeByte(10);
        // A null note is sent as an empty string.
        out.writeUTF(this.laneNote == null ? "" : this.laneNote);
        return true;
    }
}
