/*
 * Runs the username and password sign-in and then hands the user on to TweetComposeScreen. The
 * form holds a disclaimer, a username field, a password field and a remember checkbox, with
 * command 1003 to submit and 1005 to go back. Submit checks for empty fields, shows a loading
 * screen and calls TwitterLoginHandler2.login, while refreshStatus requests the status the same
 * way. Through TwitterAuthListener, authenticate saves the profile name and shows a dialog, and
 * onLayout then pops this screen and opens compose in mode 1 or 2 using the tweet data set earlier
 * through the setters. stopTask hides whichever loading screen is pending.
 */
package inca.app.gui.screens.twitter;

import app.core.CheckBox;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.font.BitmapFont;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.TextArea;
import app.ui.callback.LayoutCallback;
import app.data.TwitterUtil;
import app.chat.text.TextAreaImageData;
import inca.app.resource.ResourceManager;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.twitter2.Refreshable;
import inca.app.gui.screens.twitter2.TwitterProfilesScreen;
import inca.app.handlers.TwitterLoginHandler2;
import inca.app.settings.AppSettings;

public final class TwitterSignInScreen extends BaseScreen implements LayoutCallback,
        Refreshable, TwitterAuthListener {
    private AnimatedItem titleLabel;
    private AutoCompleteTextField usernameField;
    private AutoCompleteTextField passwordField;
    private CheckBox rememberCheckbox;
    private ActionItem submitCommand;
    private TwitterLoginHandler2 authService;
    private TwitterLoadingScreen signInTask;
    /**
     * 1 opens compose as a post and 2 as a reply; any other value only pops this screen in
     * onLayout.
     */
    private int mode;
    /**
     * These four values are copied into the compose screen in onLayout; a null author or body
     * arrives there as the text "null", because String.valueOf is used.
     */
    private String replyUser;
    private String tweetBody;
    private String tweetAddress;
    private String tweetAuthor;

    public TwitterSignInScreen(MainApp midlet) {
        super(midlet, 166);

        ComponentContainer compCont = getBodyPanel();
        setLayout(new GridLayout(2));
        HttpLink.loadSelection("TwitterScreen", compCont);

        titleLabel = new AnimatedItem();
        HttpLink.loadSelection("TwitterTitleTextLabel", titleLabel);
        titleLabel.setAlignment(4);
        ComponentContainer header = new ComponentContainer(new GridLayout(2));
        HttpLink.loadSelection("TwitterTitleContainer", header);
        header.addComponent(titleLabel);
        setHeader(header);
        // Command 1005 pops this screen in onAction.
        setCommand(new ActionItem(StringPool.getString(702), 1005));

        titleLabel.setText(StringPool.getString(716));

        AppScreen screen = this;

        {
            TextArea disclaimer;
            disclaimer = new TextArea(BitmapFont.toRichText(StringPool.getString(733)));
            disclaimer.setFocusable(false);
            HttpLink.loadSelection("TwitterDisclaimerTextArea", disclaimer);
            disclaimer.setAlignment(6);
            screen.insertAtFront(disclaimer);
        }

        {
            AnimatedItem lbl = new AnimatedItem();
            HttpLink.loadSelection("TwitterSignInUsernameText", lbl);
            lbl.setText(StringPool.getString(704));
            insertAtFront(lbl);

            usernameField = new AutoCompleteTextField();
            usernameField.setFocusable(true);

            usernameField.getUnselectedStyle()
                    .set(BitmapFont.createFont("size=small,style=plain"));
            usernameField.getSelectedStyle()
                    .set(BitmapFont.createFont("size=small,style=plain"));

            MainApp.applyLanguage(usernameField, "enuk");
            insertAtFront(usernameField);
            setSoftLabel(usernameField);

            lbl = new AnimatedItem();
            HttpLink.loadSelection("TwitterPasswordTextLabel", lbl);
            lbl.setText(StringPool.getString(705));
            insertAtFront(lbl);

            passwordField = new AutoCompleteTextField();
            passwordField.setFocusable(true);

            passwordField.getUnselectedStyle()
                    .set(BitmapFont.createFont("size=small,style=plain"));
            passwordField.getSelectedStyle()
                    .set(BitmapFont.createFont("size=small,style=plain"));

            MainApp.applyLanguage(passwordField, "enuk");

            TextAreaImageData data;
            ResourceManager manager;
            manager = ResourceManager.getInstance();
            data = manager.getCharsets().findCharset("enuk");

            // The password field starts in the lower-case input mode of the "enuk" charset.
            passwordField.onSelect(data.text);

            insertAtFront(passwordField);

            // Starts checked; its state is passed to login as the flag for storing the password.
            rememberCheckbox = new CheckBox(StringPool.getString(706));
            rememberCheckbox.setChecked(true);
            HttpLink.loadSelection("TwitterCheckbox", rememberCheckbox);

            insertAtFront(rememberCheckbox);

            if (submitCommand == null) {
                submitCommand = new ActionItem(StringPool.getString(722), 1003);
                addItem(submitCommand);
            }
        }

        // The handler gets this screen as its TwitterAuthListener.
        authService = new TwitterLoginHandler2(this);
    }

    public final void onAction(ActionEvent evt) {
        Command2 comm;
        super.onAction(evt);
        if (evt.isConsumed())
            return;

        if ((comm = evt.getCommand()) != null) {
            switch (comm.getId()) {
                case 1003: {
                    String username;
                    String password;

                    username = usernameField.getText();
                    password = passwordField.getText();

                    // An empty username opens screen 24 and an empty password opens screen 25;
                    // either way login is skipped and the event is consumed.
                    if (username.equals("")) {
                        TwitterUtil.openScreen(24);
                        break;
                    } else {
                        if (password.equals("")) {
                            TwitterUtil.openScreen(25);
                            break;
                        }
                    }

                    {
                        boolean storePass;
                        storePass = rememberCheckbox.isChecked();

                        // Same order as refreshStatus: hide the overlay, attach loading screen 739
                        // so stopTask can remove it, then start the login.
                        ScreenManager.hideOverlay();

                        signInTask = new TwitterLoadingScreen(game, StringPool
                                .getString(739));
                        signInTask.attachToScreen();

                        authService.login(username, password, storePass);
                    }
                }
                    break;
                case 1005:
                    ScreenManager.popScreen(true);
                    break;
                default:
                    // Unknown commands return here and are left unconsumed.
                    return;
            }
        }

        evt.consume();
    }

    /**
     * Uses the same loading pattern as submit, with message 754 and requestStatus in place of
     * login.
     */
    public final void refreshStatus() {
        ScreenManager.hideOverlay();

        signInTask = new TwitterLoadingScreen(game, StringPool
                .getString(754));
        signInTask.attachToScreen();

        authService.requestStatus();
    }

    /**
     * The URL goes to the profiles screen only if screen 167 is found and is a
     * TwitterProfilesScreen; otherwise it is dropped.
     */
    public final void openAuthUrl(String urlStr) {
        TwitterProfilesScreen profiles;
        AppScreen tmp = ScreenManager.findScreen(167);
        if (tmp instanceof TwitterProfilesScreen) {
            profiles = (TwitterProfilesScreen) tmp;
            profiles.setProfileText("twitter", urlStr);
        }
    }

    public final void authenticate(String mess) {
        DialogContainer cont;

        // A sign-in (not a status check, whose form is empty) names the user the profiles screen
        // shows after its "@".
        if (usernameField.getText().length() > 0) {
            AppSettings.profileName = usernameField.getText();
            AppSettings.settingsDirty = true;
        }

        // This screen is registered as the dialog's LayoutCallback, so its onLayout gets the
        // dialog and a command.
        cont = new DialogContainer(mess, false);
        cont.attachToScreen();
        cont.addDialogListener((LayoutCallback) this);
    }

    public final void setTweetContent(String tweetAuthor, String content) {
        this.tweetAuthor = tweetAuthor;
        this.tweetBody = content;
    }

    public final void setTweetAddress(String address) {
        this.tweetAddress = address;
    }

    public final void setReplyUser(String user) {
        this.replyUser = user;
    }

    public final void setMode(int i) {
        mode = i;
    }

    public final void onLayout(DialogContainer container, Command2 comm) {
        ScreenManager.popScreen(true);

        if (mode == 1) {
            TweetComposeScreen composeScreen;
            composeScreen = (TweetComposeScreen) game.createScreen(164);
            composeScreen.setMode(1);
            composeScreen.sendMessage(String.valueOf(tweetAuthor), String
                    .valueOf(tweetBody));
            composeScreen.setAddressText(tweetAddress);
            composeScreen.onStart();
        } else if (mode == 2) {
            TweetComposeScreen composeScreen;
            {
                composeScreen = (TweetComposeScreen) game
                        .createScreen(164);
                composeScreen.setMode(2);
                composeScreen.sendMessage(String.valueOf(tweetAuthor), String
                        .valueOf(tweetBody));
                composeScreen.setReplyUser(replyUser);
                composeScreen.setAddressText(tweetAddress);
                composeScreen.onStart();
            }
        }
    }

    public final void onHide() {
        super.onHide();
        // Runs after the base class hides the screen.
        MainApp.applyInputLayout();
    }

    /**
     * The loading screen is hidden and the reference cleared, so a later call does nothing.
     */
    public final void stopTask() {
        if (signInTask != null) {
            signInTask.hide();
            signInTask = null;
        }
    }
}
