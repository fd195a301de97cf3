/*
 * Builds the preferences form: route preference, distance units, avoid checkboxes, an optional
 * debug traffic checkbox, temperature units, and buttons for language, storage and an optional
 * privacy confirmation. The widgets are filled from AppSettings and the customization config, and
 * buildSettings rebuilds them whenever refreshSettings runs. Saving (command 1001) copies each
 * widget back into AppSettings under syncLock and sets settingsDirty only for values that changed.
 * Other command ids open related screens or dialogs, or forward fixed codes to SmsMessage. A typed
 * key sequence opens the SettingsScreen.
 */
package inca.app.gui.screens.settings;

import app.core.BaseImage;
import app.core.CheckBox;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.WrapperPanel;
import app.config.SkinRenderer;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.ComboBox;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.app.settings.TileStorage;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.GridLayout;
import app.core.layout.FlowLayout;
import app.core.list.RouteList;
import app.core.geom.Size;
import app.map.net.ProgressListener;
import app.core2.SmsMessage;

import java.util.Vector;

public final class PreferencesScreen extends BaseScreen implements CommandListener2, ProgressListener
{
	private Command2 enableCommand;
	private Command2 disableCommand;

	public PreferencesScreen(MainApp game)
	{
		super(game, 113);

		enableCommand = null;
		disableCommand = null;

		
		
		getBodyPanel().setLayout(new GridLayout(2));
		Component header =super.createHeaderLabel(StringPool.getString(35));
		AnimatedItem animatedItem = new AnimatedItem();
		HttpLink.loadSelection("SettingScreenStrip", animatedItem);
		BaseImage bg = animatedItem.getStyle().getBackgroundImage();
		// The strip is resized only when the skin gives it a background image: full display width,
		// image height.
		if(bg!=null){
			Size size = new Size(Display2.getInstance().getWidth(), bg.getHeight());
			
			animatedItem.setSize(size);
		
		}
		
		ComponentContainer panel = new ComponentContainer(new FlowLayout()); 
		panel.addConstrained("Center", header);
		panel.addConstrained("South", animatedItem);
		panel.getStyle().setAlpha(255);
		
		setHeader(panel);

		ComponentContainer body = getBodyPanel();
		body.setScrollable(true);
		body.setSelectable(true);
		body.setCircular(true);
		body.setScrollableX(false);
		HttpLink.loadSelection("SettingScreen", body);
		
		buildSettings();
	}
	 /**
	  * Up and down keys refresh the game's search before the normal key handling runs.
	  */
	 public final boolean handleKeyPressed(int paramInt)
	  {
		if ((paramInt == AppScreen.keyDown) || (paramInt == AppScreen.keyUp)) {
	        this.game.refreshSearch();
	    }
	    return super.handleKeyPressed(paramInt);
	  }

	/**
	 * Depth-first search in child order: the first focusable component found gets focus and is
	 * returned. Containers that are focusable are taken as they are, and the method returns null
	 * when nothing in the tree can take focus.
	 */
	private Component findFocusable(ComponentContainer parent){

        int count = parent.getComponentCount();

        for (int j = 0; j < count; j++) {
            Component child = parent.getComponent(j);
            if (child.isFocusable()){
                child.setFocus(true);
                return child;
            } else if (child instanceof ComponentContainer){
            	Component rval = findFocusable((ComponentContainer) child);
            	if (rval != null){
            		return rval;
            	}
            }
        }
		return null;
	}
	/**
	 * Mirrors findFocusable from the last child backwards, but only returns the component without
	 * giving it focus.
	 */
	private Component findLastFocusable(ComponentContainer parent){

        int count = parent.getComponentCount();

        for (int j = count-1; j >=0; j--) {
            Component child = parent.getComponent(j);
            if (child.isFocusable()){
                // The body is circular, so the Scheduler wraps the focus from here to the first.
                return child;
            } else if (child instanceof ComponentContainer){
            	Component rval = findLastFocusable((ComponentContainer) child);
            	if (rval != null){
            		return rval;
            	}
            }
        }
		return null;
	}
	
	private WrapperPanel languageButton;
	private WrapperPanel storageButton;
	private WrapperPanel confirmButton;
	
	private ComboBox routePreferenceCombo;
	private ComboBox unitsCombo;
	private CheckBox avoid1Check;
	private CheckBox avoid2Check;	
	private CheckBox avoidFerriesCheck;
	private CheckBox avoidPaCheck;
	
	private CheckBox alwaysShowTrafficCheck;
	// never created, so the telemetry setting is skipped on save
	private CheckBox telemetryEnabledCheck;
	
	private ComboBox tempUnitCombo;
	
	private DialogContainer confirmDialog;
	private boolean showAvoidFerries;
	private boolean showAvoidPa;
	
	private boolean ttsFlag;
	private boolean pendingFlag;
	private boolean usePrivacy;
	/**
	 * buildSettings runs again on each refresh; this flag keeps the menu commands from being added
	 * twice while the widgets are recreated.
	 */
	private boolean itemsAdded;
	
	private void buildSettings()
	{
		ComponentContainer body = getBodyPanel();
		// Save (1001) and back (1008) share the id space handled by the switch in onAction; back
		// becomes the soft command.
		Command2 save = new Command2(StringPool.getString(597), 1001);
		Command2 back = new Command2(StringPool.getString(25), 1008);
		setCommand(back);
		if (!itemsAdded) {
		addItem(save);
		addItem(new Command2(StringPool.getString(17), 1003));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(18), 1004));
		addItem(new Command2(StringPool.getString(20), 1005));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(19), 1006));
		addItem(new Command2(StringPool.getString(34), 1007));
		addItem(super.game.yesCommand);
		itemsAdded = true;
		}
		
		CustomizationLoader config = ResourceManager.getInstance().getSettings();
		showAvoidFerries = config.getBoolean("SHOW_AVOID_FERRIES");
		showAvoidPa = config.getBoolean("SHOW_AVOID_PA");
		config.getBoolean("USE_TTS");
		ttsFlag = false;
		pendingFlag = false;
		usePrivacy = config.getBoolean("USE_PRIVACY");
		int checkGap = ResourceConfig.getInstance().getInt("CheckBox.gap");
		
		Vector generalItems;
		{
			routePreferenceCombo = new ComboBox(); 
			RouteList list = routePreferenceCombo.getModel();
			list.add(StringPool.getString(115));
			list.add(StringPool.getString(116));
			// Only routePreference 1 selects entry 1; any other stored value shows entry 0.
			list.setSelectedIndex(AppSettings.routePreference == 1 ? 1 : 0);
			
			generalItems = new Vector();
			generalItems.addElement(routePreferenceCombo);
		}
		
		//Units.
		{
			unitsCombo = new ComboBox();
			RouteList unitsList = unitsCombo.getModel();

			// Entry 0's label depends on whether the configured imperial units value is 3. Entry 1
			// stands for distanceUnits 0, so a stored 0 selects index 1 and any other value
			// selects index 0.
			if (config.getUnits("IMPERIAL_UNITS")==3)
			{
				unitsList.add(StringPool.getString(123));
			} else {
				unitsList.add(StringPool.getString(122));
			}
			unitsList.add(StringPool.getString(124));
			int selUnit = 0;
			if (AppSettings.distanceUnits == 0){
				selUnit = 1; 
			}
			unitsList.setSelectedIndex(selUnit);
			generalItems.addElement(unitsCombo);
			
			// Flags 1, 2, 4 and 16 are the same bit values that onAction XORs into avoidFlags when
			// the box disagrees with isAvoidSet.
			avoid1Check = new CheckBox(avoidLabel(1));
			boolean avoided1 = isAvoidSet(1);

			avoid1Check.setChecked(avoided1);
			avoid1Check.setGap(checkGap);
			generalItems.addElement(avoid1Check);
			avoid2Check = new CheckBox(avoidLabel(2));
			boolean avoided2 = isAvoidSet(2);
			avoid2Check.setChecked(avoided2);
			avoid2Check.setGap(checkGap);
			generalItems.addElement(avoid2Check);			
			// The ferries and 16 boxes exist only when their config flags are on; onAction checks
			// the same flags before reading them.
			if (showAvoidFerries){
				avoidFerriesCheck = new CheckBox(avoidLabel(4));
				boolean avoidedFerries = isAvoidSet(4);
				avoidFerriesCheck.setChecked(avoidedFerries);
				avoidFerriesCheck.setGap(checkGap);
				generalItems.addElement(avoidFerriesCheck);
			} 
			if (showAvoidPa){
				avoidPaCheck = new CheckBox(avoidLabel(16));
				boolean avoidedPa = isAvoidSet(16);
				avoidPaCheck.setChecked(avoidedPa);
				avoidPaCheck.setGap(checkGap);
				generalItems.addElement(avoidPaCheck);
			}
			SkinRenderer.addGroups(body, StringPool.getString(117), "", generalItems);
			
			// The traffic box is created only in debug mode, and the save path reads it only under
			// the same debugMode check.
			if(AppSettings.debugMode){
				Vector trafficItems = new Vector();
				alwaysShowTrafficCheck = new CheckBox(StringPool.getString(620));
				alwaysShowTrafficCheck.setChecked(AppSettings.alwaysShowTrafficPolylines);
				alwaysShowTrafficCheck.setGap(checkGap);
				trafficItems.addElement(alwaysShowTrafficCheck);
				SkinRenderer.addGroups(body, StringPool.getString(622), "", trafficItems);
			}

			
		}
		
		{
			Vector tempUnitItems = new Vector();
			tempUnitCombo = new ComboBox(); 
			RouteList list = tempUnitCombo.getModel();
			list.add(StringPool.getString(120));			
			list.add(StringPool.getString(121));			
			list.setSelectedIndex(  (AppSettings.useCelsius ? 0 : 1 ) );
			Vector items = new Vector();
			items.addElement(tempUnitCombo);	
					
			
			//Language
			if(!config.getBoolean ("SET_LANG_ACCORDING_TO_MCO"))				
			{
				String phone = MainApp.getPhoneNumber();
				if (phone != null){
				languageButton = new WrapperPanel(new Command2((MainApp.getCountry()+" - "+phone), 100));
				} 
				else{
				languageButton = new WrapperPanel(new Command2((MainApp.getCountry()), 100));					
				}
				languageButton.setAlignment(4);
				languageButton.setListener(this);
				items.addElement(languageButton);
			}
			
			SkinRenderer.addGroups(body, StringPool.getString(119), "", items);
		}
		
		//Storage Info.
		{
				Vector items = new Vector();
				storageButton = new WrapperPanel(new Command2(StringPool.getString(453), 102));
				storageButton.setAlignment(4);
				storageButton.setListener(this);
				items.addElement(storageButton);
				SkinRenderer.addGroups(body, StringPool.getString(452), StringPool.getString(455), items);
		}
		
		// The privacy group needs both USE_PRIVACY and server param 27; the button reads 26 or 27
		// depending on showCameras, and its id 106 opens the dialog with param 27's text.
		if (usePrivacy && (ServerParams.hasParam((short) 27))){
			enableCommand = new EnableConfirmButton(this, StringPool.getString(26));
			disableCommand = new DisableConfirmButton(this, StringPool.getString(27));
			Vector confirmItems = new Vector();
			boolean showCameras = AppSettings.showCameras;
			confirmButton = new WrapperPanel(new Command2(
					((showCameras) ? StringPool.getString(26) :
						StringPool.getString(27))
						, 106));
			confirmButton.setAlignment(4);
			confirmButton.setListener(this);
			confirmItems.addElement(confirmButton);			
			SkinRenderer.addGroups(body, StringPool.getString(608), "", confirmItems);
		}
		// The first focusable widget in the rebuilt body gets focus and is handed to setSoftLabel.
		setSoftLabel(findFocusable(body));
		findLastFocusable(body);
	}
	
	public final void onAction(ActionEvent evt)
	{
		int command = evt.getCommand().getId();

		
		switch (command)
		{
			case 100:
				((LanguageScreen) this.game.createScreen(111)).setFromStartup(true);
				break;

			case 1001:
			{
				// All AppSettings writes happen under syncLock, and each field sets settingsDirty
				// only when its value actually changes.
				synchronized (AppSettings.syncLock)
				{
					int selRoute =  routePreferenceCombo.getModel().getSelectedIndex();
					byte routePref = (byte) (selRoute == 0 ? 0 : 1);
					if (routePref != AppSettings.routePreference){
						AppSettings.routePreference = routePref;
						AppSettings.settingsDirty = true;
					}
					int selUnits =  unitsCombo.getModel().getSelectedIndex();
					// The starting value is always replaced, since the combo has only entries 0
					// and 1. For example, with IMPERIAL_UNITS 3, index 0 stores 3 and index 1
					// stores 0. A change also refreshes the game's locations.
					int distanceUnits = routePref;
					if (selUnits == 0) {
						CustomizationLoader config = ResourceManager.getInstance().getSettings();
						distanceUnits = config.getUnits("IMPERIAL_UNITS");
					} else if (selUnits == 1) {
						distanceUnits = 0;
					}
					if (distanceUnits != AppSettings.distanceUnits){
						AppSettings.setDistanceUnits((byte) distanceUnits);
						AppSettings.settingsDirty = true;
						this.game.refreshLocations();
					}
					
					boolean av1selected = isAvoidSet(1);

					// The widget is compared with isAvoidSet, which may be inverted, so the XOR
					// toggles the raw bit correctly either way. With positive avoids on and bit 1
					// clear, the box shows checked; unchecking it differs, and the XOR sets bit 1.
					if (avoid1Check.isChecked() != av1selected){
						AppSettings.avoidFlags ^= 0x0001;
						AppSettings.settingsDirty = true;
					}
					boolean av2selected = isAvoidSet(2);

					if (avoid2Check.isChecked() != av2selected){
						AppSettings.avoidFlags ^= 0x0002;
						AppSettings.settingsDirty = true;
					}
					if (showAvoidFerries){
						boolean ferrysel =isAvoidSet(4);							
						if (avoidFerriesCheck.isChecked() != ferrysel){
							AppSettings.avoidFlags ^= 0x0004;
							AppSettings.settingsDirty = true;
						}
					}
					if (showAvoidPa){
						boolean pasel = isAvoidSet(16);
						if (avoidPaCheck.isChecked() != pasel){
							AppSettings.avoidFlags ^= (byte) (0x0010);
							AppSettings.settingsDirty = true;
						}
					}
					if((AppSettings.debugMode)&&(alwaysShowTrafficCheck.isChecked() != AppSettings.alwaysShowTrafficPolylines)){
						AppSettings.alwaysShowTrafficPolylines = !(AppSettings.alwaysShowTrafficPolylines);
						AppSettings.settingsDirty = true;
						// Besides storing the new value, a traffic change calls
						// MainApp.toggleFlag.
						MainApp.toggleFlag();
					}
					
					if(telemetryEnabledCheck != null && telemetryEnabledCheck.isChecked() != AppSettings.telemetryEnabled){
						AppSettings.telemetryEnabled = !(AppSettings.telemetryEnabled);
						AppSettings.settingsDirty = true;		
					}					
					
					int selTemp =  tempUnitCombo.getModel().getSelectedIndex();
					boolean useCelsius = (selTemp == 0);
					if (useCelsius != AppSettings.useCelsius) {
						AppSettings.useCelsius = useCelsius;
						AppSettings.settingsDirty = true;
					}

				}
				// The screen closes after saving whether or not anything changed.
				ScreenManager.popScreen(true);
				break;
			}
			case 1003:
			{
				// Clearing defaultsApplied before loadDefaults makes the defaults load again, and
				// refreshSettings then rebuilds the widgets from them.
				AppSettings.defaultsApplied = false;
				AppSettings.loadDefaults();
				this.refreshSettings();

				break;
			}
			case 1006: {
				SmsMessage.handleCommand(this.game, 1671);
				break;
			}
			case 1005: {
				SmsMessage.handleCommand(this.game, 1672);
				break;
			}
			case 1004: {
				SmsMessage.handleCommand(this.game, 1670);
				break;
			}
			case 1007: {
				SmsMessage.handleCommand(this.game, 1673);
				break;
			}
			case 102:
			{
				// The screen registers as a TileStorage listener in both branches. When storage is
				// visible a refresh is scheduled; otherwise a dialog with a dismiss action (1009)
				// is shown.
				if (TileStorage.getInstance(this.game).isVisible()){
					TileStorage.getInstance(this.game).addListener(this);
					this.scheduleRefresh(true);
				} else {
					ActionItem dismiss = new ActionItem(StringPool.getString(25)
							, 1009);
					dismiss.setListener(this);
					DialogContainer dialog = new  DialogContainer(
							StringPool.getString(454)
							, null, dismiss);
					dialog.onRefresh();
					TileStorage.getInstance(this.game).addListener(this);
				}
				break;
			}
			
			case 104:
			{
				((ApnSettingsScreen)this.game.createScreen(156)).open(true, null, null);
				break;
			}
			case 1008:
			{
				ScreenManager.popScreen(true);
				break;
			}
			case 1009:
			{
				ScreenManager.hideOverlay();
				TileStorage.getInstance(this.game);
				break;
			}			
			case 106:{
				confirmDialog = new DialogContainer(
						ServerParams.getParam((short) 27)
						, enableCommand, disableCommand);
				ScreenManager.hideOverlay();
				confirmDialog.attachToScreen();
				break;
			}
			default:
			{
				// Unknown ids return without consuming the event, so other listeners still see it.
				return;
			}
		}

		evt.consume();
	}

	public final void scheduleRefresh(final boolean canCancel) {
		// The refresh task is posted to run later on the UI thread.
		MainApp.runOnUiAsync(new ExitNoticeTask(this, canCancel));
	}
	
	/**
	 * Flags 1, 2 and 4 fill template 598's <type> with their own type name. Flag 16 uses string
	 * 578 alone when positive avoids are shown, or inside the template otherwise. Any other flag
	 * returns null.
	 */
	private static String avoidLabel(int avoidFlag) {
		String res = null;
		
		switch (avoidFlag) {
		case 1:
			res = StringPool.getStringReplaced(598, "<type>", 
					StringPool.getString(127));
			break;
		case 2: 
			res = StringPool.getStringReplaced(598, "<type>", 
					StringPool.getString(128));
			break;
		case 4: 
			res = StringPool.getStringReplaced(598, "<type>", 
					StringPool.getString(129));
			break;
		case 16: 
			if (ResourceManager.getInstance().getSettings().getBoolean("USE_POSITIVE_AVOIDS_IN_SETTINGS")){
				res = StringPool.getString(578);
			} else {
				res = StringPool.getStringReplaced(598, "<type>", 
						StringPool.getString(578));
			}
			break;
		default: 
		}
		return res;
	}
	
	/**
	 * With positive avoids on, flags 1, 2 and 4 report the inverse of their stored bit, while flag
	 * 16 always reports the stored bit.
	 */
	private static boolean isAvoidSet(int avoidFlag){
		boolean res = false;
		if (avoidFlag == 16){ 
			res = AppSettings.isAvoidFlagSet(avoidFlag);
		} else if (ResourceManager.getInstance().getSettings().getBoolean("USE_POSITIVE_AVOIDS_IN_SETTINGS")){
			res = ! AppSettings.isAvoidFlagSet(avoidFlag);
		} else {
			res = AppSettings.isAvoidFlagSet(avoidFlag);
		}
		return res;
	}
	
	/**
	 * These sequence fields are static, so the progress of a sequence is shared by every
	 * PreferencesScreen instance.
	 */
	private static int sequenceIndex = -1;
    private static boolean sequenceActive = false;
    // key codes of the digits 8, 6, 8, 5
    private static int[] keySequence = {
            56, 54,
            56, 53};
    
    // typing the whole key sequence opens the settings screen
    public final boolean handleKeyReleased(int keyCode) {
    	
        if (sequenceActive == false) {
            if (keyCode == keySequence[0]) {
                sequenceIndex = 0;
                sequenceActive = true;
                return true;
            } else {
                // A key that does not start the sequence goes to normal handling. The start key
                // itself is swallowed.
                return super.handleKeyReleased(keyCode);
            }
        } else {

            sequenceIndex++;

            if (sequenceIndex == keySequence.length) {
                return super.handleKeyReleased(keyCode);
            }

            if (keyCode == keySequence[sequenceIndex]) {
                // Trace for 56, 54, 56, 53: the index goes 0, 1, 2, 3, and reaching 3 (length - 1)
                // opens screen 10102 with exit mode false. Matching keys are all consumed.
                if (sequenceIndex == keySequence.length - 1) {
                    sequenceActive = false;
                    SettingsScreen settingsScreen =
                            (SettingsScreen) this.game.createScreen(10102);
                    settingsScreen.setExitMode(false);
                }
            } else {
                // no match , We need to reset
                sequenceActive = false;
                sequenceIndex = -1;
                // Only the mismatching key is passed on; the keys matched before it stay consumed.
                return super.handleKeyReleased(keyCode);
            }
        }
        return true;
    }  

	/**
	 * The body is rebuilt from AppSettings, so any unsaved edits in the widgets are discarded.
	 */
	public final void refreshSettings() {
		ComponentContainer body = getBodyPanel();
		body.removeAll();
		buildSettings();
		this.revalidateNow();
	}

	/**
	 * Returns null when the privacy group was not built.
	 */
	static WrapperPanel getConfirmButton(PreferencesScreen screen) {
		return screen.confirmButton;
	}
}
