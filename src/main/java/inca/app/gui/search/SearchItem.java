package inca.app.gui.search;

import inca.app.model.MenuEntry;
import app.core.Command2;

/**
 * Command that carries a menu entry.
 */
public final class SearchItem extends Command2 {

	/**
	 * Menu entry this command acts on; null until assigned.
	 */
	public MenuEntry item = null;

	
	public SearchItem(String action, int code) {
		super(action, code);
	}

}
