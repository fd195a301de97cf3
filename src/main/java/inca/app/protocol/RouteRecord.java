/*
 * Message of type 8, flags 19, built as non-persistent. write sends the following fields in a
 * fixed order: timestamp, eight strings, a constant int, the data entries, the version, note and
 * flags, the route ids, the extra entries, the waypoints, a constant trailer, the start
 * coordinates, guided and extraInfo. Each count field decides how many array entries are written;
 * the arrays themselves are not checked against it.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RouteRecord extends Message {
    public String startName;
    public String startAddress;
    public String endName;
    public String endAddress;
    public String viaName;
    public String viaAddress;
    public String routeName;
    public String routeDescription;
    public byte[] dataTypes;
    public String[] dataNames;
    public int dataCount;
    public byte version;
    public String note;
    public byte flags;
    public int[] routeIds;
    public byte extraCount;
    public byte[] extraTypes;
    public String[] extraNames;
    public byte waypointCount;
    public short[] waypointX;
    public String[] waypointNames;
    public long timestamp;
    public int startX;
    public int startY;
    public boolean guided;
    public String extraInfo;

    public RouteRecord() {
        // Room for 9 data entries and 10 extras. waypointX and waypointNames are not allocated, so
        // they must be set before a non-zero waypointCount is written.
        this.dataTypes        = new byte[9];
        this.dataNames        = new String[9];
        this.dataCount        = 0;
        this.version          = (byte) 1;
        this.note             = "";
        this.extraCount       = (byte) 0;
        this.extraTypes       = new byte[10];
        this.extraNames       = new String[10];
        super.persistent      = false;
        this.routeDescription = "";
        this.startX           = 0;
        this.startY           = 0;
        this.guided           = false;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        out.writeLong(this.timestamp);
        // Apart from viaAddress, which is sent as "" when null, each string must be non-null. The
        // constructor sets only routeDescription and note.
        out.writeUTF(this.startName);
        out.writeUTF(this.startAddress);
        out.writeUTF(this.endName);
        out.writeUTF(this.endAddress);
        out.writeUTF(this.viaName);
        out.writeUTF(this.viaAddress == null ? "" : this.viaAddress);
        out.writeUTF(this.routeName);
        out.writeUTF(this.routeDescription);
        out.writeInt(8388607);
        // dataCount is written as a byte, but the loop uses the full int, so it must stay between
        // 0 and 9 to match the array.
        out.writeByte(this.dataCount);
        for (int i = 0; i < this.dataCount; i++) {
            out.writeByte(this.dataTypes[i]);
            out.writeUTF(this.dataNames[i]);
        }
        out.writeByte(this.version);
        out.writeUTF(this.note);
        out.writeByte(this.flags);
        // A null routeIds is written as count 0, the same bytes as an empty array.
        if (this.routeIds != null) {
            int numIds = this.routeIds.length;
            out.writeInt(numIds);
            for (int j = 0; j < numIds; j++) {
                out.writeInt(this.routeIds[j]);
            }
        } else {
            out.writeInt(0);
        }
        out.writeByte(this.extraCount);
        for (int k = 0; k < this.extraCount; k++) {
            out.writeByte(this.extraTypes[k]);
            out.writeUTF(this.extraNames[k]);
        }
        // Written as a short, and waypointX and waypointNames must hold at least this many
        // entries.
        out.writeShort(this.waypointCount);
        for (int m = 0; m < this.waypointCount; m++) {
            out.writeShort(this.waypointX[m]);
            out.writeUTF(this.waypointNames[m]);
        }
        // A constant trailer of bytes 2, 100 and 4 and the short 150 precedes the start
        // coordinates.
        out.writeByte(2);
        out.writeByte(100);
        out.writeByte(4);
        out.writeShort(150);
        out.writeInt(this.startX);
        out.writeInt(this.startY);
        out.writeBoolean(this.guided);
        // extraInfo is never initialized here and must be set before writing.
        out.writeUTF(this.extraInfo);
        return true;
    }

    public final byte getType() {
        return (byte) 8;
    }

    public final byte getFlags() {
        return 19;
    }
}
