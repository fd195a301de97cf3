/*
 * Callbacks for a list of profile names with one status byte each, and for opening a profile by
 * index.
 */
package inca.app.gui.screens.twitter2;

public interface ProfileListener {

    void setProfiles(String[] profiles, byte[] flags);

    void openProfile(int profileIndex);
}
