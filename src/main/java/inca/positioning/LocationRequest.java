/*
 * Outgoing message of type 14 that serializes a label, two shorts, two bytes and three ints to a
 * DataOutputStream.
 */
package inca.positioning;

import app.core2.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class LocationRequest extends Message {
   public byte signal;
   public String label;
   public short mcc;
   public short mnc;
   public int count;
   public int startTime;
   public int endTime;
   public byte priority;
   public boolean enabled = false;
   private byte flags = 32;

   /**
    * Wire order differs from declaration order: label, mcc, mnc, signal, priority, startTime,
    * endTime, count. The method always returns true.
    */
   public final boolean write(DataOutputStream output) throws IOException {
      output.writeUTF(this.label);
      output.writeShort(this.mcc);
      output.writeShort(this.mnc);
      output.writeByte(this.signal);
      output.writeByte(this.priority);
      output.writeInt(this.startTime);
      output.writeInt(this.endTime);
      output.writeInt(this.count);
      return true;
   }

   public final byte getType() {
      return 14;
   }

   public final byte getFlags() {
      return 32;
   }
}
