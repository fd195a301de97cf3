/*
 * Command whose action turns screen input back on, then pops the top screen from the stack with
 * animation.
 */
package app.screen;

import app.core.Command2;
import app.core.event.ActionEvent;

final class ScreenBackAction extends Command2
{
    ScreenBackAction(String name)
    {
        super(name);
    }

    public final void onAction(ActionEvent e)
    {
        AppScreen.setInputEnabled(true);
        ScreenManager.popScreen(true);
    }
}
