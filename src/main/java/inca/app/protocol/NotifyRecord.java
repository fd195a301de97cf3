/*
 * Message of type 24, flags 30, whose body is the route written by its own writeTo, followed by
 * the name.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class NotifyRecord extends Message {
    private byte type;
    public app.place.Place route;
    public String name;

    public NotifyRecord() {
        this.type = (byte) 24;
    }

    public final byte getType() {
        return this.type;
    }

    public final byte getFlags() {
        return 30;
    }

    /**
     * route and name must be set first; writeUTF throws NullPointerException on a null name.
     */
    public final boolean write(DataOutputStream out) throws IOException {
        this.route.writeTo(out);
        out.writeUTF(this.name);
        return true;
    }
}
