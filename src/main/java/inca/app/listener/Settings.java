/*
 * Exposes a readable and settable index, setters for scale and offset, a Bundle style, a
 * SearchList panel, a count and enabled and visible flags.
 */
package inca.app.listener;

import inca.app.gui.search.SearchList;
import inca.app.model.Bundle;

public interface Settings {
	public int getIndex();
	public void setIndex(int index);
	public void setScale(int value);
	public void setOffset(int value);
	public Bundle getStyle();
	public SearchList getPanel();
	public int getCount2();
	public boolean isEnabled2();
	public boolean isVisible();
}
