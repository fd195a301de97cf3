package inca.app.gui.screens.settings;

import app.core.Command2;
import app.core.event.ActionEvent;
import inca.app.settings.AppSettings;

/**
 * The privacy confirmation's "on" answer: it turns the setting on and shows the answer on the
 * preferences' privacy button. The dialog that holds it closes as usual.
 */
final class EnableConfirmButton extends Command2 {

    private final PreferencesScreen screen;

    EnableConfirmButton(PreferencesScreen screen, String label) {
        super(label);
        this.screen = screen;
    }

    public final void onAction(ActionEvent event) {
        synchronized (AppSettings.syncLock) {
            AppSettings.showCameras = true;
            AppSettings.settingsDirty = true;
        }
        PreferencesScreen.getConfirmButton(screen).setDisplayText(getLabel());
    }
}
