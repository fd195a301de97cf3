package app.core.list;

import java.util.Vector;

import app.core.event.DataChangedListener;
import app.core.event.SelectionListener;

/**
 * List model: the items a list shows and the selected index. Data listeners hear of each item
 * added, removed or replaced; selection listeners hear of each change of the selected index.
 * Some users keep it as a plain collection of their own (add, get, removeAt, clear) and lock on it.
 */
public class RouteList {
    private final Vector items;
    private int selectedIndex;
    private final Vector dataListeners = new Vector();
    private final Vector selectionListeners = new Vector();

    public RouteList() {
        this.items = new Vector();
    }

    public RouteList(Object[] data) {
        this.items = new Vector(data.length);
        for (int i = 0; i < data.length; i++) {
            this.items.addElement(data[i]);
        }
    }

    /** Wraps the vector: the list shows its elements and changes them. */
    public RouteList(Vector data) {
        this.items = data;
    }

    // ---- items ----

    public int size() {
        return items.size();
    }

    /** Same as size. */
    public int getSize() {
        return size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    /** Same as get; null outside the list. */
    public Object getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    /** Same as getItem. */
    public Object getItemAt(int index) {
        return getItem(index);
    }

    public void add(Object item) {
        items.addElement(item);
        fireData(DataChangedListener.ADDED, items.size() - 1);
    }

    /** Inserts the item at the index; the selection stays on the item it was on. */
    public void addItemAt(Object item, int index) {
        items.insertElementAt(item, index);
        if (index <= selectedIndex && items.size() > 1) {
            selectedIndex++;
        }
        fireData(DataChangedListener.ADDED, index);
    }

    public void setItem(int index, Object item) {
        items.setElementAt(item, index);
        fireData(DataChangedListener.CHANGED, index);
    }

    /** Same as setItem. */
    public void setItemAt(int index, Object item) {
        setItem(index, item);
    }

    /** Removes the item at the index; a selection past the end moves to the last item. */
    public void removeAt(int index) {
        items.removeElementAt(index);
        if (selectedIndex >= items.size() && selectedIndex > 0) {
            setSelectedIndex(items.size() - 1);
        }
        fireData(DataChangedListener.REMOVED, index);
    }

    /** Same as removeAt. */
    public void remove(int index) {
        removeAt(index);
    }

    /** Same as removeAt. */
    public void removeItem(int index) {
        removeAt(index);
    }

    /** Removes every item (listeners hear of each, last first) and selects index 0. */
    public void clear() {
        for (int i = items.size() - 1; i >= 0; i--) {
            removeAt(i);
        }
        selectedIndex = 0;
    }

    // ---- selection ----

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Same as getSelectedIndex. */
    public int getIndex() {
        return selectedIndex;
    }

    public Object getSelectedItem() {
        return getItem(selectedIndex);
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        if (old != index) {
            for (int i = 0; i < selectionListeners.size(); i++) {
                ((SelectionListener) selectionListeners.elementAt(i)).onSelectionChange(old, index);
            }
        }
    }

    /** Same as setSelectedIndex. */
    public void setIndex(int index) {
        setSelectedIndex(index);
    }

    /** Same as setSelectedIndex. */
    public void selectIndex(int index) {
        setSelectedIndex(index);
    }

    // ---- listeners ----

    public void addListener(DataChangedListener l) {
        if (!dataListeners.contains(l)) {
            dataListeners.addElement(l);
        }
    }

    public void removeListener(DataChangedListener l) {
        dataListeners.removeElement(l);
    }

    /** Same as addListener. */
    public void addDataChangedListener(DataChangedListener l) {
        addListener(l);
    }

    /** Same as removeListener. */
    public void removeDataChangedListener(DataChangedListener l) {
        removeListener(l);
    }

    /** Same as addListener. */
    public void addObserver(DataChangedListener l) {
        addListener(l);
    }

    /** Same as removeListener. */
    public void removeObserver(DataChangedListener l) {
        removeListener(l);
    }

    public void addSelectionListener(SelectionListener l) {
        if (!selectionListeners.contains(l)) {
            selectionListeners.addElement(l);
        }
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionListeners.removeElement(l);
    }

    private void fireData(int type, int index) {
        for (int i = 0; i < dataListeners.size(); i++) {
            ((DataChangedListener) dataListeners.elementAt(i)).changeItems(type, index);
        }
    }
}
