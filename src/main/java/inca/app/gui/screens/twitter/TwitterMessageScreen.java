/*
 * Dialog showing one message, given either as text or as a type code that getMessage turns into a
 * pooled string; any action not already consumed hides it.
 */
package inca.app.gui.screens.twitter;

import app.core.event.ActionEvent;
import app.map.util.StringPool;
import app.screen.DialogContainer;

public final class TwitterMessageScreen
    extends DialogContainer {
    private boolean ownHandling = true;

    /**
     * Creates the twitter message screen.
     * @param message String.
     * @param hasSoftKeys boolean.
     * @param isTitle boolean.
     */
    public TwitterMessageScreen(String message, boolean hasSoftKeys,
                                boolean isTitle) {
        super(message, false);
    }

    /**
     * Creates the twitter message screen.
     * @param message int.
     * @param hasSoftKeys boolean.
     * @param isTitle boolean.
     */
    public TwitterMessageScreen(int message, boolean hasSoftKeys,
                                boolean isTitle) {
        super(getMessage(message), false);
    }

    /**
     * Maps a type code to a pooled string. Several codes share one string (16 and 17, 18 and 20,
     * 24 and 25), and any unlisted code, such as 19, gives an empty message.
     */
    private static String getMessage(int type) {
        String message = "";
        switch (type) {
            case 16:
                message = StringPool.getString(300);
                break;
            case 17:
                message = StringPool.getString(300);
                break;
            case 18:
                message = StringPool.getString(709);
                break;
            case 20:
                message = StringPool.getString(709);
                break;
            case 21:
                message = StringPool.getString(738);
                break;
            case 22:
                message = StringPool.getString(324);
                break;
            case 23:
                message = StringPool.getString(735);
                break;
            case 24:
                message = StringPool.getString(729);
                break;
            case 25:
                message = StringPool.getString(729);
                break;
            case 26:
                message = StringPool.getString(755);
                break;
            case 27:
                message = StringPool.getString(756);
                break;
            case 28:
                message = StringPool.getString(757);
                break;

        }
        return message;
    }

    /**
     * Respond to the key release.
     * @param ae ActionEvent.
     */
    public final void onAction(ActionEvent ae) {
        // With ownHandling true, as its initializer sets it, the superclass handler is skipped and
        // an unconsumed event only hides the dialog.
        if (!ownHandling) {
            super.onAction(ae);
            return;
        }
        if (ae.isConsumed()) {
            return;
        }
        // Any unconsumed action closes the dialog, whatever command it carries.
        hide();
    }
}
