package inca.app.gui.screens.twitter;

import inca.app.MainApp;

import java.util.Vector;

/**
 * Operations the tweet list screen exposes: scrolling, the tweet vector, the app and opening the
 * post or reply screens. TwitterScreen implements it.
 */
public interface TweetScreenCallbacks {

    /**
     * Tells the Tweet Screen to scroll the Tweet List to the top.
     */
    public void scrollToTop();

    /**
     * Gets the list of tweets displayed on the tweet screen.
     * @return The vector consisting of a list of tweets.
     */
    public Vector getTweets();

    /**
     * Get the Screen Manager.
     * @return The App Screen Manager.
     */
    public MainApp getScreenManager();

    /**
     * Opens the next Twitter tweet screen for posting.
     */
    public void postTweet();

    /**
     * Opens the next Twitter tweet screen for replying.
     */
    public void replyTweet();
}
