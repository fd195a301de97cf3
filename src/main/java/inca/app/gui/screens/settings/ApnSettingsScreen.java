/*
 * Shows a list of APN entries and commits the chosen one by writing its label length into
 * AppSettings.schemaVersion. open() must be called before use: it sets select or session mode and
 * the listener that every session callback is forwarded to. In select mode the commit registers
 * the screen with the download manager. In session mode it sends through the given session. A
 * WaitSprite runs from commit until an error, dismiss or session callback clears it, and onAction
 * ignores input while it runs.
 */
package inca.app.gui.screens.settings;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.ListBox;
import app.config.SkinRenderer;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.textfield.WaitSprite;
import app.ui.callback.Labeled;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.GridLayout;
import app.map.net.ConnectionListener;
import app.map.net.ResultListener;
import app.map.net.Session;

import java.util.Vector;

public final class ApnSettingsScreen extends BaseScreen implements
		CommandListener2, ResultListener, ConnectionListener 
{
	private static Command2 okCommand = 
		new Command2(StringPool.getString(23));
	private Command2 saveCommand;
	
	private Vector apnList;
	private ListBox apnListBox;
	private int selectedIndex = -1;
	private boolean selectMode = false;
	
	private Session session = null;
	private ResultListener listener = null;
	private Labeled selectedApn;
	private Labeled currentApn = null;
	private WaitSprite waitSprite;	
	private boolean forwardInput = true;
	private boolean showSuccess = true;
	public int retryCount = 0;

	/**
	 * @param game the main application
	 */
	public ApnSettingsScreen(MainApp game)
	{
		// The id 156 is the same one PreferencesScreen passes to createScreen to reach this
		// screen.
		super(game, 156);
		
		getBodyPanel().setLayout(new GridLayout(2));
		saveCommand = new Command2(StringPool.getString(8), 
									1001);
		addItem(saveCommand);
		setHeader(createHeaderLabel(StringPool.getString(582)));
		buildApnSettings();
		
        // The sprite is inserted after the body is built, so it sits in front of the settings
        // group; it stays hidden until commitSelection starts it.
        waitSprite = new WaitSprite(0);
        waitSprite.setVisible(false);
        insertAtFront(waitSprite);
		
	}
	
	private void buildApnSettings(){
		
		ComponentContainer body = getBodyPanel();
		HttpLink.loadSelection("APNScreen", body);
		
		apnListBox = new ListBox();
		Resource res = apnListBox.getStyle();
		res.setAlignment((Alignment) null);
		res.setMargin(10,0,0,0);
		res.setPadding(0,0,0,0);
		// A ListBox holds one selected choice.
		apnListBox.setListener(this);

		apnList = null;
		if (apnList != null){
			currentApn = null;
			for (int i = 0; i < apnList.size(); i ++){
				Labeled ublac = (Labeled) apnList.elementAt(i);
				if ((currentApn != null) 
					&& (ublac.getLabelLength() == currentApn.getLabelLength())){
					selectedIndex = i;
				}
				apnListBox.addItem(ublac.getLabel());
			}
		}
		
		// selectedIndex stays -1 unless an entry matched, so a list with no match is shown with
		// nothing pre-selected.
		if (selectedIndex >= 0){
			apnListBox.setItemSelected(selectedIndex, false);
		}
		
		Vector listItems = new Vector();
		listItems.addElement(apnListBox);
		SkinRenderer.addGroups(body, "", StringPool.getString(
				583), listItems);	
		
	}
	
	/**
	 * Each call resets forwardInput and showSuccess, so an error or silent re-commit from an
	 * earlier use does not carry into this one.
	 */
	public final void open(boolean select, Session session, 
			ResultListener listener){

		selectMode = select;
		this.session = session; 
		this.listener = listener;
		forwardInput = true;
		showSuccess = true;
		
		if (selectMode){
			setCommand(okCommand);
		} else { 
			// Outside select mode the soft command is the game's empty command, so the OK branch
			// in onAction can only fire in select mode.
			setCommand(game.noCommand);
		}
		super.onStart();
		
	}

	/**
     * triggers when the user hits yes or enter 
     */	
	public final void onAction(ActionEvent evt)
	{
		// A running sprite means a commit is in flight; dropping the event without consuming it
		// keeps a second commit from starting.
		if (waitSprite.isRunning()){
			return;
		}
		
        Object source = evt.getSource();
        Command2 command = evt.getCommand();

        if ((source == apnListBox) || (source == saveCommand)){
        	int index;
        	if (((index = apnListBox.getSelectedIndex()) < 0)
        			|| (index >= apnList.size())) {
        		return;
        	} else if ((index == selectedIndex) && (selectMode)){
        		DialogContainer.createSimple(
        				StringPool.getString(584), false);
        		return;
        	} else {        		
        		selectedApn = (Labeled) apnList.elementAt(index);
        		String apnName = selectedApn.getLabel();
        		CustomizationLoader config = ResourceManager.getInstance().getSettings();
        		// The confirmation alert is shown only when the config asks for it, a current APN
        		// is known, and the new label differs from it case-insensitively; otherwise the
        		// choice is committed at once.
        		if (config.getBoolean("SHOW_APN_ALERT_ON_CHANGE")
        				&& !apnName.equalsIgnoreCase(null)
        				&& (currentApn != null)
        				&& !apnName.equalsIgnoreCase(currentApn.getLabel())){
		            // This local shadows the static okCommand; its id 1 is what routes the alert's
		            // confirmation to the commitSelection branch below.
		            Command2 okCommand =
		            	new Command2(StringPool.getString(24), 1);
		            DialogContainer dialog =
		            	new DialogContainer(
		            			StringPool.getString(589), okCommand, null);
		            dialog.setListener(this);
		            dialog.attachToScreen();
        		} else {
        			commitSelection();
        		}
        	}
        } else if ((command != null) && (command.getId() == 1)) {
        	commitSelection();        
        } else if ((source == apnListBox) || (source == okCommand)){
        	// After onError clears forwardInput, OK re-commits the current APN, if any, without the
        	// success message.
        	if (forwardInput || (currentApn == null)){
        		AppScreen.helpCommand.onAction(evt);
        	} else {
        		selectedApn = currentApn; 
        		showSuccess = false;
        		commitSelection();
        	}
		} else {
			return;
		}		
		// Only handled events are consumed; the early returns leave the event for other listeners.
		evt.consume();
	}
	
	private void commitSelection(){		
		AppSettings.schemaVersion = selectedApn.getLabelLength();
		AppSettings.settingsDirty = true;
        waitSprite.setVisible(true);
        waitSprite.start(true);
        if (selectMode){
    		game.getDownloadManager().registerListener(this);
        } else {
        	if ((session != null) && (listener != null)){
        		session.send(this);
        	}
        }
        
	}
	
	/**
	 * Clearing forwardInput makes the next OK re-commit the current APN silently.
	 */
	public final void onError(byte responseCode, String badMessage){
		forwardInput = false;
		resetWait();
		DialogContainer.createSimple(StringPool.getString(
				585), false);
	}
	
	public final void onDismiss() {
		forwardInput = true;
		resetWait();
		ScreenManager.popScreen(true);
        ((PreferencesScreen) ScreenManager.getCurrentScreen()).refreshSettings();
        if (showSuccess) {
        	DialogContainer.createSimple(
        			StringPool.getString(586),false);	        	
        }
	}
	
	public final void onSessionStart(Session session) {
		
		listener.onSessionStart(session);
		
	}

	public final void onSessionError(Session session, byte status, String badMessage) {
		// retryCount counts session failures since the last successful data callback, which resets
		// it to 0.
		retryCount++;
		resetWait();
		listener.onSessionError(session, status, badMessage);
	}
	
	public final void onSessionDone(Session session, boolean ok) {
		resetWait();
		listener.onSessionDone(session, ok);
	}

	public final boolean onSessionData(Session session, byte messageId, 
			byte[] data) {

        retryCount = 0;
       	resetWait();

	    // The screen is popped before the listener handles the data, so the listener runs with the
	    // previous screen on top.
	    ScreenManager.popScreen(true);

		return listener.onSessionData(session, messageId, data);
	}
	
	/**
	 * This is safe to call before the constructor creates the sprite and when the sprite is
	 * already stopped.
	 */
	private void resetWait(){
		
		if (waitSprite != null){
			waitSprite.stopTimer();
			waitSprite.setVisible(false);
		}
		
	}

}
