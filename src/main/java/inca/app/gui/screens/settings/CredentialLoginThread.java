/*
 * Background thread that copies the two given strings into shared app settings fields, saves them,
 * and then pops the current screen. The pop is wrapped in the owner's game before and after
 * screen-change calls.
 */
package inca.app.gui.screens.settings;

import app.screen.ScreenManager;
import inca.app.settings.AppSettings;

final class CredentialLoginThread extends Thread {
    private final String user;
    private final String password;
    private final UrlSelectionScreen owner;

    CredentialLoginThread(UrlSelectionScreen owner, String user, String password) {
        this.owner = owner;
        this.user = user;
        this.password = password;
    }

    public final void run() {
        // Settings are only stored when both values were given
        if (this.user != null && this.password != null) {
            // Writes happen under syncLock so both fields and the dirty flag change together
            // before saveIfDirty runs.
            synchronized (AppSettings.syncLock) {
                AppSettings.favoriteName = this.user;
                AppSettings.lastPlace = this.password;
                AppSettings.settingsDirty = true;
            }
            AppSettings.saveIfDirty();
        }
        this.owner.game.beforeScreenChange();
        ScreenManager.popScreen(true);
        this.owner.game.afterScreenChange();
    }
}
