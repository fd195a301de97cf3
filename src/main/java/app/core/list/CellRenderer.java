package app.core.list;

import app.core.Component;
import app.core.ListBase;

/**
 * Makes the component that paints one item of a list (ListRenderer, ItemSource: one thing). The
 * list sets its bounds and paints it, so one component may be reused for every item.
 */
public interface CellRenderer {
    /** The component showing value, the item at index; selected when it is the focused selection. */
    Component getItem(ListBase list, Object value, int index, boolean selected);

    /** The component shown when the list is empty, or null for none. */
    Component getDefaultItem(ListBase list);
}
