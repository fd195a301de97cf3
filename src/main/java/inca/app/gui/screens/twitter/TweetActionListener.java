package inca.app.gui.screens.twitter;

/**
 * Callbacks for cancelling, or for moving on to posting or replying.
 */
public interface TweetActionListener {

    public void onCancel();

    /**
     * Opens the next Twitter tweet screen for posting.
     */
    public void postTweet();

    /**
     * Opens the next Twitter tweet screen for replying.
     */
    public void replyTweet();
}
