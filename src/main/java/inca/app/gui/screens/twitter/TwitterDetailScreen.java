/*
 * Runs Twitter actions launched from a place on a details screen. handle splits the action string
 * and stores the place's coordinates and address. Based on the Twitter service state, it then asks
 * the loader for the user, opens the compose screen or opens the sign-in screen. For more tweets,
 * it saves the details screen's items, shows a cancel item and a loading tooltip, and keeps the
 * outgoing request in pendingRequest so the cancel command can stop it and restore the saved items
 * through refresh. A request's reply arrives in onResponse, which opens a TwitterScreen filled
 * from that reply.
 */
package inca.app.gui.screens.twitter;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.map.util.StringPool;
import app.place.Place;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.ScreenTooltip;
import inca.app.parking.ParamRequest;

import inca.app.MainApp;
import inca.app.gui.screens.details.DetailsScreen;
import inca.app.handlers.TwitterRequests;
import inca.app.listener.RequestHandler;
import inca.app.settings.AppSettings;
import inca.app.handlers.ServiceHandler;
import inca.app.parking.ParsedResponse;

import java.util.Hashtable;

public class TwitterDetailScreen
    implements CommandListener2, RequestHandler, TwitterTweetView {
	
	private MainApp app;

    private DetailsScreen listScreen;

    private int tweetId;

    private int tweetIndex;

    private String address;

    private String fromUser;

    /**
     * Created anew on each handle call, with this object as its handler.
     */
    private TwitterRequests loader;

    /**
     * The request in flight, kept so the cancel command can stop it; loadTweets resets it to null,
     * so it must be assigned after loadTweets runs.
     */
    private ParamRequest pendingRequest;

    private int mode;

    /**
     * Set once the moretweets path has saved the items and shown the loading state, so clear()
     * does not do that a second time.
     */
    private boolean moreRequested = false;

    /**
     * Items and item count saved by loadTweets and put back by refresh.
     */
    private Object[] savedItems;

    private int previousCount;

    private boolean refreshed;

    /**
     * Handles a Twitter action ("post", "reply" or "moretweets") for a place.
     * @param lineId String.
     * @param point Place.
     * @param list AppScreen.
     */
    public final void handle(String lineId, Place point, AppScreen list) {
        // lineId must hold a semicolon: the part before it is the post type and the part after it
        // is the action, so "l;post" gives type "l" and action "post". With no semicolon,
        // substring(0, -1) throws.
        String typePost = lineId.substring(0, lineId.indexOf(";"));
        String action = lineId.substring(lineId.indexOf(";") + 1,
                                         lineId.length());
        listScreen = (DetailsScreen) list;
        app = listScreen.game;
        tweetId = point.latitude;
        tweetIndex = point.longitude;
        loader = new TwitterRequests(this);
        loader.setCoordinates(String.valueOf(tweetId),
                                          String.valueOf(tweetIndex));
        Hashtable attrs = point.attributes;
        // Type "l" takes the address from attribute FD; other types try DZL, then actual_address.
        // A null or empty result is replaced by pooled string 600.
        if (typePost.equals("l")) {
            address = (String) attrs.get("FD");
        }
        else {
            address = (String) attrs.get("DZL");
            if (address == null) {
                address = (String) attrs.get("actual_address");
            }
        }
        if (address == null) {
            address = StringPool.getString(600);
        }
        else {
            if (address.equals("")) {
                address = StringPool.getString(600);
            }
        }
        if (action.equals("post")) {
            int signedOnTwitter = ServiceHandler.getServiceState("twitter");
            mode = 1;
            // A state of 1 counts as 0 when AppSettings.routeOptions is null, so the user is
            // requested instead of opening compose; states other than 0, 1 and 2 do nothing.
            signedOnTwitter =
                signedOnTwitter == 1 &&
                AppSettings.routeOptions == null?
                0:
                signedOnTwitter;
            switch (signedOnTwitter) {
                case 0:
                    loader.requestUser(false);
                    break;
                case 1:
                    openCompose(1);
                    break;
                case 2:
                    openSignIn(1);
            }
        }
        else if (action.equals("reply")) {
            fromUser = (String) attrs.get("from_user");
            int signedOnTwitter = ServiceHandler.getServiceState("twitter");
            mode = 2;
            signedOnTwitter =
                signedOnTwitter == 1 &&
                AppSettings.routeOptions == null?
                0:
                signedOnTwitter;
            switch (signedOnTwitter) {
                case 0:
                    loader.requestUser(false);
                    break;
                case 1:
                    openCompose(2);
                    break;
                case 2:
                    openSignIn(2);
            }
        }
        else if (action.equals("moretweets")) {
            // Unlike post and reply, the state is used here as read, with no routeOptions check;
            // states 1 and 2 go straight to the nearby request through clear().
            int signedOnTwitter = ServiceHandler.getServiceState("twitter");
            switch (signedOnTwitter) {
                case 0:
                    loadTweets();
                    // Set after loadTweets() so that a later clear() sends the nearby request
                    // without saving and clearing the list a second time. Both come before the
                    // request: its reply (on the network thread) may come at once.
                    moreRequested = true;
                    pendingRequest = loader.requestUser(true);
                    break;
                case 1:
                case 2:
                    clear();
            }
        }
    }

    /**
     * Opens the TwitterSignInScreen.
     * @param type int.
     */
    public final void openSignIn(int type) {
        TwitterSignInScreen screenSignIn = (TwitterSignInScreen) app.
            createScreen(166);
        screenSignIn.setTweetContent(String.valueOf(
            tweetId),
            String.valueOf(tweetIndex));
        // Mode 2 is the default and is replaced by type unless type is -1.
        screenSignIn.setMode(2);
        screenSignIn.setTweetAddress(address);
        // fromUser is set only on reply, so after a post it is null or left over from an earlier
        // reply on this object.
        screenSignIn.setReplyUser(fromUser);
        if (type != -1) {
            screenSignIn.setMode(type);
        }
        screenSignIn.onStart();
    }

    /**
     * Opens the TweetComposeScreen.
     * @param type int.
     */
    public final void openCompose(int type) {
        // Type 1 opens compose for a post with the address, and type 2 opens it for a reply to
        // fromUser; any other type opens nothing.
        if (type == 1) {
            TweetComposeScreen screenTweetCompose = (TweetComposeScreen)
                app.
                createScreen(164);
            screenTweetCompose.setMode(1);
            screenTweetCompose.sendMessage(String.valueOf(tweetId),
                                           String.valueOf(tweetIndex));
            screenTweetCompose.setAddressText(address);
            screenTweetCompose.onStart();
        }
        else if (type == 2) {
            TweetComposeScreen screenTweetCompose = (TweetComposeScreen)
                app.
                createScreen(164);
            screenTweetCompose.setMode(2);
            screenTweetCompose.sendMessage(String.valueOf(tweetId),
                                           String.valueOf(tweetIndex));
            screenTweetCompose.setReplyUser(fromUser);
            screenTweetCompose.onStart();
        }
    }

    /**
     * Respond to the parsed response.
     * @param pr ParsedResponse.
     */
    public final void onResponse(ParsedResponse pr) {
        TwitterScreen screenTweetList = (TwitterScreen)
            app.
            createScreen(165);
        screenTweetList.fetchTweets(String.valueOf(tweetId),
                                   String.valueOf(tweetIndex));
        screenTweetList.setAddress(address);
        screenTweetList.onStart();
        // onComplete must come before buildItemList, which builds the list from the tweets that
        // onComplete stores.
        screenTweetList.onComplete(pr);
        screenTweetList.buildItemList();
    }

    /**
     * Requests the nearby tweets and shows the loading state if it is not shown yet.
     */
    public final void clear() {
        // On the moretweets path the loading state is already shown, so only the nearby request is
        // sent.
        if (!moreRequested) {
            loadTweets();
        }
        pendingRequest = loader.requestNearby();
    }

    /**
    * Get the mode for Twitter tweets such as POST or REPLY.
    * @return int.
    */
    public final int getMode() {
        return mode;
    }

    /**
     * Restores the saved items of the list screen.
     */
    public final void refresh() {
        // Relies on loadTweets having saved the items first; before that, savedItems is null.
        listScreen.hideTooltip();
        listScreen.clearAllItems();
        listScreen.setItems(savedItems, previousCount);
        listScreen.refresh();
    }

    /**
     * Return the state of the refreshed variable.
     * @return boolean.
     */
    public final boolean isEnabled() {
        // True only after the cancel command has restored the list; loadTweets sets it back to
        // false.
        return refreshed;
    }

    /**
     * Saves the list screen items and shows the loading state with a cancel command.
     */
    private void loadTweets() {
        refreshed = false;
        // Taken before the items are cleared, so refresh can pass back the count the screen had.
        previousCount = listScreen.optionsMenu.getItems().size();
        savedItems = listScreen.saveItems();
        listScreen.clearAllItems();
        // Command 1007 on this item comes back to onAction, which cancels the request and restores
        // the list.
        ActionItem cancelItem = new ActionItem(
            StringPool.getString(25),
            1007);
        cancelItem.setListener(this);
        listScreen.addItem(cancelItem);
        ScreenTooltip tooltip = new ScreenTooltip(listScreen,
            StringPool.getString(449), null, true,
                                                  2,
                                                  0);
        listScreen.setTooltip(tooltip);
        pendingRequest = null;
    }

    /**
     * The event sent from an event submitter.
     * @param command ActionEvent.
     */
    public final void onAction(ActionEvent command) {
        // Events that are already handled are left alone; only command 1007 is handled here, and
        // other ids stay unconsumed.
        if (command.isConsumed()) {
            return;
        }
        Command2 cmd = command.getCommand();
        switch (cmd.getId()) {
            case 1007:
                if (pendingRequest != null) {
                    // Cancels the request in flight, if any, and drops the reference so a second
                    // cancel does not repeat it.
                    MainApp.getPlatform().cancel(pendingRequest, false);
                    pendingRequest = null;
                }
                refreshed = true;
                refresh();
                command.consume();
                break;
        }
    }
}
