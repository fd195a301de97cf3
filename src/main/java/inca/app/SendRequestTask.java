package inca.app;

import app.map.util.StringPool;
import app.screen.ActionItem;
import app.screen.DialogContainer;
import app.screen.ScreenManager;

/**
 * Main application send request task.
 */
final class SendRequestTask implements Runnable {

    SendRequestTask(MainApp app, int dialogTitle) {
        this.owner = app;
        this.screenId = dialogTitle;
    }

    /**
     * Shows a dialog titled by the string id given as dialogTitle, with one action (string 25,
     * action id 1007) that MainApp handles (it closes the dialog and refreshes the language updater).
     */
    public void run() {
        ScreenManager.hideOverlay();
        
        ActionItem send = new ActionItem(StringPool.getString(25), 1007);
        
        send.setListener(owner);
        DialogContainer dlg = new DialogContainer(StringPool.getString(screenId), null, send);
        dlg.onRefresh();
    }
    
    private final int screenId;
    private final MainApp owner;
}
