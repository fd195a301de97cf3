package app.core;

import app.core.list.RouteList;

/**
 * The list as menus use it (CurtainMenu): a ListBase whose selection can stay at one row while
 * the items move past it.
 */
public class ListView extends ListBase {
    private int fixedSelection = -1;

    public ListView() {
    }

    public ListView(RouteList model) {
        super(model);
    }

    /** Keeps the selection on the given row of the view; -1 (the default) lets it move. */
    public void setFixedSelection(int row) {
        fixedSelection = row;
    }

    public int getFixedSelection() {
        return fixedSelection;
    }

    /** With a fixed selection row the items scroll so that the selected one stands on that row. */
    protected void scrollToSelected() {
        int index = getSelectedIndex();
        if (fixedSelection < 0 || index < 0 || index >= getItemCount()) {
            super.scrollToSelected();
            return;
        }
        scroll = itemTop(index) - itemTop(Math.min(fixedSelection, index));
    }

    protected String componentName() {
        return "ListView";
    }
}
