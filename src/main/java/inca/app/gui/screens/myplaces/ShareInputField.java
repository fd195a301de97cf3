/*
 * Phone-number field of a ShareScreen that runs the normal action handling first and then lets the
 * screen open its number editor through wrapComponent.
 */
package inca.app.gui.screens.myplaces;

import app.screen.AppScreen;
import app.textfield.AutoCompleteTextField;

final class ShareInputField extends AutoCompleteTextField {

	private final ShareScreen screen;

	ShareInputField(ShareScreen shareScreen) {
		this.screen = shareScreen;
	}

	public final void handleAction(int keyFlags) {
		super.handleAction(keyFlags);
		// screen.phoneField is this same field, because ShareScreen creates it with itself as the
		// owner.
		String txt = screen.phoneField.getText();

		// fire on an empty field opens the phone number editor
		if (AppScreen.keyFire == keyFlags) {
			if (txt.length() == 0) {
				ShareScreen.wrapComponent(screen);
			}
		}
	}
}
