/*
 * Fixed-capacity list of RouteItem entries tagged with a kind byte. add appends until the array is
 * full.
 */
package inca.app.protocol;

public final class RecordArray {
    private byte kind;
    private byte count;
    private RouteItem[] entries;

    private RecordArray(byte size) {
        this.entries = new RouteItem[size];
    }

    /**
     * The capacity comes from the last argument, items2.
     */
    public RecordArray(byte size, byte kind, String regex, String pattern, byte items2) {
        this(items2);
        this.kind = kind;
        this.count = 0;
    }

    /**
     * Returns false once count reaches the capacity; for example, with capacity 3 the fourth add
     * returns false.
     */
    public final boolean add(RouteItem item) {
        if (this.count >= this.entries.length) {
            return false;
        }
        this.entries[this.count] = item;
        this.count = (byte) (this.count + 1);
        return true;
    }

    /**
     * Returns the backing array itself, so slots past the added count are null.
     */
    public final RouteItem[] getEntries() {
        return this.entries;
    }

    public final byte getKind() {
        return this.kind;
    }
}
