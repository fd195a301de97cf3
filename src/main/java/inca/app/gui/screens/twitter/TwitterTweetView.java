package inca.app.gui.screens.twitter;

import inca.app.parking.ParsedResponse;

/**
 * The screen a TwitterRequests handler reports to: it opens compose or sign-in for the current
 * mode (post or reply), shows the nearby tweets and restores its list.
 */
public interface TwitterTweetView {
    void openSignIn(int type);

    void openCompose(int type);

    int getMode();

    void refresh();

    void onResponse(ParsedResponse response);

    boolean isEnabled();

    void clear();
}
