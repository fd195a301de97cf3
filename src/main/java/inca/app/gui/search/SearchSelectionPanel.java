/*
 * Shows a CheckList's items in a list for choosing a search option, with a hidden title built from
 * the model's url. Keys act on the model before they are forwarded to the list. On a multi-select
 * model, fire toggles the entry under the cursor. Otherwise fire makes that entry the only
 * selection and sends the select command to the controller's listener. applySelection commits the
 * list's current index as the only selected entry.
 */
package inca.app.gui.search;

import inca.app.model.CheckList;
import app.net.HttpLink;
import app.screen.AppScreen;
import app.screen.Provider;
import app.textfield.AnimatedItem;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ListBase;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;

public final class SearchSelectionPanel extends ComponentContainer {
	private ListBase list = null;
	CheckList model = null;
	private Provider controller = null;
	
	
	protected final String getTypeName() {
		return "SearchSelectionComponent";
	}
	
	public SearchSelectionPanel(CheckList model, Provider controller) {
		super();
		this.controller = controller;
		this.model = model;
		setLayout(new FlowLayout());
		
		AnimatedItem title = new AnimatedItem(this.model.url);
		HttpLink.loadSelection("SearchSelectionTitle", title);
		title.setVisible(false);
		title.setAlignment(4);
		list = new ListBase();
		ComponentContainer combo = new ComponentContainer(new FlowLayout());
		combo.addConstrained("Center", list);
		HttpLink.loadSelection("TMComboBoxList", list);
		ComponentContainer north = new ComponentContainer(new FlowLayout());
		north.addConstrained("North", combo);
		addConstrained("North", title);
		addConstrained("Center", north);
		setScrollable(false);
		list.setRenderer(new SearchSelectionListBox(this));
		// Items are added in model order, and the first is preselected when the model has any.
		for (int i=0; i<this.model.items.size(); i++) {
			list.addItem(this.model.items.elementAt(i));
		}
		if (this.model.items.size()>0) {
			list.setSelectedIndex(0);
		}
	}
	
	public final void applySelection() {
		int index = list.getSelectedIndex();
		// Clears every entry, then marks only the list's current index as selected.
		model.setAllSelected(false);
		model.setSelected(index, true);
	}
	
	public final void handleKey(int code) {
		int index = list.getSelectedIndex();
		// key action 8 is fire
		if (index >= 0 && Display2.getInstance().getKeyAction(code) == 8) {
			// A multi-select list's fire toggles the cursor entry and relays out. Otherwise it makes
			// a single selection and sends the select command.
			if (model.multiSelect) {
				boolean isSelected = model.isSelected(index);
				model.setSelected(index, !isSelected);
				requestLayout();
			} else {
				model.setAllSelected(false);
				model.setSelected(index, true);
				controller.getListener().onAction(new ActionEvent(AppScreen.selectCommand));
			}
		}
		// The key reaches the list in every case, after any change to the model.
		list.handleKey(code);
	}
	
	public final void handleScroll(int code) {
		// Scroll codes go straight to the list without touching the model.
		list.scrollBy(code);
	}
}
