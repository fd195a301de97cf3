/*
 * Builds and shows a dialog screen and is queued on the UI thread by PinProvider.request. The
 * screen holds a title, an intro text, a text box prefilled with the given message (left empty
 * when it is null), a second text box, and three commands with ids 4, 5 and 6. The boxes, the
 * ValueListener and the screen that was current before the dialog are all handed to a
 * ButtonActionListener, which is set as the screen's model.
 */
package inca.app.clientapi;

import app.core2.ValueListener;
import app.map.util.StringPool;

import app.core.Display2;
import app.core.TextBox;
import app.core.Scheduler;
import app.screen.ActionItem;
import app.screen.MainMenu;
import app.textfield.TextArea;

final class AboutTask implements Runnable {

    private final boolean showAppName;
    private final String message;
    private final ValueListener listener;
    private final PinProvider owner;

    AboutTask(PinProvider owner, boolean showAppName, String message, ValueListener listener) {
        this.owner = owner;
        this.showAppName = showAppName;
        this.message = message;
        this.listener = listener;
    }

    public final void run() {
        // build and show the dialog, remembering the current screen
        Scheduler prevs = Display2.getInstance().getCurrent();
        MainMenu s = new MainMenu(-1);
        s.setTitle(StringPool.getString(203));
        // When showAppName is false, the intro names the app by substituting its
        // "Application-Name" property for <app_name> in string 204. When it is true, the fixed
        // string 205 is used.
        if (!showAppName) {
            String appName = PinProvider.getApp(owner).platform.getAppProperty("Application-Name");
            s.addComponent(new TextArea(StringPool.getStringReplaced(204, "<app_name>", appName)));
        } else {
            s.addComponent(new TextArea(StringPool.getString(205)));
        }
        TextBox tfMessage = new TextBox();
        if (message != null) {
            tfMessage.setText(message);
        }
        TextBox tfUrl = new TextBox();
        tfUrl.setConstraints(65536);
        s.addComponent(tfMessage);
        s.addComponent(tfUrl);
        ActionItem ok = new ActionItem(StringPool.getString(3), 4);
        ActionItem cancel = new ActionItem(StringPool.getString(25), 5);
        ActionItem custom = new ActionItem(StringPool.getString(21), 6);
        s.addCommand(ok);
        s.addCommand(cancel);
        s.addCommand(custom);
        // prevs was read before show(), so it is the screen that was current before this dialog,
        // not the dialog itself.
        s.setModel(new ButtonActionListener(owner, listener, tfMessage, tfUrl, prevs));
        s.show();
    }
}
