/*
 * Builds a developer settings screen that shows many global values as text fields, checkboxes and
 * combo boxes in titled groups. These values come from AppSettings, Engine, TileStorage,
 * TileCache, ServerParams, RouteTracker and the navigation engine's primary sample. The
 * constructor copies each current value into its control, and nothing is written back until
 * buildItemList runs. That happens only when the Exit (1001) or Back (1002) command reaches
 * onAction. buildItemList parses the controls while holding AppSettings.syncLock, keeps the old
 * value when text is blank or not a number, and marks the settings dirty. setExitMode chooses
 * which leaving command is offered and then calls super.onStart.
 */
package inca.app.gui.screens.settings;

import app.core.event.ActionEvent;
import app.core.CheckBox;
import app.core.Command2;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.map.util.StringPool;
import app.config.SkinRenderer;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.ComboBox;
import app.ui.callback.LayoutCallback;
import app.core.event.CommandListener2;
import app.core.Component;
import app.core.Display2;
import app.core.BaseFont;
import app.core.geom.Size;
import app.core.list.RouteList;
import app.core.layout.GridLayout;
import app.core.layout.FlowLayout;
import app.gps.RouteTracker;
import app.nav.Engine;
import app.map.util.ServerParams;
import app.net.HttpLink;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.app.settings.TileStorage;
import inca.positioning.RouteState;
import inca.cache.TileCache;
import inca.app.gui.screens.BaseScreen;

import java.util.Vector;

public final class SettingsScreen extends BaseScreen implements LayoutCallback, CommandListener2 {
    /**
     * These screen-local toggles are static, so their values persist across instances of this
     * screen; the constructor seeds the controls from them and buildItemList overwrites them.
     */
    public static boolean showLanLon = false;
    public static boolean editMode = false;
    public static boolean takeXmlFromFile = true;
    public static String xmlFileName = "demoDetailsTemplate.xml";
    public static String xmlUrl = "http://localhost:8080/demoDetailsTemplate.xml";

    /**
     * Every control field below is assigned in the constructor and read back in buildItemList, so
     * each one maps a single on-screen value to one or more globals.
     */
    private AutoCompleteTextField navServer = null;
    private CheckBox showLanLonCheck = null;
    private CheckBox screenEditModeCheck = null;
    private CheckBox takeXmlFromFileCheck = null;
    private AutoCompleteTextField xmlFileNameField = null;
    private AutoCompleteTextField xmlUrlField = null;
    private AutoCompleteTextField pedLcAttachDistance = null;
    private AutoCompleteTextField pedLcJunctionDistance = null;
    private AutoCompleteTextField pedLcDetachBuffer = null;
    private CheckBox storageStatus = null;
    private AutoCompleteTextField storageSize = null;
    private AutoCompleteTextField minSuperTilesWrite = null;
    private AutoCompleteTextField minTilesWrite = null;
    private AutoCompleteTextField cleanInterval = null;
    private AutoCompleteTextField maxSuperTilesNum = null;
    private CheckBox storageStatistics = null;
    private CheckBox showCellId = null;
    private AutoCompleteTextField autoStartSearch = null;
    private AutoCompleteTextField maxLocsSaved = null;
    private AutoCompleteTextField maxLocsReceived = null;
    private CheckBox forceBtGps = null;
    private CheckBox btSearchComputers = null;
    private CheckBox manualRouteUpdate = null;
    private CheckBox automaticRouteUpdate = null;
    private CheckBox trafficWidgetQuickClose = null;
    private WrapperPanel clearRmsButton = null;
    private AutoCompleteTextField routeLineColor = null;
    private AutoCompleteTextField routeLineWidth = null;
    private AutoCompleteTextField routeLineAlpha = null;
    private AutoCompleteTextField maneuverLineColor = null;
    private AutoCompleteTextField maneuverLineWidth = null;
    private AutoCompleteTextField maneuverLineAlpha = null;
    /**
     * Set only by setExitMode, where it picks between offering the Exit command and the Back
     * command.
     */
    private boolean exitMode = false;
    private CheckBox logGps;
    private ComboBox loggerLevel;
    private ComboBox loggerMethod;
    private ComboBox demoMode;
    /**
     * Percentage step of the Demo Mode combo: entry i shows i*demoStep percent, and saving sets
     * RouteTracker.scaleFactor to index*demoStep, e.g. index 4 gives 100.
     */
    private int demoStep = 25;
    private AutoCompleteTextField loggerBufferSize;
    private AutoCompleteTextField loggerHttpBufferSize;
    private AutoCompleteTextField repositoryMaxSize;
    private ComboBox searchCountries;
    private CheckBox disableTraffic;
    private AutoCompleteTextField userName;
    private AutoCompleteTextField idleTime = null;

    /**
     * Each control is seeded from the global it later writes back to, so the order of groups here
     * only sets display order; buildItemList holds the reverse mapping.
     */
    public SettingsScreen(MainApp main) {
        super(main, 113);

        // Command 1004 opens the fonts screen through onAction.
        addItem(new Command2("Fonts", 1004));

        setLayout(new GridLayout(2));

        // The header stacks a title over a strip whose style is loaded under the
        // DeveloperScreenStrip key.
        Component title = createHeaderLabel(StringPool.getString(5));
        Component strip = new AnimatedItem();
        HttpLink.loadSelection("DeveloperScreenStrip", strip);
        BaseFont stripFont;
        // The strip is resized to the full display width and one text line of height only when its
        // style supplies a font; otherwise it keeps its default size.
        if ((stripFont = strip.getStyle().getFont()) != null) {
            strip.setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), stripFont.getHeight()));
        }
        ComponentContainer headPanel;
        (headPanel = new ComponentContainer(new FlowLayout())).addComponent("Center", title);
        headPanel.addComponent("South", strip);
        setHeader(headPanel);

        ComponentContainer body = getBodyPanel();
        // One vector is reused for every group: it is filled, passed to SkinRenderer.addGroups
        // with the group title, then emptied so the next group starts with no items.
        Vector items = new Vector();

        items.addElement(new AnimatedItem("Nav Server:"));
        navServer = new AutoCompleteTextField();
        navServer.setText(AppSettings.favoriteName);
        navServer.setSingleLine(true);
        items.addElement(navServer);
        // Registers the server field with the game's input-mode options, passing this screen along
        // with it.
        game.addInputModeOption(navServer, this, 0, false);

        Component c;
        (c = new AnimatedItem("Ped LC attach distance (m)")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c.getPreferredHeight()));
        items.addElement(c);
        pedLcAttachDistance = new AutoCompleteTextField();
        // The field labelled attach distance shows Engine.minSpeed and writes back to it; each
        // number becomes text by appending it to an empty string.
        pedLcAttachDistance.setText(new StringBuffer().append("").append(Engine.minSpeed).toString());
        pedLcAttachDistance.setConstraints(2);
        pedLcAttachDistance.setSingleLine(true);
        items.addElement(pedLcAttachDistance);

        Component c2;
        (c2 = new AnimatedItem("Ped LC attach distance to junction (m)")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c2.getPreferredHeight()));
        items.addElement(c2);
        pedLcJunctionDistance = new AutoCompleteTextField();
        // Bound to Engine.maxSpeed, which buildItemList writes back.
        pedLcJunctionDistance.setText(new StringBuffer().append("").append(Engine.maxSpeed).toString());
        pedLcJunctionDistance.setConstraints(2);
        pedLcJunctionDistance.setSingleLine(true);
        items.addElement(pedLcJunctionDistance);

        Component c3;
        (c3 = new AnimatedItem("Ped LC detach buffer (m)")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c3.getPreferredHeight()));
        items.addElement(c3);
        pedLcDetachBuffer = new AutoCompleteTextField();
        // Bound to Engine.sampleCount, which buildItemList writes back.
        pedLcDetachBuffer.setText(new StringBuffer().append("").append(Engine.sampleCount).toString());
        pedLcDetachBuffer.setConstraints(2);
        pedLcDetachBuffer.setSingleLine(true);
        items.addElement(pedLcDetachBuffer);

        forceBtGps = new CheckBox("Force BT GPS");
        // Force BT GPS mirrors AppSettings.gpsEnabled, and the next checkbox mirrors
        // AppSettings.recalcOnDeviation.
        forceBtGps.setChecked(AppSettings.gpsEnabled);
        items.addElement(forceBtGps);

        btSearchComputers = new CheckBox("BT search computers");
        btSearchComputers.setChecked(AppSettings.recalcOnDeviation);
        items.addElement(btSearchComputers);

        SkinRenderer.addGroups(body, "Power settings", "", items);
        items.removeAllElements();
        showLanLonCheck = new CheckBox("Show Lan-Lon");
        showLanLonCheck.setChecked(showLanLon);
        items.addElement(showLanLonCheck);

        storageStatus = new CheckBox("Storage Status");
        // Storage Status mirrors AppSettings.rerouteEnabled, and on save it also sets the route
        // session's persistence.
        storageStatus.setChecked(AppSettings.rerouteEnabled);
        items.addElement(storageStatus);

        Component c4;
        (c4 = new AnimatedItem("Storage Size (bytes)")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c4.getPreferredHeight()));
        items.addElement(c4);
        storageSize = new AutoCompleteTextField();
        // Storage Size mirrors AppSettings.maxCacheBytes, and on save the same number also goes to
        // TileStorage.maxSize.
        storageSize.setText(new StringBuffer().append("").append(AppSettings.maxCacheBytes).toString());
        storageSize.setConstraints(2);
        storageSize.setSingleLine(true);
        items.addElement(storageSize);

        Component c5;
        (c5 = new AnimatedItem("Min SuperTiles Write")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c5.getPreferredHeight()));
        items.addElement(c5);
        minSuperTilesWrite = new AutoCompleteTextField();
        // Bound to AppSettings.trafficRefreshSec; on save the value also goes to
        // TileStorage.flushThreshold.
        minSuperTilesWrite.setText(new StringBuffer().append("").append(AppSettings.trafficRefreshSec).toString());
        minSuperTilesWrite.setConstraints(2);
        minSuperTilesWrite.setSingleLine(true);
        items.addElement(minSuperTilesWrite);

        Component c6;
        (c6 = new AnimatedItem("Min Tiles Write")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c6.getPreferredHeight()));
        items.addElement(c6);
        minTilesWrite = new AutoCompleteTextField();
        // Bound to AppSettings.detourThreshold; on save the value also goes to
        // TileStorage.byteLimit.
        minTilesWrite.setText(new StringBuffer().append("").append(AppSettings.detourThreshold).toString());
        minTilesWrite.setConstraints(2);
        minTilesWrite.setSingleLine(true);
        items.addElement(minTilesWrite);

        Component c7;
        (c7 = new AnimatedItem("Clean Interval(sec)")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c7.getPreferredHeight()));
        items.addElement(c7);
        cleanInterval = new AutoCompleteTextField();
        // Shown in seconds from AppSettings.gpsIntervalSec; on save TileStorage.waitMillis gets
        // the value times 1000, e.g. 30 becomes 30000.
        cleanInterval.setText(new StringBuffer().append("").append(AppSettings.gpsIntervalSec).toString());
        cleanInterval.setConstraints(2);
        cleanInterval.setSingleLine(true);
        items.addElement(cleanInterval);

        Component c8;
        (c8 = new AnimatedItem("Max SuperTiles Num")).setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), c8.getPreferredHeight()));
        items.addElement(c8);
        maxSuperTilesNum = new AutoCompleteTextField();
        // Bound to AppSettings.minDistanceMeters; on save the value also goes to
        // TileStorage.capacity.
        maxSuperTilesNum.setText(new StringBuffer().append("").append(AppSettings.minDistanceMeters).toString());
        maxSuperTilesNum.setConstraints(2);
        maxSuperTilesNum.setSingleLine(true);
        items.addElement(maxSuperTilesNum);


        storageStatistics = new CheckBox("Storage Statistics");
        // Storage Statistics mirrors AppSettings.googleMapsEnabled, and Show Cell ID below mirrors
        // ServerParams.enabled.
        storageStatistics.setChecked(AppSettings.googleMapsEnabled);
        items.addElement(storageStatistics);

        showCellId = new CheckBox("Show Cell ID");
        showCellId.setChecked(ServerParams.enabled);
        items.addElement(showCellId);

        screenEditModeCheck = new CheckBox("Screen Edit Mode");
        screenEditModeCheck.setChecked(editMode);
        items.addElement(screenEditModeCheck);

        takeXmlFromFileCheck = new CheckBox("Take XML From File");
        takeXmlFromFileCheck.setChecked(takeXmlFromFile);
        items.addElement(takeXmlFromFileCheck);

        items.addElement(new AnimatedItem("XML File Name"));
        xmlFileNameField = new AutoCompleteTextField();
        xmlFileNameField.setText(xmlFileName);
        xmlFileNameField.setSingleLine(true);
        items.addElement(xmlFileNameField);

        items.addElement(new AnimatedItem("XML URL"));
        xmlUrlField = new AutoCompleteTextField();
        xmlUrlField.setText(xmlUrl);
        xmlUrlField.setSingleLine(true);
        // The URL field is not focusable, yet buildItemList still copies its text into xmlUrl, so
        // saving writes back the value it was given.
        xmlUrlField.setFocusable(false);
        items.addElement(xmlUrlField);

        SkinRenderer.addGroups(body, "Power templates", "", items);
        items.removeAllElements();

        manualRouteUpdate = new CheckBox("Manual route update");
        // The two route update checkboxes mirror AppSettings.showIncidents and
        // AppSettings.showTransit.
        manualRouteUpdate.setChecked(AppSettings.showIncidents);
        items.addElement(manualRouteUpdate);

        automaticRouteUpdate = new CheckBox("Automatic route update");
        automaticRouteUpdate.setChecked(AppSettings.showTransit);
        items.addElement(automaticRouteUpdate);

        disableTraffic = new CheckBox("Disable Traffic");
        // Disable Traffic mirrors AppSettings.avoidTolls, and the quick-close box mirrors
        // AppSettings.showCompass.
        disableTraffic.setChecked(AppSettings.avoidTolls);
        items.addElement(disableTraffic);

        trafficWidgetQuickClose = new CheckBox("Traffic widget quick close");
        trafficWidgetQuickClose.setChecked(AppSettings.showCompass);
        items.addElement(trafficWidgetQuickClose);


        SkinRenderer.addGroups(body, "Power traffic", "", items);
        items.removeAllElements();

        items.addElement(new AnimatedItem("Auto start search (M.S.):"));
        autoStartSearch = new AutoCompleteTextField();

        // Bound to AppSettings.historyLimit; buildItemList stores a negative result as 0.
        autoStartSearch.setText(new StringBuffer().append("").append(AppSettings.historyLimit).toString());
        autoStartSearch.setConstraints(2);
        autoStartSearch.setSingleLine(true);
        items.addElement(autoStartSearch);

        items.addElement(new AnimatedItem("Search Countries"));
        searchCountries = new ComboBox();
        RouteList searchModel;
        (searchModel = this.searchCountries.getModel()).add("Israel");
        searchModel.add("Country List");

        // Index 0 stands for ServerParams.loaded being true and index 1 for false; buildItemList
        // maps the selection back the same way.
        if (ServerParams.loaded) {
            searchModel.setSelectedIndex(0);
        } else {
            searchModel.setSelectedIndex(1);
        }
        items.addElement(searchCountries);
        SkinRenderer.addGroups(body, "Power Search", "", items);
        items.removeAllElements();

        items.addElement(new AnimatedItem("max locs in saved/recent:"));
        maxLocsSaved = new AutoCompleteTextField();
        maxLocsSaved.setText(new StringBuffer().append("").append(AppSettings.maxResults).toString());
        maxLocsSaved.setConstraints(2);
        maxLocsSaved.setSingleLine(true);
        // Not focusable; on save its number goes to AppSettings.maxResults and from there to
        // game.locationRepository.maxSaved.
        maxLocsSaved.setFocusable(false);
        items.addElement(maxLocsSaved);

        items.addElement(new AnimatedItem("max locs in received:"));
        maxLocsReceived = new AutoCompleteTextField();
        maxLocsReceived.setText(new StringBuffer().append("").append(AppSettings.pageSize).toString());
        maxLocsReceived.setConstraints(2);
        maxLocsReceived.setSingleLine(true);
        // Same pattern for AppSettings.pageSize, which is then copied to
        // game.locationRepository.maxReceived.
        maxLocsReceived.setFocusable(false);
        items.addElement(maxLocsReceived);

        SkinRenderer.addGroups(body, "Power Locations", "", items);
        items.removeAllElements();

        // Command 1003 clears storage in onAction and shows a timed confirmation; this screen is
        // registered as the panel's listener.
        clearRmsButton = new WrapperPanel(new Command2("Clear RMS", 1003));
        clearRmsButton.setAlignment(4);
        clearRmsButton.setListener(this);
        items.addElement(clearRmsButton);
        SkinRenderer.addGroups(body, "RMS", "", items);
        items.removeAllElements();


        items.addElement(new AnimatedItem("User Name"));
        userName = new AutoCompleteTextField();
        // User Name is bound to AppSettings.homeName and is saved as raw text with no numeric
        // check.
        userName.setText(AppSettings.homeName);
        userName.setFocusable(false);
        items.addElement(userName);

        items.addElement(new AnimatedItem("Logger Level"));
        loggerLevel = new ComboBox();
        RouteList loggerLevelModel;
        (loggerLevelModel = loggerLevel.getModel()).add("NONE");
        loggerLevelModel.add("FATAL");
        loggerLevelModel.add("ERROR");
        loggerLevelModel.add("WARN");
        loggerLevelModel.add("INFO");
        loggerLevelModel.add("DEBUG");
        // The selected index, 0 to 5 over NONE through DEBUG, is read from
        // AppSettings.mapZoomIndex and written back to it on save.
        loggerLevelModel.setSelectedIndex(AppSettings.mapZoomIndex);
        items.addElement(loggerLevel);

        items.addElement(new AnimatedItem("Logger Method"));
        loggerMethod = new ComboBox();
        RouteList loggerMethodModel;
        (loggerMethodModel = loggerMethod.getModel()).add("NONE");
        loggerMethodModel.add("CONSOLE");
        loggerMethodModel.add("HTTP");
        // The selected index, 0 to 2 over NONE, CONSOLE and HTTP, is read from
        // AppSettings.routeCount and written back to it on save.
        loggerMethodModel.setSelectedIndex(AppSettings.routeCount);
        items.addElement(loggerMethod);

        items.addElement(new AnimatedItem("Logger Buffer Size"));
        loggerBufferSize = new AutoCompleteTextField();
        // The two buffer sizes mirror AppSettings.writeBufferSize and AppSettings.readBufferSize;
        // unlike most number fields here, they are not set to single-line.
        loggerBufferSize.setText(String.valueOf(AppSettings.writeBufferSize));
        loggerBufferSize.setConstraints(2);
        items.addElement(loggerBufferSize);

        items.addElement(new AnimatedItem("Logger HTTP Buffer Size"));
        loggerHttpBufferSize = new AutoCompleteTextField();
        loggerHttpBufferSize.setText(String.valueOf(AppSettings.readBufferSize));
        loggerHttpBufferSize.setConstraints(2);
        items.addElement(loggerHttpBufferSize);

        logGps = new CheckBox("Log GPS");
        // Log GPS mirrors AppSettings.speedLimitWarning.
        logGps.setChecked(AppSettings.speedLimitWarning);
        items.addElement(logGps);

        SkinRenderer.addGroups(body, "Logger", "", items);
        items.removeAllElements();

        // This group has no label item; its one field is bound to AppSettings.maxRouteLength and
        // is not focusable.
        items.addElement(repositoryMaxSize = new AutoCompleteTextField());
        repositoryMaxSize.setText(String.valueOf(AppSettings.maxRouteLength));
        repositoryMaxSize.setConstraints(2);
        repositoryMaxSize.setFocusable(false);

        SkinRenderer.addGroups(body, "Repository MAX Size", "", items);
        items.removeAllElements();

        items.addElement(demoMode = new ComboBox());
        RouteList demoModeModel = demoMode.getModel();
        // With demoStep 25 this adds 17 entries, from "0%" to "400%".
        for (int counter = 0; counter <= 400; counter += demoStep) {
            demoModeModel.add(new StringBuffer().append(Integer.toString(counter)).append("%").toString());
        }
        // Integer division picks the entry for the current RouteTracker.scaleFactor, e.g. 100 / 25
        // gives index 4 (100%); a factor between steps, such as 110, also lands on index 4.
        demoModeModel.setSelectedIndex(RouteTracker.scaleFactor / demoStep);

        SkinRenderer.addGroups(body, "Demo Mode", "", items);
        items.removeAllElements();


        items.addElement(new AnimatedItem("Route line color:"));
        routeLineColor = new AutoCompleteTextField();
        // The three route line fields are bound to routeMode, remainingLength and travelTime on
        // game.navigationEngine.primarySample, so that object must already exist when this screen
        // is built.
        routeLineColor.setText(new StringBuffer().append("").append(game.navigationEngine.primarySample.routeMode).toString());
        routeLineColor.setConstraints(2);
        routeLineColor.setSingleLine(true);
        items.addElement(routeLineColor);

        items.addElement(new AnimatedItem("Route line width:"));
        routeLineWidth = new AutoCompleteTextField();
        routeLineWidth.setText(new StringBuffer().append("").append(game.navigationEngine.primarySample.remainingLength).toString());
        routeLineWidth.setConstraints(2);
        routeLineWidth.setSingleLine(true);
        items.addElement(routeLineWidth);

        items.addElement(new AnimatedItem("Route line alpha:"));
        routeLineAlpha = new AutoCompleteTextField();
        routeLineAlpha.setText(new StringBuffer().append("").append(game.navigationEngine.primarySample.travelTime).toString());
        routeLineAlpha.setConstraints(2);
        routeLineAlpha.setSingleLine(true);
        items.addElement(routeLineAlpha);

        items.addElement(new AnimatedItem("Maneuver line color:"));
        maneuverLineColor = new AutoCompleteTextField();
        // The maneuver line fields are bound to the static TileCache maneuver ids; the alpha field
        // is not focusable.
        maneuverLineColor.setText(new StringBuffer().append("").append(TileCache.maneuverColorId).toString());
        maneuverLineColor.setConstraints(2);
        maneuverLineColor.setSingleLine(true);
        items.addElement(maneuverLineColor);

        items.addElement(new AnimatedItem("Maneuver line width:"));
        maneuverLineWidth = new AutoCompleteTextField();
        maneuverLineWidth.setText(new StringBuffer().append("").append(TileCache.maneuverWidthId).toString());
        maneuverLineWidth.setConstraints(2);
        maneuverLineWidth.setSingleLine(true);
        items.addElement(maneuverLineWidth);

        items.addElement(new AnimatedItem("Maneuver line alpha:"));
        maneuverLineAlpha = new AutoCompleteTextField();
        maneuverLineAlpha.setText(new StringBuffer().append("").append(TileCache.maneuverAlphaId).toString());
        maneuverLineAlpha.setConstraints(2);
        maneuverLineAlpha.setSingleLine(true);
        maneuverLineAlpha.setFocusable(false);
        items.addElement(maneuverLineAlpha);

        setSoftLabel(navServer);
        SkinRenderer.addGroups(body, "Render style:", "", items);
        items.removeAllElements();

        items.addElement(new AnimatedItem("Idle time (seconds):"));
        idleTime = new AutoCompleteTextField();
        // Shown in whole seconds: a timeoutMillis of 90500 shows as 90, and saving 90 stores
        // 90000, so any sub-second part is lost on save.
        idleTime.setText(String.valueOf(AppSettings.timeoutMillis / 1000));
        idleTime.setSingleLine(true);
        idleTime.onSelect("123");
        items.addElement(idleTime);

        SkinRenderer.addGroups(body, "Idle Mode", "", items);
        items.removeAllElements();


        // refresh runs once all groups are in place; the body's style is then loaded under the
        // SettingScreen key.
        refresh();
        ComponentContainer container;
        (container = getBodyPanel()).setScrollable(true);
        container.setVisible(true);
        container.setScrollVisible(false);
        container.setSelectable(true);
        HttpLink.loadSelection("SettingScreen", container);
    }

    /**
     * Exit mode offers command 1001, which saves and then shuts the game down. Otherwise command
     * 1002 is both set and added as an item, and it saves and then pops this screen. super.onStart
     * runs in both branches, so every call also starts the screen.
     */
    public final void setExitMode(boolean mode) {
        this.exitMode = mode;
        if (this.exitMode) {
            setCommand(new Command2("Exit", 1001));
        } else {
            setCommand(new Command2("Back", 1002));
            addItem(new Command2("Back", 1002));
        }
        super.onStart();
    }

    public final void onAction(ActionEvent event) {
        DialogContainer mgr;
        // Dispatches on the command id; each handled case consumes the event, and any id outside
        // 1001 to 1004 passes through untouched.
        switch (event.getCommand().getId()) {
            case 1004:
                // The result is cast to FontsScreen, so game.createScreen must return that type
                // for id 151.
                FontsScreen fontsScreen = (FontsScreen) game.createScreen(151);
                fontsScreen.start4();
                event.consume();
                break;
            case 1001:
                // Both leaving paths copy the controls into the globals before leaving, so edits
                // take effect whether the user exits or goes back.
                buildItemList();
                game.shutdown(false);
                event.consume();
                break;
            case 1002:
                buildItemList();
                ScreenManager.popScreen(true);
                event.consume();
                break;
            case 1003:
                game.clearStorage(true);
                (mgr = new DialogContainer("RMS cleared", false)).addDialogListener(this);
                mgr.setTimeout(2000);
                mgr.onRefresh();
                event.consume();
                break;
        }
    }

    // Copies the values entered on this screen into the global settings.
    private void buildItemList() {
        // The screen-local statics are written before the lock is taken; the shared settings are
        // written inside it.
        showLanLon = showLanLonCheck.isChecked();
        editMode = screenEditModeCheck.isChecked();
        takeXmlFromFile = takeXmlFromFileCheck.isChecked();
        xmlFileName = xmlFileNameField.getText();
        xmlUrl = xmlUrlField.getText();

        // Holds AppSettings.syncLock for the shared writes; RouteTracker.scaleFactor and
        // ServerParams.loaded are set only after the lock is released.
        synchronized (AppSettings.syncLock) {
            AppSettings.gpsEnabled = forceBtGps.isChecked();
            AppSettings.recalcOnDeviation = btSearchComputers.isChecked();
            String maxStorageSize;
            // The storage and distance fields skip empty text and swallow any parse exception, so
            // a blank or malformed entry leaves both the target and its mirror unchanged.
            if (!(maxStorageSize = storageSize.getText()).equals("")) {
                try {
                    // The chained assignment gives TileStorage.maxSize and
                    // AppSettings.maxCacheBytes the same parsed value, e.g. 2000000 for both.
                    TileStorage.maxSize = AppSettings.maxCacheBytes = Integer.parseInt(maxStorageSize);
                } catch (Exception e) {
                }
            }

            String minDistance;
            if (!(minDistance = pedLcAttachDistance.getText()).equals("")) {
                try {
                    Engine.minSpeed = Integer.parseInt(minDistance);
                } catch (Exception e) {
                }
            }

            String detachBuffer;
            if (!(detachBuffer = pedLcDetachBuffer.getText()).equals("")) {
                try {
                    Engine.sampleCount = Integer.parseInt(detachBuffer);
                } catch (Exception e) {
                }
            }

            String maxDistance;
            if (!(maxDistance = pedLcJunctionDistance.getText()).equals("")) {
                try {
                    Engine.maxSpeed = Integer.parseInt(maxDistance);
                } catch (Exception e) {
                }
            }

            String supersWrite;
            if (!(supersWrite = minSuperTilesWrite.getText()).equals("")) {
                try {
                    TileStorage.flushThreshold = AppSettings.trafficRefreshSec = Integer.parseInt(supersWrite);
                } catch (Exception e) {
                }
            }

            String minTilesWriteText;
            if (!(minTilesWriteText = minTilesWrite.getText()).equals("")) {
                try {
                    int minTilesWriteInt = Integer.parseInt(minTilesWriteText);
                    // The text is parsed once into a local, so both targets get the same number,
                    // and a parse failure skips both.
                    TileStorage.byteLimit = minTilesWriteInt;
                    AppSettings.detourThreshold = minTilesWriteInt;
                } catch (Exception e) {
                }
            }

            String cleanIntervalText;
            if (!(cleanIntervalText = cleanInterval.getText()).equals("")) {
                try {
                    int cleanIntervalInt = Integer.parseInt(cleanIntervalText);
                    // AppSettings keeps seconds while TileStorage gets milliseconds; an entry
                    // above 2147483 overflows the int multiplication and wraps.
                    TileStorage.waitMillis = cleanIntervalInt * 1000;
                    AppSettings.gpsIntervalSec = cleanIntervalInt;
                } catch (Exception e) {
                }
            }

            String supersNum;
            if (!(supersNum = maxSuperTilesNum.getText()).equals("")) {
                try {
                    int maxSuperTilesNumInt = Integer.parseInt(supersNum);
                    TileStorage.capacity = maxSuperTilesNumInt;
                    AppSettings.minDistanceMeters = maxSuperTilesNumInt;
                } catch (Exception e) {
                }
            }

            // Called only after every TileStorage field above has been assigned.
            TileStorage.resetConfig();
            AppSettings.googleMapsEnabled = storageStatistics.isChecked();
            ServerParams.enabled = showCellId.isChecked();
            AppSettings.rerouteEnabled = storageStatus.isChecked();
            // The route session's persistence follows the Storage Status checkbox on every save.
            game.getRouteSession().setPersistent(AppSettings.rerouteEnabled);
            AppSettings.showIncidents = manualRouteUpdate.isChecked();
            AppSettings.showTransit = automaticRouteUpdate.isChecked();
            // Empty or non-numeric text in the fields below keeps the old value.
            if (isInt(autoStartSearch.getText())) {
                AppSettings.historyLimit = Integer.parseInt(autoStartSearch.getText());
            }
            // The clamp runs on every save, so a negative value already stored is raised to 0 even
            // when the field text was rejected.
            if (AppSettings.historyLimit < 0) {
                AppSettings.historyLimit = 0;
            }
            if (isInt(maxLocsSaved.getText())) {
                AppSettings.maxResults = Integer.parseInt(maxLocsSaved.getText());
            }
            // The repository limits are reassigned from AppSettings on each save, so they match
            // the stored value even when the entry was rejected.
            game.locationRepository.maxSaved = AppSettings.maxResults;

            if (isInt(maxLocsReceived.getText())) {
                AppSettings.pageSize = Integer.parseInt(maxLocsReceived.getText());
            }
            game.locationRepository.maxReceived = AppSettings.pageSize;
            if (isInt(routeLineColor.getText())) {
                game.navigationEngine.primarySample.routeMode = Integer.parseInt(routeLineColor.getText());
            }
            if (isInt(routeLineWidth.getText())) {
                game.navigationEngine.primarySample.remainingLength = Integer.parseInt(routeLineWidth.getText());
            }
            if (isInt(routeLineAlpha.getText())) {
                game.navigationEngine.primarySample.travelTime = Integer.parseInt(routeLineAlpha.getText());
            }
            if (isInt(maneuverLineColor.getText())) {
                TileCache.maneuverColorId = Integer.parseInt(maneuverLineColor.getText());
            }
            if (isInt(maneuverLineWidth.getText())) {
                TileCache.maneuverWidthId = Integer.parseInt(maneuverLineWidth.getText());
            }
            if (isInt(maneuverLineAlpha.getText())) {
                TileCache.maneuverAlphaId = Integer.parseInt(maneuverLineAlpha.getText());
            }
            String currentFavorite;
            // Only a changed server name triggers work: lastLoginTime is reset to -1 and
            // game.connectToServer is called while the lock is still held.
            if (!(currentFavorite = navServer.getText()).equals(AppSettings.favoriteName)) {
                AppSettings.favoriteName = currentFavorite;
                AppSettings.lastLoginTime = -1L;
                game.connectToServer();
            }
            if (isInt(repositoryMaxSize.getText())) {
                AppSettings.maxRouteLength = Integer.parseInt(repositoryMaxSize.getText());
            }
            AppSettings.avoidTolls = disableTraffic.isChecked();
            AppSettings.showCompass = trafficWidgetQuickClose.isChecked();
            AppSettings.speedLimitWarning = logGps.isChecked();
            // The user name text is copied as is, empty string included.
            AppSettings.homeName = userName.getText();
            // Combo selections are stored as indexes, matching how the constructor preselected
            // them.
            AppSettings.mapZoomIndex = loggerLevel.getModel().getSelectedIndex();
            AppSettings.routeCount = loggerMethod.getModel().getSelectedIndex();
            if (isInt(loggerBufferSize.getText())) {
                AppSettings.writeBufferSize = Integer.parseInt(loggerBufferSize.getText());
            }
            if (isInt(loggerHttpBufferSize.getText())) {
                AppSettings.readBufferSize = Integer.parseInt(loggerHttpBufferSize.getText());
            }
            String idleTimeText;
            if (isInt(idleTimeText = idleTime.getText())) {
                int seconds = Integer.parseInt(idleTimeText);
                // Seconds times 1000, e.g. 45 gives 45000; an input above 2147483 overflows.
                AppSettings.timeoutMillis = 1000 * seconds;
            }
            // The flag is set on every save, whether or not any value changed.
            AppSettings.settingsDirty = true;
        }
        // Index times step, e.g. index 6 gives 150 percent.
        RouteTracker.scaleFactor = demoMode.getModel().getSelectedIndex() * demoStep;
        int selectedIndex;
        // Index 0 sets ServerParams.loaded to true; any other index sets it to false.
        if ((selectedIndex = searchCountries.getModel().getSelectedIndex()) == 0) {
            ServerParams.loaded = true;
        } else {
            ServerParams.loaded = false;
        }
    }

    /**
     * Shuts the game down with true whenever it is called, whatever manager or command is passed.
     */
    public final void onLayout(DialogContainer manager, Command2 command) {
        game.shutdown(true);
    }

    /**
     * Reports whether Integer.parseInt accepts the text. Null, empty, blank or out-of-range text
     * such as 3000000000 yields false, because parseInt throws NumberFormatException for each;
     * callers then parse the same text a second time.
     */
    private static boolean isInt(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
