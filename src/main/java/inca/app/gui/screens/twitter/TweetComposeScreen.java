/*
 * Lets the user write and send a short status, in mode 1 as a new post or in mode 2 as a reply.
 * The caller configures it through setMode, sendMessage, setAddressText and, for a reply,
 * setReplyUser, all before the screen is shown, because the first onResume reads that state once.
 * That first onResume sets the mode's title, caps the input at 140 characters minus any reply
 * prefix, adds the send and back commands, and adds extra widgets depending on
 * AppSettings.wasMigrated. The send command builds the final text, shows a TwitterLoadingScreen
 * and hands the text to TwitterStatusHandler.sendStatus. The TweetActionListener methods at the
 * end hide that loading screen, open sign-in, or clear the input and leave.
 */
package inca.app.gui.screens.twitter;

import app.core.BaseImage;
import app.core.Command2;
import app.core.ComponentContainer;
import app.screen.ActionItem;
import app.screen.ScreenManager;
import app.font.BitmapFont;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.TextArea;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.settings.AppSettings;
import inca.app.handlers.TwitterStatusHandler;

public final class TweetComposeScreen extends BaseScreen implements TweetActionListener {
	private TextArea addressLabel;
	private AnimatedItem replyLabel;
	private TextArea charCountLabel;
	private TextArea disclaimerArea;
	private TextArea textLabel;
	private int imageWidth;
	private int imageHeight;
	private int imageColor;
	
	private AutoCompleteTextField tweetInput;
	private AnimatedItem titleLabel;
	private AnimatedItem tweetImageLabel;
	
	private ComponentContainer titleContainer;
	private ComponentContainer bodyContainer;
	private ComponentContainer addressContainer;
	
	/**
	 * Only 1 and 2 are handled, both in onResume and in onAction; any other value leaves the title
	 * text and pendingTask unset.
	 */
	private int mode;
	private String replyUsername;
	/**
	 * The loading screen shown while a send runs; onCancel hides it and clears the reference.
	 */
	private TwitterLoadingScreen pendingTask;
	
	private TwitterStatusHandler tweetSender;
	/**
	 * Starts true and is set to false in onResume when AppSettings.wasMigrated is false; it is
	 * passed unchanged as the first argument of sendStatus.
	 */
	private boolean publicPost;
	// Set by the first onResume: the screen resumes again when a dialog over it closes.
	private boolean built;
	
	private static final String firstModeMessage = StringPool.getString(725);
	private static final String secondModeMessage = StringPool.getString(726);

	public TweetComposeScreen(MainApp midlet) {
		super(midlet, 164);
		
		// Size and colour of the placeholder image created below, which onResume replaces with
		// AppSettings.routeOptions.
		imageWidth = ResourceConfig.getInstance().getInt("TwitterTweetListImage.imgW");
		imageHeight = ResourceConfig.getInstance().getInt("TwitterTweetListImage.imgH");
		imageColor = ResourceConfig.getInstance().getColor("TwitterTweetListImage.imgColor");
		
		{
			this.replyUsername = "";
			this.publicPost = true;
		}
		
		ComponentContainer cont;
		cont = getBodyPanel();
		setLayout(new GridLayout(2));
		HttpLink.loadSelection("TwitterScreen", cont);
		
		{
			this.titleLabel = new AnimatedItem("");
			HttpLink.loadSelection("TwitterTitleTextLabel", titleLabel);
			this.titleLabel.setAlignment(4);
			this.titleContainer = new ComponentContainer(new FlowLayout());
			HttpLink.loadSelection("TwitterTitleContainer", titleContainer);
			this.titleContainer.addConstrained("Center", titleLabel);
			this.setHeader(this.titleContainer);
		}
		
		this.addressLabel = new TextArea("");
		// Hidden and outside the layout; onResume adds it only in mode 1 when
		// AppSettings.wasMigrated is true.
		this.addressLabel.setVisible(false);
		
		this.disclaimerArea = new TextArea(BitmapFont.toRichText(StringPool.getString(710)));
		this.disclaimerArea.setAlignment(6);
		this.disclaimerArea.setFocusable(false);
		this.disclaimerArea.setSelectable(false);
		this.disclaimerArea.setWrap(true);
		this.disclaimerArea.setVisible(false);
		HttpLink.loadSelection("TwitterPostDisclaimerTextArea", disclaimerArea);
		
		this.textLabel = new TextArea(StringPool.getString(711));
		this.textLabel.setAlignment(6);
		this.textLabel.setFocusable(false);
		this.textLabel.setWrap(true);
		this.textLabel.setVisible(false);
		HttpLink.loadSelection("TwitterTextLabel", textLabel);
		
		{
			ComponentContainer compCont, imgContainer;
			compCont = new ComponentContainer(new FlowLayout());
			HttpLink.loadSelection("TwitterBodyContainer", compCont);
			
			this.bodyContainer = new ComponentContainer(new FlowLayout());
			HttpLink.loadSelection("TwitterBodyContainer", bodyContainer);
			imgContainer = new ComponentContainer(new FlowLayout());
			HttpLink.loadSelection("TwitterBodyContainer", imgContainer);
			
			{
				this.tweetImageLabel = new AnimatedItem();
				this.tweetImageLabel.setAlignment(1);
				this.tweetImageLabel.setOffset(0);
				imgContainer.addConstrained("North", tweetImageLabel);
				this.tweetImageLabel.setImage(BaseImage.create(imageWidth, imageHeight, imageColor));
			}
			
			compCont.addConstrained("West", imgContainer);
			compCont.setFocusable(false);
			
			this.tweetInput = new AutoCompleteTextField();
			this.tweetInput.setMultiline(false);
			this.tweetInput.setFocusable(true);
			this.tweetInput.setScrollable(true);
			this.tweetInput.allowOverflow(true);
			this.tweetInput.setColumns(5);
			
			this.bodyContainer.addConstrained("Center", tweetInput);
			this.setSoftLabel(tweetInput);
			
			compCont.addConstrained("Center", bodyContainer);
			this.insertAtFront(compCont);
		}
		
		// Shows the remaining-character message that onResume fills in, placed south of the input
		// in bodyContainer.
		this.charCountLabel = new TextArea();
		this.charCountLabel.setFocusable(false);
		this.charCountLabel.setVisible(false);
		HttpLink.loadSelection("TwitterTextLabel", charCountLabel);
		this.charCountLabel.setAlignment(1);
		this.bodyContainer.addConstrained("South", charCountLabel);
		
		// The handler gets this screen as its listener.
		this.tweetSender = new TwitterStatusHandler(this);
		game.addInputModeOption(tweetInput, this, 0, false);
		this.tweetInput.attachCommands();
	}

	/**
	 * Nothing is sent here: both values only go to tweetSender.setLocation, and the actual send
	 * happens in onAction.
	 */
	public final void sendMessage(String address, String username) {
		tweetSender.setLocation(address, username);
	}
	
	public final void setMode(int i) {
		this.mode = i;
	}
	
	public final void setAddressText(String text) {
		this.addressLabel.setText(text);
	}
	
	public final void setReplyUser(String user) {
		this.replyUsername = user;
		
		this.replyLabel =  new AnimatedItem("");
		this.replyLabel.setVisible(false);
		this.replyLabel.setSelectable(false);
		HttpLink.loadSelection("TwitterDisabledTextLabel", replyLabel);
		
		this.replyLabel.setAlignment(1);
		this.replyLabel.setText(new StringBuffer().append("@").append(user).toString());
		this.bodyContainer.addConstrained("North", replyLabel);
		this.insertAt(0, new AnimatedItem(""));
		
		this.tweetInput.loadHint(StringPool.getString(700), "TwitterReplyTextField");
	}
	
	/**
	 * Only the first call does any work, so widgets and commands are not added twice.
	 */
	public final void onResume() {
		String command, status;
		int length;
		
		if (this.built) {
			return;
		}
		this.built = true;
		command = StringPool.getString(701);
		
		switch(this.mode) {
			case 1:
				status = StringPool.getString(715);
				this.titleLabel.setText(status);
				break;
			case 2:
				status = StringPool.getString(707);
				this.titleLabel.setText(status);
				break;
		}
		
		// A reply is prefixed with "@user ", which counts against the limit.
		length = 0;
		if (this.replyUsername.length() != 0) {
			// The 2 covers the "@" and the trailing space; for the name "bob" this gives 5, so the
			// limit becomes 135.
			length = this.replyUsername.length() + 2;
		}
		
		// Message 719 with its "<tweet_no_char>" placeholder replaced by the limit, for example
		// "135".
		status = StringPool.getStringReplaced(719, "<tweet_no_char>", Integer.toString(140 - length));
		
		this.tweetInput.setMaxLength(140 - length);
		this.tweetInput.setEditable(true);
		this.tweetInput.takeFocus();
		this.charCountLabel.setText(status);
		// Commands 1003 (send) and 1004 (back) are handled in onAction.
		this.addItem(new ActionItem(command, 1003));
		this.setCommand(new ActionItem(StringPool.getString(702), 1004));
		
		{
			TweetComposeScreen screen;
			screen = this;
			screen.tweetImageLabel.setImage(AppSettings.routeOptions);
			
			// When migrated, mode 1 gets an address row at the top. Otherwise the post is sent
			// with publicPost false, and mode 1 gets the disclaimer and text label at positions 0
			// and 1.
			if (AppSettings.wasMigrated) {
				if(screen.mode == 1){
					screen.tweetInput.loadHint(StringPool.getString(753), "TwitterPostTextField");
	
					screen.addressContainer = new ComponentContainer(new GridLayout(2));
					HttpLink.loadSelection("TwitterAddressContainer", screen.addressContainer);
					
					HttpLink.loadSelection("TwitterAddressTextLabel", screen.addressLabel);
					screen.addressLabel.setAlignment(1);
					
					screen.addressContainer.addComponent(screen.addressLabel);
					screen.insertAt(0, screen.addressContainer);
				}
			} else {
				screen.publicPost = false;
				
				if(screen.mode == 1){
					screen.tweetInput.loadHint(StringPool.getString(753), "TwitterPostTextField");
					screen.insertAt(0, screen.disclaimerArea);
					screen.insertAt(1, screen.textLabel);
				}
			}
		
		}
		
		// replyLabel is non-null only after setReplyUser, so it decides between the reply and the
		// post styles.
		if(this.replyLabel != null){
			HttpLink.loadSelection("TwitterReplyTextField", this.tweetInput);
			HttpLink.loadSelection("TwitterReplyImageTextLabel", this.tweetImageLabel);
		}
		else{
			HttpLink.loadSelection("TwitterPostTextField", this.tweetInput);
			HttpLink.loadSelection("TwitterPostImageTextLabel", this.tweetImageLabel);
		}
		
		{
			Resource text, hint;
			text = this.tweetInput.getUnselectedStyle();
			hint = this.tweetInput.getSelectedStyle();
			
			// Applied after the loadSelection calls above, giving both the unselected and selected
			// styles the default alignment and a small plain font.
			text.set(Alignment.getDefault());
			hint.set(Alignment.getDefault());
			
			text.set(BitmapFont.createFont("size=small,style=plain"));
			hint.set(BitmapFont.createFont("size=small,style=plain"));
		}
	}
	
	public final void onAction(ActionEvent evt){
		Command2 comm;
		String text;
		
		// The base class handles the event first, and an event it has consumed is not handled
		// again here.
		super.onAction(evt);
		
		if(evt.isConsumed()){
			return;
		}
		
		if((comm = evt.getCommand()) != null){
			switch(comm.getId()){
				case 1004:
					ScreenManager.popScreen(true);
					break;
				case 1003:
					// Empty input opens message screen 713 and sends nothing.
					text = this.tweetInput.getText();
					
					if(!text.equals("")){
						String send_status;
						StringBuffer buffer;
						
						// For the reply user "bob" and the text "hi", send_status becomes "@bob
						// hi"; without a reply user it is just "hi".
						send_status = "";
						if(!this.replyUsername.equals("")){
							buffer = new StringBuffer()
								.append(send_status)
								.append("@")
								.append(this.replyUsername)
								.append(" ");
							
							send_status = buffer.toString();
						}
						
						buffer = new StringBuffer()
							.append(send_status)
							.append(text);
						
						send_status = buffer.toString();
						
						// The overlay is hidden and the mode's loading screen is attached before
						// the send starts, so onCancel has something to hide.
						ScreenManager.hideOverlay();
						switch(this.mode){
							case 1:
								this.pendingTask = new TwitterLoadingScreen(game, firstModeMessage);
								break;
							case 2:
								this.pendingTask = new TwitterLoadingScreen(game, secondModeMessage);
								break;
						}
						this.pendingTask.attachToScreen();
						this.tweetSender.sendStatus(this.publicPost, send_status);
					}
					else{
						TwitterMessageScreen message;
						
						message = new TwitterMessageScreen(StringPool.getString(713), false, true);
						message.attachToScreen();
					}
					break;
				default:
					// Unknown commands return here and are left unconsumed.
					return;
			}
		}
		
		evt.consume();
	}
	
	public final void onCancel() {		
		if (this.pendingTask != null) {
			this.pendingTask.hide();
			this.pendingTask = null;
		}
	}
	
	/**
	 * Opens screen 166, cast to TwitterSignInScreen, and starts it.
	 */
	public final void postTweet(){
		TwitterSignInScreen screen;
		
		screen = (TwitterSignInScreen)game.createScreen(166);
		screen.onStart();
	}
	
	/**
	 * Clears the input before popping this screen.
	 */
	public final void replyTweet(){
		this.tweetInput.setText("");
		ScreenManager.popScreen(true);
	}
}
