/*
 * Message of type 28, flags 30, whose body is only the wrapped place, written by its own writeTo.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RouteWrapper extends Message {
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

    public final boolean write(DataOutputStream out) throws IOException {
        // payload must be non-null, because it is dereferenced with no check.
        this.payload.writeTo(out);
        return true;
    }
}
