/*
 * Settings screen whose curtain menu has two rows: one opens an update page or the app's update
 * prompt, the other remaps the navigation type and starts navigating. A third command, in the
 * screen's item list, scrolls with the fire key. Each resume shows the curtain and a tooltip.
 */
package inca.app.gui.screens.cells;

import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.curtain.CurtainMenu;
import app.core.Command2;
import app.core.event.ActionEvent;

public final class SettingsScreen extends BaseMapScreen {

    public SettingsScreen(MainApp app) {
        super(app, 143, (byte) 0);

        this.panel.setDirection((byte) 1, false);
        // Panel mode 1 here, where the list screens use mode 3.
        this.panel.mode = (byte) 1;

        setCommand(AppScreen.backCommand);
        addItem(new Command2(StringPool.getString(8), 1003));

        overlay = new CurtainMenu(this);
        overlay.addItem(new Command2(StringPool.getString(84), 1001));
        overlay.addItem(new Command2(StringPool.getString(83), 1002));
        getScrollable(true).setContent(overlay);
        setListEnabled(false);

        setBackgroundColor(0xB2000000);

        // Map style -1, where the list screens use 14.
        mapStyle = -1;
    }

    public final void onResume() {
        super.onResume();
        getScrollable(true).show();

        showTooltip(StringPool.getString(192), false, 0, 1);
    }

    public final void onAction(ActionEvent event) {
        // Unlike the list screens, the base screen does not see these events first; unhandled ids
        // return unconsumed.
        switch (event.getCommand().getId()) {
            case 1003: {
                scrollTo(AppScreen.keyFire);
                break;
            }

            case 1001: {
                // The link comes from server parameter 29 when present; without it the app's own
                // update prompt is shown.
                if (ServerParams.hasParam((short) 29)) {
                    String updateUrl = ServerParams.getParam((short) 29);
                    app.platform.openUrl(updateUrl, StringPool.getString(362));
                } else {
                    app.showUpdatePrompt();
                }

                break;
            }

            case 1002: {
                // Types 10, 12, 13 and 16 become 14; 11 and 17 become 15; any other value is kept
                // as it is.
                switch (app.navigationType) {
                    case 10:
                    case 12:
                    case 13:
                    case 16:
                        app.navigationType = 14;

                        break;
                    case 11:
                    case 17:
                        app.navigationType = 15;

                        break;
                }

                // A non-null result is a message shown in a simple dialog; null means navigation
                // started without one.
                String configError = app.startNavigating();
                if (configError != null) {
                    DialogContainer.createSimple(configError, false);
                }

                break;
            }

            default: {
                //No action.
                return;
            }
        }

        event.consume();
    }
}
