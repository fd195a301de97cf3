/*
 * Screen listing tweets around an address. The constructor builds a header, an address and range
 * row, and a SelectableList drawn by TweetListPanel. Callers then pass coordinates to fetchTweets,
 * set the address, start the screen, and call onComplete to turn a response into SessionInfo items
 * before buildItemList shows them. When the response holds no tweets, the list is replaced by a
 * prompt whose selectable item leads, by Twitter service state, to a login request, the compose
 * screen or the sign-in screen. Key handling passes up, down and fire to the list only when the
 * screen itself needs no scrollbar.
 */
package inca.app.gui.screens.twitter;

import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.WrapperPanel;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.core.list.CellRenderer;
import app.core.list.RouteList;
import app.map.util.StringPool;
import app.data.TwitterUtil;
import app.network.RequestDispatcher;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.SelectableList;
import app.textfield.TextArea;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.handlers.ServiceHandler;
import inca.app.handlers.TwitterLoginHandler;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;
import inca.session.SessionInfo;

import app.net.HttpLink;

import java.util.Vector;

public final class TwitterScreen
    extends BaseScreen
    implements TweetScreenCallbacks {

    /**
     * Vector of SessionInfo items; onComplete refills it, the list model is built from it, and
     * getTweets hands out the same object.
     */
    private Vector tweets;
    
    private ComponentContainer contentPanel2;

    private TwitterLoginHandler tweetLoader;

    private SelectableList tweetList;
    
    private TextArea noTweetsLabel;
    
    private TextArea beTheFirstLabel;

    private TextArea addressLabel;

    private TextArea rangeLabel;

    /**
     * Selectable prompt item shown under the no-tweets labels; its events reach onAction with a
     * WrapperPanel source.
     */
    private WrapperPanel profilesListItem;

    /**
     * The prompt container while it replaces the list, otherwise null, so buildItemList knows to
     * swap the list back.
     */
    private ComponentContainer promptPanel;

    /**
     * Creates the Tweet List Screen.
     * @param game MainApp.
     */
    public TwitterScreen(MainApp game) {
        super(game, 165);
        ComponentContainer body = getBodyPanel();
        setScrollable(true);
        // tweet screen
        HttpLink.loadSelection("TwitterScreen", body);
        ImageComponent title = new AnimatedItem(
            StringPool.getString(734));
        HttpLink.loadSelection("TwitterTitleTextLabel", title);
        title.setAlignment(4);
        ComponentContainer header = new ComponentContainer(new GridLayout(2));
        HttpLink.loadSelection("TwitterTitleContainer", header);
        header.addComponent(title);
        setHeader(header);
        // address fields
        ComponentContainer panel2 = new ComponentContainer(new
            GridLayout(2));
        HttpLink.loadSelection("TwitterAddressContainer", panel2);
        addressLabel = new TextArea("");
        HttpLink.loadSelection("TwitterAddressTextLabel", addressLabel);
        addressLabel.setRows(1);
        addressLabel.setWrap(false);
        rangeLabel = new TextArea(StringPool.getString(749));
        HttpLink.loadSelection("TwitterAddressRangeLabel", rangeLabel);
        rangeLabel.setRows(1);
        rangeLabel.setWrap(false);
        panel2.addComponent(addressLabel);
        panel2.addComponent(rangeLabel);
        // list
        tweets = new Vector();
        tweetList = new SelectableList();
        tweetList.setScrollable(true);
        // One renderer acts as both the data source and the cell renderer.
        TweetListPanel customRenderer = new TweetListPanel(tweetList);
        tweetList.setDataSource( (CellRenderer) customRenderer);
        tweetList.setRenderer( (CellRenderer) customRenderer);
        tweetList.setSpacing(0);
        // List events come to this screen's onAction.
        tweetList.setListener( (CommandListener2) this);
        // Scrolling ends up off; the key handlers scroll the list themselves.
        tweetList.setScrollable(false);
        HttpLink.loadSelection("TwitterTweetList", tweetList);
        contentPanel2 = new ComponentContainer(new FlowLayout());
        contentPanel2.setEnabled(false);
        contentPanel2.setScrollVisible(false);
        HttpLink.loadSelection("TwitterScreen", contentPanel2);
        contentPanel2.
            addConstrained("Center", tweetList);
        contentPanel2.
            addConstrained("North", panel2);
        setBody(contentPanel2);
        // Its command comes back to onAction, where an unconsumed event that carries a command
        // pops this screen.
        addItem(new ActionItem(StringPool.getString(703),
                               1004));
        noTweetsLabel = new TextArea(StringPool.getString(727));
        noTweetsLabel.setWrap(false);
        noTweetsLabel.setAlignment(6);
        HttpLink.loadSelection("TwitterNoTweetsFound", noTweetsLabel);
        noTweetsLabel.setWrap(false);
        noTweetsLabel.setAutoMargin(false);
        beTheFirstLabel = new TextArea(StringPool.getString(751));
        beTheFirstLabel.setWrap(false);
        beTheFirstLabel.setAlignment(6);
        HttpLink.loadSelection("TwitterBeTheFirst", beTheFirstLabel);
        beTheFirstLabel.setWrap(false);
        beTheFirstLabel.setAutoMargin(false);
        // Loader bound to this screen; its token and secret are passed to the compose and sign-in
        // screens.
        tweetLoader = new TwitterLoginHandler(this);
        profilesListItem = new WrapperPanel();
        profilesListItem.setAutoStep(true);
        profilesListItem.setListener(this);
        HttpLink.loadSelection("TwitterProfilesListItem", profilesListItem);
        profilesListItem.setSelectable(true);
        profilesListItem.setAlignment(4);
        profilesListItem.setText(StringPool.getString(752));
    }

    /**
    * Loads the tweets corresponding to the specified search address.
    * @param lat String.
    * @param lon String.
    */
    public final void fetchTweets(String lat, String lon) {
        // Only stores the values in the loader; no request is sent here.
        tweetLoader.setCredentials(lat, lon);
    }

    /**
     * Sets the current address.
     * @param s String.
     */
    public final void setAddress(String s) {
        addressLabel.setText(s);
    }

    /**
     * Respond when the screen is first initialized or returns to
     */
    public final void onResume() {
        super.onResume();
        // Returning to the screen always reselects the first tweet.
        tweetList.setSelectedIndex(0);
    }

    /**
     * Fills the tweets from the parsed response.
     * @param pr ParsedResponse.
     */
    public final void onComplete(ParsedResponse pr) {
        // Old tweets are dropped first, so each response replaces the list rather than adding to
        // it.
        tweets.removeAllElements();
        String[] tweetList = pr.getArray("tweet_list");
        SessionInfo sLoginItem = null;
        String fromUser = "";
        String textTweet = "";
        String createdAt = "";
        String avatarProxyURL = "";
        // tweet_list is flat, with four strings per tweet: sender, text, creation time and avatar
        // proxy URL. The three i++ inside plus the loop's own make a step of four, so 8 entries
        // give tweets at 0 and 4. A length that is not a multiple of four reads past the end and
        // throws ArrayIndexOutOfBoundsException; for example, length 5 reads index 5 on the second
        // pass.
        for (int i = 0; i < tweetList.length; i++) {
            fromUser = tweetList[i];
            i++;
            textTweet = tweetList[i];
            i++;
            createdAt = tweetList[i];
            i++;
            avatarProxyURL = tweetList[i];
            // The raw creation time is replaced by its relative form before the item is built.
            createdAt = TwitterUtil.formatRelativeTime(createdAt);
            sLoginItem = new SessionInfo(textTweet, fromUser, createdAt, null, avatarProxyURL);
            tweets.addElement(sLoginItem);
        }
    }

    /**
     * Generates the List Model from the Vector of Tweets that were received.
     */
    public final void buildItemList() {
        // With no tweets, the list is swapped for the prompt panel, and the method returns before
        // loadUserImage(). The avatars are therefore loaded only when there is at least one tweet.
        if (tweets != null) {
            if (tweets.size() == 0) {
                // The list is taken out of the centre and a new prompt panel with the two labels
                // and the profiles item is put in its place; focus moves to the profiles item so
                // it can be picked at once.
                contentPanel2.removeComponent(tweetList);
                ComponentContainer panel1 = new ComponentContainer(new GridLayout(2));
                panel1.addComponent(noTweetsLabel);
                panel1.addComponent(beTheFirstLabel);
                panel1.addComponent(profilesListItem);
                contentPanel2.addConstrained("Center", panel1);
                promptPanel = panel1;
                panel1.setVisible(true);
                panel1.setScrollVisible(true);
                addressLabel.setAutoMargin(false);
                rangeLabel.setAutoMargin(false);
                setFocused(profilesListItem);
                return;
            } else {
                removeComponent(noTweetsLabel);
                // A non-empty response after an empty one removes the prompt and puts the list
                // back in the centre.
                if (promptPanel != null) {
                    contentPanel2.removeComponent(promptPanel);
                    promptPanel = null;
                    contentPanel2.addConstrained("Center", tweetList);
                }
            }
            int numTweets = tweets.size();
            for (int i = 0; i < numTweets; i++) {
                tweetList.addItem(tweets.elementAt(i));
            }
            // The model is built from the same tweets vector, and avatars are requested only after
            // it is set.
            tweetList.setModel(new RouteList(tweets));
            tweetLoader.loadUserImage();
        }
     }

    /**
     * Handles the events of the Twitter Screen.
     * @param ae ActionEvent.
     */
    public final void onAction(ActionEvent ae) {
        super.onAction(ae);
        if (ae.isConsumed()) {
            return;
        }
        Object obj = ae.getSource();
        // Events from the prompt item are routed by Twitter service state, with 1 counted as 0
        // when AppSettings.routeOptions is null. State 0 submits a request of type 9 handled by
        // tweetLoader, 1 opens compose for a post, 2 opens sign-in in mode 1, and other states do
        // nothing.
        if (obj instanceof WrapperPanel) {
            int signedOnTwitter = ServiceHandler.getServiceState("twitter");
            signedOnTwitter =
                signedOnTwitter == 1 &&
                AppSettings.routeOptions == null? 
                0:
                signedOnTwitter;
            switch (signedOnTwitter) {
                case 0:
                    TwitterLoginHandler loader = tweetLoader;
                    ParamRequest parsedInput = new ParamRequest("twitter", 
                        (byte) 1);
                    parsedInput.putValue("request_type", 
                        Integer.toString(9));
                    RequestDispatcher.getInstance().
                        submit(parsedInput, loader);
                    break;
                case 1:
                    TweetComposeScreen screenTweetCompose =
                        (TweetComposeScreen)game.createScreen(164);
                    screenTweetCompose.setMode(1);
                    screenTweetCompose.sendMessage(tweetLoader.getToken(),
                                                   tweetLoader.getSecret());
                    screenTweetCompose.setAddressText(addressLabel.getText());
                    screenTweetCompose.onStart();
                    break;
                case 2:
                    TwitterSignInScreen screenSignIn =
                        (TwitterSignInScreen)game.createScreen(166);
                    screenSignIn.setTweetContent(tweetLoader.getToken(),
                                               tweetLoader.getSecret());
                    screenSignIn.setMode(1);
                    screenSignIn.setTweetAddress(addressLabel.getText());
                    screenSignIn.onStart();
            }
        }
        // Any event that reaches this point carrying a command pops this screen; other events are
        // consumed here.
        Command2 cmd = ae.getCommand();
        if (cmd != null) {
            ScreenManager.popScreen(true);
            return;
        }
        ae.consume();
    }

    /**
     * Returns the Vector of Tweets stored internally.
     * @return The tweet vector.
     */
    public final Vector getTweets() {
        // Returns the field itself, so callers see and change the same vector.
        return tweets;
    }

    /**
     * Returns the reference to the screen manager.
     * @return The Screen Manager.
     */
    public final MainApp getScreenManager() {
        return game;
    }

    /**
     * Scrolls to the top of the Twitter Screen.
     */
    public final void scrollToTop() {
        // Scrolling to the top is done by selecting the first row.
        tweetList.setSelectedIndex(0);
    }

    /**
     * Opens the next Twitter tweet screen for posting.
     */
    public final void postTweet() {
        // Same steps as state 1 in onAction: compose in mode 1 with the loader's token and secret
        // and the shown address.
        TweetComposeScreen screenTweetCompose =
            (TweetComposeScreen)game.createScreen(164);
        screenTweetCompose.setMode(1);
        screenTweetCompose.sendMessage(tweetLoader.getToken(),
                                       tweetLoader.getSecret());
        screenTweetCompose.setAddressText(addressLabel.getText());
        screenTweetCompose.onStart();
    }

    /**
     * Opens the next Twitter tweet screen for replying.
     */
    public final void replyTweet() {
        // Opens the sign-in screen in mode 1, the same as state 2 in onAction.
        TwitterSignInScreen screenSignIn =
            (TwitterSignInScreen)game.createScreen(166);
        screenSignIn.setTweetContent(tweetLoader.getToken(),
                                   tweetLoader.getSecret());
        screenSignIn.setMode(1);
        screenSignIn.setTweetAddress(addressLabel.getText());
        screenSignIn.onStart();
    }

    /**
     * Respond to the key release.
     * @param key int.
     * @return boolean.
     */
    public final boolean handleKeyReleased(int key) {
        // When the screen needs its own scrollbar, the key is left to the screen. Otherwise up,
        // down and fire go to the list if it has free height, using scrollBy on release; returning
        // true marks the key as handled.
        if (needsScrollbar()) {
            return false;
        }
        if (tweetList.getFreeHeight() > 0) {
            if (key == AppScreen.keyUp || key == AppScreen.keyDown|| key == AppScreen.keyFire) {
                tweetList.setActive(true);
                tweetList.scrollBy(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Respond to the key pressed.
     * @param key int.
     * @return boolean.
     */
    public final boolean handleKeyPressed(int key) {
        // Mirrors handleKeyReleased but calls scrollTo on key press.
        if (needsScrollbar()) {
            return false;
        }
        if (tweetList.getFreeHeight() > 0) {
            if (key == AppScreen.keyUp || key == AppScreen.keyDown|| key == AppScreen.keyFire) {
                tweetList.setActive(true);
                tweetList.scrollTo(key);
                return true;
            }
        }
        return false;
    }
}
