/*
 * Message of type 22 whose whole body is the single byte value, which stays -1 until a caller sets
 * it.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagRecord extends Message {
    private byte type;
    public byte value;

    public FlagRecord() {
        this.type  = (byte) 22;
        this.value = (byte) -1;
    }

    public final byte getType() {
        return this.type;
    }

    public final byte getFlags() {
        return 0;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        out.writeByte(this.value);
        return true;
    }
}
