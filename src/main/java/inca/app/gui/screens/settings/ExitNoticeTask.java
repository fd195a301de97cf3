package inca.app.gui.screens.settings;

import app.map.util.StringPool;
import app.screen.ActionItem;
import app.screen.DialogContainer;
import app.screen.ScreenManager;

/**
 * Run on the UI thread once the map cache was cleared (PreferencesScreen.scheduleRefresh): the
 * waiting notice goes, the settings are shown again from AppSettings, and the storage notice 454
 * tells the user; with canCancel it stays until dismissed (command 1009), otherwise it closes
 * itself.
 */
final class ExitNoticeTask implements Runnable {
    private final PreferencesScreen screen;
    private final boolean canCancel;

    ExitNoticeTask(PreferencesScreen screen, boolean canCancel) {
        this.screen = screen;
        this.canCancel = canCancel;
    }

    public final void run() {
        ScreenManager.hideOverlay();
        screen.refreshSettings();
        if (canCancel) {
            ActionItem dismiss = new ActionItem(StringPool.getString(25), 1009);
            dismiss.setListener(screen);
            new DialogContainer(StringPool.getString(454), null, dismiss).onRefresh();
        } else {
            DialogContainer.createSimple(StringPool.getString(454), false);
        }
    }
}
