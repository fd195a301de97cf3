package inca.protocol;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Status report sent for a place.
 */
public final class StatusPacket extends Message {
    
    public StatusPacket() {
        super();
    }
    
    public byte getType() {
        return typeId;
    }
    
    /**
     * Command id 30; the type id is 27.
     */
    public byte getFlags() {
        return 30;
    }
    
    /**
     * Writes status, message (empty if null), code, level, timestamp, score, total, kind and
     * enabled, in this order, which the receiver must read back the same way. Always returns true.
     */
    public boolean write(DataOutputStream out) throws IOException {
        out.writeByte(status);
        
        if (message != null) {
            out.writeUTF(message);
        } else {
            out.writeUTF("");
        }
        
        out.writeInt(code);
        out.writeInt(level);
        out.writeLong(timestamp);
        out.writeInt(score);
        out.writeInt(total);
        out.writeByte(kind);
        out.writeBoolean(enabled);
        return true;
    }
    
    /** Status code */
    public byte status;
    
    /** Company id of the reported place */
    public int code;
    
    /** Id of the reported place */
    public int level;
    
    /** Time the report was created, in milliseconds since the epoch. */
    public long timestamp;
    
    public int score;
    
    public int total;
    
    public String message;
    
    public boolean enabled;
    
    private byte typeId = 27;
    
    public byte kind = 0;
}
