package engine.base.net;

/**
 * Where the start-up session exchange (inca.app.handlers.SessionController) goes once the
 * server's login reply is handled: the home screen, or an error shown to the user.
 * SessionController is its own listener until attach() hands it another.
 */
public interface NavigationListener {

    void openHome();

    void showError(byte code, String text);
}
