package app.ui.net;

/**
 * The platform's side that the screens start and stop: MainMenu.onStartGame calls init() when a
 * game takes over the display, onEndGame calls release() when it gives the display back.
 * app.core2.Config (the platform MainApp is given, kept in Globals.instance) extends it.
 */
public interface Config {
    void init();

    void release();
}
