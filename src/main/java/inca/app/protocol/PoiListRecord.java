/*
 * Message of type 11, flags 3, listing resource groups. It writes a version byte, four strings, a
 * constant int, a short item count and each item's name and description. Because the version is
 * set to 2, each item is followed by a zero short.
 */
package inca.app.protocol;

import app.core2.Message;
import inca.app.resource.ResourceGroup;

import java.io.DataOutputStream;
import java.io.IOException;

public final class PoiListRecord extends Message {
    private byte version;
    public String name;
    public String address;
    public String phone;
    public String url;
    private ResourceGroup[] items;

    /**
     * The record stores what each group's copy() returns rather than the caller's array, and is
     * marked not ready.
     */
    public PoiListRecord(ResourceGroup[] routes) {
        this.version = (byte) 2;
        super.ready = false;
        this.items = new ResourceGroup[routes.length];
        for (int i = 0; i < routes.length; i++) {
            this.items[i] = (ResourceGroup) routes[i].copy();
        }
    }

    public final boolean write(DataOutputStream out) throws IOException {
        // name, address, phone and url must be non-null before writing, because writeUTF rejects
        // null.
        out.writeByte(this.version);
        out.writeUTF(this.name);
        out.writeUTF(this.address);
        out.writeUTF(this.phone);
        out.writeUTF(this.url);
        out.writeInt(8388607);
        // A short count, so the item count must fit in 16 bits.
        out.writeShort(this.items.length);
        for (int i = 0; i < this.items.length; i++) {
            out.writeUTF(this.items[i].getName());
            out.writeUTF(this.items[i].getDescription());
            if (this.version == 2) {
                out.writeShort(0);
            }
        }
        return true;
    }

    public final byte getType() {
        return 11;
    }

    public final byte getFlags() {
        return 3;
    }
}
