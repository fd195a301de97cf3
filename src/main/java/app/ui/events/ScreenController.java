/*
 * Screen contract: reports visibility and activity, takes an ActionListener, and can be disposed.
 */
package app.ui.events;

public interface ScreenController {    

    public boolean isVisible();

    public boolean isActive();

    public void setListener(ActionListener listener);

    public void dispose();
}
