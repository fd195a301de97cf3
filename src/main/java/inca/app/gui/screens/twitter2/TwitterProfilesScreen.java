package inca.app.gui.screens.twitter2;

import app.screen.f_2;
import app.screen.n;
import app.screen.o;
import app.core.ab;
import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.e_2;

import app.map.util.StringPool;
import app.net.RequestQueue;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.twitter.TwitterMessageScreen;
import inca.app.handlers.ServiceHandler;
import inca.app.settings.AppSettings;
import inca.client.net.ServiceRequest;
import app.net.HttpLink;

import java.util.Vector;

public final class TwitterProfilesScreen extends BaseScreen implements CommandListener2, ProfileListener {

    private Vector profileItems; // ab
    private Vector profileLabels; // e_2
    private Vector profileNames; // String
    private ServiceHandler loader;

    public TwitterProfilesScreen(final MainApp app) {
        super(app, 167);

        final a.b.a.a_2 body = b_13();
        a(new a.b.a.d.a_2(2));
        HttpLink.loadSelection("TwitterScreen", body);

        final e_2 title = new a.a.a.b.e_2(StringPool.getString(720));
        HttpLink.loadSelection("TwitterTitleTextLabel", title);
        title.m(4);

        final a.b.a.a_2 headerPanel = new a.b.a.a_2(new a.b.a.d.a_2(2));
        HttpLink.loadSelection("TwitterTitleContainer", headerPanel);
        headerPanel.a_14(title);
        s(headerPanel);

        c(new f_2(StringPool.getString(703), 1003));
        profileItems = new Vector();
        profileLabels = new Vector();
        profileNames = new Vector();

        loader = new ServiceHandler(this);

        // A cached status blob that passes hasNoZeroBytes is reused directly. Otherwise the
        // statuses are requested from the socialnet service, and loader receives the reply.
        if (ServiceHandler.hasNoZeroBytes(AppSettings.cachedBlob)) {
            setProfiles(AppSettings.recentSearches, AppSettings.cachedBlob);
        } else {
            final ServiceRequest request;
            (request = new ServiceRequest("socialnet", (byte) 1)).addParam("request_type", Integer.toString(1));
            request.addParamList("socialnets", AppSettings.recentSearches);
            RequestQueue.getInstance().send(request, loader);
        }
    }

    /**
     * Adds one label and one link per profile. profileItems, profileLabels and profileNames stay
     * index-aligned, which a() and setProfileText rely on. profileStatus must be at least as long
     * as profiles.
     */
    public void setProfiles(String[] profiles, byte[] profileStatus) {
        for (int i = 0, last = profiles.length; i < last; i++) {
            final String profileName = profiles[i];

            String praefix = "";
            if (profileName.equals("twitter")) {
                praefix = StringPool.getString(721);
            }

            final e_2 profile = new a.a.a.b.e_2(praefix);
            HttpLink.loadSelection("MyProfilesLabel", profile);
            profile.m(1);

            final ab editLink;
            (editLink = new ab()).i(true);
            editLink.a(this);

            // Status 0 or 2 shows string 722. The click handler compares against the same string
            // to choose a_() over refresh().
            if (profileStatus[i] == 2 || profileStatus[i] == 0) {
                editLink.b(StringPool.getString(722));
            } else {
                editLink.b(StringPool.getString(723));
            }

            HttpLink.loadSelection("TwitterProfilesListItem", editLink);
            editLink.l(true);
            editLink.m(4);
            a_14(profile);
            a_14(editLink);

            profileItems.addElement(editLink);
            profileLabels.addElement(profile);
            profileNames.addElement(profiles[i]);
        }

        // Storing the blob lets the next screen skip the request when hasNoZeroBytes accepts it.
        AppSettings.cachedBlob = profileStatus;
        x();
    }

    public void onAction(ActionEvent action) {
        super.onAction(action);

        if (action.isConsumed()) {
            return;
        }

        final Object source;
        if ((source = action.a()) instanceof ab) {
            final e_2 update;
            final String profileName;
            // Only the twitter entry reacts to clicks. indexOf maps the clicked link back to its
            // name through the aligned vectors.
            if (!(profileName = (String) profileNames.elementAt(profileItems.indexOf(update =
                    (ab) source))).equals("twitter")) {
                return;
            }

            final n twitterScreen = game.createScreen(166);
            if (update.b_10().equals(StringPool.getString(722))) {
                twitterScreen.a_();
            } else {
                ((Refreshable) twitterScreen).refresh();
            }
        }

        final Command2 command;
        if ((command = action.a_4()) != null) {
            o.a(true);
            return;
        }
        action.consume();
    }

    public void setProfileText(final String profileName, final String status) {
        int profileIndex;
        // Names that are not in the list are ignored.
        if ((profileIndex = profileNames.indexOf(profileName)) != -1) {
            ((ab) profileItems.elementAt(profileIndex)).b(status);
        }
    }

    public void openProfile(int profileIndex) {
        new TwitterMessageScreen(profileIndex, false, true).c_9();
    }
}
