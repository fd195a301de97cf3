package app.core.event;

/**
 * Told when the selected index of a list model changes.
 */
public interface SelectionListener {
    void onSelectionChange(int oldIndex, int newIndex);
}
