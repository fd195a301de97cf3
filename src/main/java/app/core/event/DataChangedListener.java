package app.core.event;

/**
 * Told when the items of a list model change.
 */
public interface DataChangedListener {
    /** Change types passed as the first argument: an item was removed, added or replaced. */
    int REMOVED = 0;
    int ADDED = 1;
    int CHANGED = 2;

    void changeItems(int type, int index);
}
