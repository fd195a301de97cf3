package inca.app.gui.screens.twitter;

import inca.app.parking.ParsedResponse;

/**
 * A tweet editor that has a character limit and a count.
 */
public interface TwitterTweetView {
    void setCharLimit(int limit);

    void setCharCount(int count);

    int getCharCount();

    void refresh();

    void setLayout(ParsedResponse response);

    boolean isEnabled();

    void clear();
}
