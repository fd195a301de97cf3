/*
 * Message of type 16, flags 31. It writes four count bytes, then longCount longs, routeCount
 * routes and altCount alternate routes, each place through its own writeTo. The constructor calls
 * resetArrays, which leaves one-slot arrays and zero counts.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RouteSummaryRecord extends Message {
    public byte typeFlag;
    public byte longCount;
    public long[] longValues;
    public long[] longValues2;
    public app.place.Place[] altRoutes;
    public app.place.Place[] routes;
    public byte routeCount;
    public byte altCount;
    public int index;

    public RouteSummaryRecord() {
        this.resetArrays();
    }

    public final byte getType() {
        return (byte) 16;
    }

    public final byte getFlags() {
        return 31;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        out.writeByte(this.typeFlag);
        out.writeByte(this.longCount);
        out.writeByte(this.routeCount);
        out.writeByte(this.altCount);
        // Counts are written before the data, so each array must hold at least its count.
        for (int i = 0; i < this.longCount; i++) {
            out.writeLong(this.longValues[i]);
        }
        for (int j = 0; j < this.routeCount; j++) {
            this.routes[j].writeTo(out);
        }
        for (int k = 0; k < this.altCount; k++) {
            this.altRoutes[k].writeTo(out);
        }
        return true;
    }

    /**
     * Each array gets one slot; for example, routeCount 2 with the default routes array makes
     * write throw ArrayIndexOutOfBoundsException. Callers must replace the arrays before raising a
     * count above 1.
     */
    public final void resetArrays() {
        this.longValues  = new long[1];
        this.altRoutes   = new app.place.Place[1];
        this.routes      = new app.place.Place[1];
        this.longValues2 = new long[1];
        this.longCount  = 0;
        this.altCount   = 0;
        this.routeCount = 0;
    }
}
