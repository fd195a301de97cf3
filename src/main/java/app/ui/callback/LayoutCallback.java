package app.ui.callback;

import app.core.Command2;
import app.screen.DialogContainer;

/**
 * Callback receiving an Alert together with a Command2 on layout.
 */
public interface LayoutCallback
{

    public abstract void onLayout(DialogContainer alert, Command2 command);
}
