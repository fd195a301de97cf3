package inca.app.protocol;

import app.net.Packet;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Packet type 28 with flags 30. The body is whatever payload writes, so payload must be non-null.
 */
public final class RouteWrapper extends Packet {
    public app.place.Place payload;

    public RouteWrapper(app.place.Place route) {
        this.payload = route;
    }

    public final byte getType() {
        return (byte) 28;
    }

    public final byte getFlags() {
        return 30;
    }

    public final boolean writeTo(DataOutputStream out) throws IOException {
        this.payload.writeTo(out);
        return true;
    }
}
