/*
 * A dialog that watches keys passed to scrollBy for the same four-key sequence as
 * PreferencesScreen and, on a full match, opens SettingsScreen 10102 with exit mode true. Its
 * sequence fields are static and separate from PreferencesScreen's. show() also registers the
 * dialog with its root.
 */
package inca.app.gui.screens.settings;

import app.core.Command2;
import app.screen.DialogContainer;
import inca.app.MainApp;

public final class SettingsUnlockAlert extends DialogContainer {

    private MainApp app = null;
    private static int sequenceIndex = -1;
    private static boolean sequenceActive = false;
    // key codes of the digits 8, 6, 8, 5
    private static int[] keySequence = {56, 54, 56, 53};

    public SettingsUnlockAlert(String title, Command2 defaultCommand, Command2 secondaryCommand, MainApp app) {
        super(title, defaultCommand, secondaryCommand);
        this.app = app;
    }

    // typing the whole key sequence opens the settings screen
    public final void scrollBy(int keyCode) {

        if (!sequenceActive) {
            if (keyCode == keySequence[0]) {
                sequenceIndex = 0;
                sequenceActive = true;
            } else {
                super.scrollBy(keyCode);
            }
        } else {
            // Each key after the first advances the index. A match on the last position ends the
            // sequence, and a mismatch resets it and scrolls normally with that key.
            sequenceIndex++;

            if (sequenceIndex == keySequence.length) {
                super.scrollBy(keyCode);
            }

            if (keyCode == keySequence[sequenceIndex]) {
                if (sequenceIndex == keySequence.length - 1) {
                    sequenceActive = false;
                    SettingsScreen settingsScreen =
                            (SettingsScreen) app.createScreen(10102);
                    // Unlike the preferences screen, the settings screen opened from here is in
                    // exit mode.
                    settingsScreen.setExitMode(true);
                }
            } else {
                // no match , We need to reset
                sequenceActive = false;
                sequenceIndex = -1;
                super.scrollBy(keyCode);
            }
        }
    }

    public final void show() {
        super.show();
        // The dialog is registered only after super.show() has run.
        getRoot().registerDialog(this);
    }

}
