/*
 * Message of type 10, flags 30. It writes a place's latitude and longitude and the zoom level
 * captured when the record was built.
 */
package inca.app.protocol;

import app.core2.Message;
import inca.app.listener.ItemListener;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RoutePositionRecord extends Message {
    public app.place.Place route;
    private int routeHash;
    public ItemListener positionSource;

    /**
     * The zoom level is read once, here, so route must be non-null at construction and later zoom
     * changes are not sent.
     */
    public RoutePositionRecord(app.place.Place route, ItemListener positionSource) {
        this.routeHash = -1;
        this.route          = route;
        this.routeHash      = route.getZoomLevel();
        this.positionSource = positionSource;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        // If route is set to null later through the public field, both coordinates are sent as
        // Integer.MIN_VALUE and the stored zoom is still written.
        if (this.route == null) {
            out.writeInt(Integer.MIN_VALUE);
            out.writeInt(Integer.MIN_VALUE);
        } else {
            out.writeInt(this.route.latitude);
            out.writeInt(this.route.longitude);
        }
        out.writeInt(this.routeHash);
        return true;
    }

    public final byte getType() {
        return (byte) 10;
    }

    public final byte getFlags() {
        return 30;
    }
}
