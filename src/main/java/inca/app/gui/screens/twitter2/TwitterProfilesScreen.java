/*
 * Screen listing the user's social-network profiles, each as a label and a selectable link whose
 * text depends on the profile's status byte. When hasNoZeroBytes accepts the cached bytes, the
 * constructor fills the list straight away from AppSettings.recentSearches and cachedBlob.
 * Otherwise it sends a socialnet request with a ServiceHandler built on this screen. setProfiles
 * keeps three vectors in step, and onAction and setProfileText find a profile by its index in
 * them. Only the "twitter" link acts on click, creating screen 166 and either starting it or
 * refreshing its status.
 */
package inca.app.gui.screens.twitter2;

import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.GridLayout;
import app.textfield.AnimatedItem;

import app.map.util.StringPool;
import app.network.RequestDispatcher;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.twitter.TwitterMessageScreen;
import inca.app.handlers.ServiceHandler;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import app.net.HttpLink;

import java.util.Vector;

public final class TwitterProfilesScreen extends BaseScreen implements CommandListener2, ProfileListener {

    /**
     * Filled together in setProfiles, so one index names the same profile in all three vectors.
     */
    private Vector profileItems; // WrapperPanel
    private Vector profileLabels; // AnimatedItem
    private Vector profileNames; // String
    private ServiceHandler loader;

    public TwitterProfilesScreen(final MainApp app) {
        super(app, 167);

        final ComponentContainer body = getBodyPanel();
        setLayout(new GridLayout(2));
        HttpLink.loadSelection("TwitterScreen", body);

        final AnimatedItem title = new AnimatedItem(StringPool.getString(720));
        HttpLink.loadSelection("TwitterTitleTextLabel", title);
        title.setAlignment(4);

        final ComponentContainer headerPanel = new ComponentContainer(new GridLayout(2));
        HttpLink.loadSelection("TwitterTitleContainer", headerPanel);
        headerPanel.addComponent(title);
        setHeader(headerPanel);

        addItem(new ActionItem(StringPool.getString(703), 1003));
        profileItems = new Vector();
        profileLabels = new Vector();
        profileNames = new Vector();

        loader = new ServiceHandler(this);

        if (ServiceHandler.hasNoZeroBytes(AppSettings.cachedBlob)) {
            setProfiles(AppSettings.recentSearches, AppSettings.cachedBlob);
        } else {
            final ParamRequest request;
            (request = new ParamRequest("socialnet", (byte) 1)).putValue("request_type", Integer.toString(1));
            // The same names array serves as the profile names when the cached path is taken.
            request.putArray("socialnets", AppSettings.recentSearches);
            RequestDispatcher.getInstance().submit(request, loader);
        }
    }

    public void setProfiles(String[] profiles, byte[] profileStatus) {
        // profileStatus must have at least as many entries as profiles, or indexing it throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, last = profiles.length; i < last; i++) {
            final String profileName = profiles[i];

            String praefix = "";
            // Only "twitter" gets a prefix label; every other profile gets an empty one.
            if (profileName.equals("twitter")) {
                praefix = twitterLabel(profileStatus[i] == 1);
            }

            final AnimatedItem profile = new AnimatedItem(praefix);
            HttpLink.loadSelection("MyProfilesLabel", profile);
            profile.setAlignment(1);

            final WrapperPanel editLink;
            (editLink = new WrapperPanel()).setAutoStep(true);
            editLink.setListener(this);

            // Status 0 or 2 shows string 722. The click handler compares against the same string
            // to choose onStart() over refreshStatus().
            if (profileStatus[i] == 2 || profileStatus[i] == 0) {
                editLink.setText(StringPool.getString(722));
            } else {
                editLink.setText(StringPool.getString(723));
            }

            HttpLink.loadSelection("TwitterProfilesListItem", editLink);
            editLink.setSelectable(true);
            editLink.setAlignment(4);
            insertAtFront(profile);
            insertAtFront(editLink);

            profileItems.addElement(editLink);
            profileLabels.addElement(profile);
            profileNames.addElement(profiles[i]);
        }

        // Storing the blob lets the next screen skip the request when hasNoZeroBytes accepts it.
        // The map's Twitter entry (1017) shows this screen; the reply fills it and focuses the
        // first link, as showing it would.
        AppSettings.cachedBlob = profileStatus;
        // An empty profiles array leaves the vectors empty, and firstElement then throws
        // NoSuchElementException.
        setFocused((Component) profileItems.firstElement());
    }

    public void onAction(ActionEvent action) {
        super.onAction(action);

        if (action.isConsumed()) {
            return;
        }

        final Object source;
        if ((source = action.getSource()) instanceof WrapperPanel) {
            final WrapperPanel update;
            final String profileName;
            // A source not found in profileItems gives index -1, and elementAt(-1) throws; links
            // of non-twitter profiles return here without consuming the event.
            if (!(profileName = (String) profileNames.elementAt(profileItems.indexOf(update =
                    (WrapperPanel) source))).equals("twitter")) {
                return;
            }

            final AppScreen twitterScreen = game.createScreen(166);
            // Text 722 is set for statuses 0 and 2 or by setProfileText; any other text casts the
            // screen to Refreshable.
            if (update.getText().equals(StringPool.getString(722))) {
                twitterScreen.onStart();
            } else {
                ((Refreshable) twitterScreen).refreshStatus();
            }
        }

        final Command2 command;
        // Reached after the twitter handling too: an event carrying a command pops this screen,
        // and any other event is consumed.
        if ((command = action.getCommand()) != null) {
            ScreenManager.popScreen(true);
            return;
        }
        action.consume();
    }

    /**
     * A name not in profileNames changes nothing; otherwise the link text becomes status and, for
     * twitter, the label is rebuilt from whether status equals string 723.
     */
    public void setProfileText(final String profileName, final String status) {
        int profileIndex;
        if ((profileIndex = profileNames.indexOf(profileName)) != -1) {
            ((WrapperPanel) profileItems.elementAt(profileIndex)).setText(status);
            // Text 723 is the signed-in status (TwitterLoginHandler2): the label names the user.
            if (profileName.equals("twitter")) {
                ((AnimatedItem) profileLabels.elementAt(profileIndex)).setText(
                        twitterLabel(status.equals(StringPool.getString(723))));
            }
        }
    }

    /** "@" and, while signed in, the user who signed in (TwitterSignInScreen). */
    private static String twitterLabel(boolean signedIn) {
        // AppSettings.profileName is read at call time, so a label built while signed out keeps
        // only the prefix until setProfileText rebuilds it.
        return StringPool.getString(721) + (signedIn ? AppSettings.profileName : "");
    }

    /**
     * Opens a new TwitterMessageScreen for the index and attaches it.
     */
    public void openProfile(int profileIndex) {
        new TwitterMessageScreen(profileIndex, false, true).attachToScreen();
    }
}
