package inca.app.gui.screens.twitter2;

/**
 * TwitterProfilesScreen casts the screen it creates to this type and calls refreshStatus on it.
 */
public interface Refreshable {

    void refreshStatus();
}
