package inca.app.gui.screens.twitter2;

/**
 * TwitterProfilesScreen casts the screen it creates to this type and calls refresh on it.
 */
public interface Refreshable {

    void refresh();
}
