package app.core;

import app.core.list.RouteList;

/**
 * The list as settings screens use it: a ListBase of choices, one of them selected.
 */
public class ListBox extends ListBase {
    public ListBox() {
    }

    public ListBox(RouteList model) {
        super(model);
    }

    /**
     * Selects the item at index; with notify false the selection listener does not hear of it.
     */
    public void setItemSelected(int index, boolean notify) {
        if (notify) {
            setSelectedIndex(index);
        } else {
            RouteList model = getModel();
            model.removeSelectionListener(this);
            model.setSelectedIndex(index);
            model.addSelectionListener(this);
            scrollToSelected();
            repaint();
        }
    }

    protected String componentName() {
        return "ListBox";
    }
}
