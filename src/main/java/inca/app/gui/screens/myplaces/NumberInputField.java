/*
 * Text field that calls MyPlacesScreen.filterChanged for its owner before each suggestion update.
 */
package inca.app.gui.screens.myplaces;

import app.textfield.AutoCompleteTextField;

final class NumberInputField extends AutoCompleteTextField {

	private final MyPlacesScreen owner;

	NumberInputField(MyPlacesScreen place) {
		this.owner = place;
	} 

	public final void updateSuggestions() {
		MyPlacesScreen.filterChanged(owner);
		super.updateSuggestions();
	}
}
