package app.ui.callback;

import app.core.Command2;
import app.screen.Alert;

/**
 * Callback receiving an Alert together with a Command2 on layout.
 */
public interface LayoutCallback
{

    public abstract void onLayout(Alert alert, Command2 command);
}
