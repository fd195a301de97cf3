/*
 * Message of type 23 that carries one of two layouts, chosen by mode. Mode 1 carries keyed integer
 * values plus label, two names and a note; any other mode carries 13 counters. write and readFrom
 * mirror each other: an entry count, then for each entry an int key and the value as a UTF string,
 * with integers sent as decimal text. setValue maps keys 100–104 and 108–130 onto the values
 * slots.
 */
package inca.app.protocol;

import app.core2.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConfigRecord extends Message {

    public int mode;
    public int[] counters;
    /**
     * Only slots 0–4 and 8–30 are written or read; keys 105–107 map to the three strings instead.
     */
    public int[] values;
    public String label;
    private String nameA;
    private String nameB;
    public String note = "";

    public ConfigRecord() {
        this.counters = new int[13];
        this.values   = new int[32];
        this.mode = 0;
        for (int i = 0; i < 13; i++) {
            this.counters[i] = 0;
        }
        for (int j = 0; j < 5; j++) {
            this.values[j] = 0;
        }
        this.label = "";
        this.nameA = "";
        this.nameB = "";
        for (int k = 8; k < 31; k++) {
            this.values[k] = 0;
        }
        // Default value for key 102, stored in values[2].
        this.setValue(102, 1);
    }

    public final byte getType() {
        return (byte) 23;
    }

    public final byte getFlags() {
        return 0;
    }

    public final boolean write(DataOutputStream out) throws IOException {
        out.writeInt(this.mode);
        if (this.mode == 1) {
            // 32 entries: 5 values, 3 strings, 23 values for slots 8–30, and the note.
            out.writeInt(32);
            for (int j = 0; j < 5; j++) {
                out.writeInt(j + 100);
                String tmp = new String();
                tmp = Integer.toString(this.values[j]);
                out.writeUTF(tmp);
            }
            out.writeInt(105);
            out.writeUTF(this.label);
            out.writeInt(106);
            out.writeUTF(this.nameA);
            out.writeInt(107);
            out.writeUTF(this.nameB);
            for (int k = 8; k < 31; k++) {
                out.writeInt(k + 100);
                String s2 = new String();
                s2 = Integer.toString(this.values[k]);
                out.writeUTF(s2);
            }
            // The note goes under key 1001, not in the 100-based range.
            out.writeInt(1001);
            out.writeUTF(this.note);
        } else {
            // Counters go under keys 1 to 13.
            out.writeInt(13);
            for (int i = 0; i < 13; i++) {
                out.writeInt(i + 1);
                out.writeUTF(Integer.toString(this.counters[i]));
            }
        }
        return true;
    }

    /**
     * Fields are filled by position and the keys are read and discarded. When the count is not the
     * expected 32 or 13, the method returns with mode already replaced and the other fields
     * unchanged. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.mode = in.readInt();
        if (this.mode == 1) {
            int n = in.readInt();
            if (n != 32) {
                return;
            }
            for (int j = 0; j < 5; j++) {
                in.readInt();
                String s = in.readUTF();
                this.values[j] = Integer.parseInt(s);
            }
            in.readInt();
            this.label = in.readUTF();
            in.readInt();
            this.nameA = in.readUTF();
            in.readInt();
            this.nameB = in.readUTF();
            for (int k = 8; k < 31; k++) {
                in.readInt();
                String s2 = in.readUTF();
                this.values[k] = Integer.parseInt(s2);
            }
            in.readInt();
            this.note = in.readUTF();
        } else {
            int n2 = in.readInt();
            if (n2 != 13) {
                return;
            }
            for (int i = 0; i < 13; i++) {
                in.readInt();
                String s3 = in.readUTF();
                this.counters[i] = Integer.parseInt(s3);
            }
        }
    }

    /**
     * Keys outside 100–104 and 108–130 are ignored. For example, key 102 sets values[2], while key
     * 106 gives idx 6 and is ignored.
     */
    public final void setValue(int key, int val) {
        int idx = key - 100;
        if ((idx < 0 || idx >= 5) && (idx < 8 || idx >= 31)) {
            return;
        }
        this.values[idx] = val;
    }
}
