/*
 * Draws the rows of the owning SearchSelectionPanel's model with one reused component, a CheckBox
 * for multi-select models and an AnimatedItem otherwise. Each getItem call restyles that same
 * component for the requested row, so a returned component reflects only the latest row asked for.
 */
package inca.app.gui.search;

import app.core.CheckBox;
import app.core.Component;
import app.core.ImageComponent;
import app.core.ListBase;
import app.core.list.CellRenderer;
import app.net.HttpLink;
import app.textfield.AnimatedItem;

public final class SearchSelectionListBox implements CellRenderer {
    private SearchSelectionPanel owner;
    private ImageComponent itemRenderer = null;

    public SearchSelectionListBox(SearchSelectionPanel owner) {
        super();
        this.owner = owner;
        // Multi-select models use a checkable CheckBox, others an AnimatedItem; getItem
        // casts on the same flag.
        if (owner.model.multiSelect) {
            itemRenderer = new CheckBox("");
        } else {
            itemRenderer = new AnimatedItem();
        }
        HttpLink.loadSelection("SearchSelectionListBoxItem", this.itemRenderer);
    }

    /**
     * Rows past the model's items give null; otherwise highlight, check state (multi-select only)
     * and the item's toString text are set.
     */
    public final Component getItem(ListBase context, Object item, int index, boolean isSelected) {
        if (owner.model.items.size() > index) {
            this.itemRenderer.setHighlighted(isSelected);
            if (owner.model.multiSelect) {
                boolean b = owner.model.isSelected(index);
                ((CheckBox) this.itemRenderer).setChecked(b);
            }
            this.itemRenderer.setText(owner.model.items.elementAt(index).toString());
            return this.itemRenderer;
        }
        return null;
    }

    public final Component getDefaultItem(ListBase context) {
        return null;
    }
}
