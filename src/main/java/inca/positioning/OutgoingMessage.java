package inca.positioning;

import app.core2.Message;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class OutgoingMessage extends Message {

    public Waypoint fileEntry;

    public byte errorCode = 0, code = -1;
    public int priority, transferId;

    /**
     * Returns the type of this message.
     *
     * @return the message type code.
     */
    public final byte getType() {
        return 4;
    }

    /**
     * Returns the flags of this message.
     *
     * @return the message flags.
     */
    public final byte getFlags() {
        return 32;
    }

    /**
     * Writes the contents of this message to the specified output stream.
     * Only the header is written when {@code errorCode} is not zero.
     *
     * @param stream destination stream.
     * @return always {@code true}.
     */
    public final boolean write(DataOutputStream stream) throws IOException {
        stream.writeUTF(fileEntry.label);
        stream.writeByte(fileEntry.priority);
        stream.writeByte(errorCode);
        stream.writeByte(code);
        if (errorCode != 0) {
            return true;
        }

        // write request parameters
        fileEntry.origin.writeTo(stream);
        fileEntry.destination.writeTo(stream);
        stream.writeInt(fileEntry.heading);
        stream.writeByte(fileEntry.options.type);
        stream.writeInt(fileEntry.options.timeout);
        stream.writeInt(fileEntry.options.distance);
        stream.writeInt(fileEntry.options.maxCount);

        // write route constraints
        Vector vip = fileEntry.options.restrictions;
        short quantity = (vip != null ? (short) vip.size() : 0);
        stream.writeShort(quantity);
        for (short i = 0; i < quantity; i++) {
            StatusFlags range = (StatusFlags) vip.elementAt(i);
            stream.writeByte(range.mode);
            stream.writeShort(range.sequence);
            stream.writeBoolean(range.enabled);
        }
        byte flags = 0;
        if (fileEntry.options.primaryFlag) {
            flags = 1;
        }
        if (fileEntry.options.secondaryFlag) {
            flags |= 2;
        }
        stream.writeByte(flags);
        int prefs = 0;
        if (fileEntry.options.preferred) {
            prefs = (fileEntry.enabled ? 4 : 2);
        }
        stream.writeByte(prefs);

        // write additional message parameters
        stream.writeByte(transferId);
        stream.writeByte(priority);
        stream.writeByte(fileEntry.options.extraFlag ? 1 : 0);
        if (fileEntry.options.versionTwo) {
            stream.writeByte(2);
        } else {
            stream.writeByte(1);
        }

        stream.writeByte(fileEntry.kind);
        stream.writeByte(fileEntry.status);
        return true;
    }
}
