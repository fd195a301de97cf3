/*
 * Callbacks a sign-in flow reports to: pass on an authorization URL, show a result message, stop
 * its loading task.
 */
package inca.app.gui.screens.twitter;

public interface TwitterAuthListener {
    void openAuthUrl(String url);

    void authenticate(String token);

    void stopTask();
}
