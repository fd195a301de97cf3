/*
 * Drives the navigation client from launch to exit on its own thread, between the platform, the
 * server, the GPS and the screens. run() reads the JAD properties, opens the record stores and
 * compares the stored software version. continueStartup() then sets up communication, an optional
 * resource sync and the language, and startApplication() builds the skin, the place repository,
 * the position and route engines and the map; onStartupFinished() shows the main map. The stages
 * meet through initState, which setInitState only raises and awaitInitState waits on under
 * initLock. User commands arrive in onAction by command id, server replies in onMessage and
 * handleData, and timer ids 10 and -77 in onTimer. AppSettings' static values are shared under
 * AppSettings.syncLock and the audit_data store under auditLock, while many map, region and
 * language calls forward to the map canvas or ResourceManager.
 */
package inca.app;

import app.audio.SoundPlayer;
import inca.app.resource.CharsetResource;
import app.chat.text.TextAreaImageData;
import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Command2;
import app.core.Component;
import app.core.Display2;
import app.core.Scheduler;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.sensor.DataSource;
import app.core2.Callback;
import app.core2.Config;
import app.core2.HttpConnection2;
import app.core2.ItemListener;
import app.core2.KeyFilter;
import app.core2.Message;
import app.core2.RecordStorage;
import app.core2.RecordStoreManager;
import app.core2.SensorSink;
import app.core2.StreamSource;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.data.FixSource;
import app.data.PositionFix;
import app.font.BitmapFont;
import app.gps.RouteTracker;
import app.gps.StreamReader;
import app.gps.UdpGpsReceiver;
import app.map.util.GeoMath;
import app.map.util.HyphenCache;
import app.map.util.HyphenData;
import app.map.util.ImageLoader;
import app.map.util.Log;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.network.RequestDispatcher;
import app.place.Place;
import app.report.LocationReport;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.MainMenu;
import app.screen.NotificationQueue;
import app.screen.OptionsMenu;
import app.screen.ScreenManager;
import app.textfield.AutoCompleteTextField;
import app.ui.Globals;
import app.ui.Renderer;

import inca.app.clientapi.ApiActionHandler;
import inca.app.clientapi.ManeuverIcons;
import inca.app.clientapi.PinProvider;
import inca.app.clientapi.UserEntries;
import inca.app.gui.map.MapAction;
import inca.app.gui.map.MapCanvas;
import inca.app.gui.screens.details.ScreenFactory;
import inca.app.gui.screens.map.MapScrollScreen;
import inca.app.gui.screens.myplaces.MyPlacesScreen;
import inca.app.gui.screens.route.RouteLoaderScreen;
import inca.app.gui.screens.route.RouteStartScreen;
import inca.app.gui.sms.LocationSmsSender;
import inca.app.handlers.DataRequestHandler;
import inca.app.handlers.LanguageManager;
import inca.app.handlers.RequestHandlerFactory;
import inca.app.handlers.SessionController;
import inca.app.listener.FileListener;
import inca.app.nav.SmsNotification;
import inca.app.protocol.ConfigRecord;
import inca.app.protocol.FlagRecord;
import inca.app.protocol.RoutePositionRecord;
import inca.app.protocol.RouteWrapper;
import inca.app.resource.ContentDownloader;
import inca.app.resource.CountryEntry;
import inca.app.resource.CountryLoader;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.LanguageInfo;
import inca.app.resource.LanguageResource;
import inca.app.resource.ResourceManager;
import inca.app.resource.ResourceStore;
import inca.app.resource.SoundResource;
import inca.app.settings.AppSettings;
import inca.app.settings.CarouselStore;
import inca.app.settings.TileStorage;
import inca.cache.TileCache;
import inca.cache.TileCacheApi;
import inca.positioning.GuidanceThread;
import inca.positioning.PositionEngine;
import inca.positioning.SendOptions;
import inca.positioning.StatusFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Main application thread.
 *
 * Runs the staged startup, owns storage, communication, GPS, the navigation engine and the map,
 * and dispatches user commands and server responses.
 */
public final class MainApp extends Thread
        implements CommandListener2, KeyFilter, ItemListener, StreamSource, DataSource, SensorSink, Callback, inca.app.resource.DownloadHost,
        app.base.net.ResponseCallback, inca.track.ResourceListener {

    // --- Dependencies & Engines ---

    /** Self reference, used by helper tasks. */
    private MainApp owner;
    /**
     * Created in run() and handed to RequestDispatcher.initialize by initCommunication as the
     * dispatcher's event handler.
     */
    private ProtocolListener commEventHandler;
    /**
     * The platform's main record store manager, set in run(). The settings, the "version" and
     * "audit_data" stores, the user entries, the carousel store and the place repository are all
     * kept in it.
     */
    private RecordStoreManager recordStore;
    /**
     * The platform's backup store, set in run() and given to ResourceManager and ResourceStore;
     * clearStorage empties it together with recordStore.
     */
    private RecordStoreManager fileStore;
    /**
     * Built in startApplication by platform.createLoader. It stays null when the platform gives no
     * player, so the sound methods check it before each use.
     */
    public SoundPlayer soundPlayer;
    /**
     * A PinProvider made in run(). It is also Place's icon source, and it is passed to the route
     * engine, the tile cache and RequestDispatcher.
     */
    private HttpConnection2 connectionManager;
    /**
     * Built on first use by getDataRequestHandler.
     */
    private DataRequestHandler dataRequestHandler;
    /**
     * Built on first use by loadIcon.
     */
    private ManeuverIcons maneuverIcons;

    public Config platform;
    /**
     * Set by shutdown once it has saved. A later shutdown call then returns at once, and saveState
     * no longer writes anything.
     */
    private boolean exiting;
    /**
     * Set by continueStartup when the start cannot pick a language without the user.
     * startApplication then rebuilds the commands, and onLanguageUpdateFinished sends a failed
     * update to LogoutTask or CleanupTask instead of the error dialog.
     */
    private boolean languageSelectionRequired = false;
    /**
     * Usage counters for this run. shutdown(false) stamps them and writes them to record 1 of
     * "audit_data", and the next start sends them through pendingAudit.
     */
    public ConfigRecord usageLog;
    /**
     * The usage record read back from "audit_data" in onStartupFinished and submitted to the
     * server.
     */
    private ConfigRecord pendingAudit;

    // --- State Flags ---

    /** True from the start until the roaming check (the main map's first show fits its start zoom). */
    public boolean autoRefresh = true;
    /**
     * Keeps the roaming dialog of checkRoaming to one showing per run.
     */
    private boolean roamingWarningShown = false;
    /**
     * Set by onMessagesArrived and cleared by markMessagesRead.
     */
    public boolean messagesArrived = false;

    /** Guards reading and writing of the audit record. */
    private Object auditLock;
    private boolean paused = false;
    /**
     * The TileStorage instance. It is made when map data is preloaded, or else on the first
     * getRouteSession call; both paths reuse it once set.
     */
    private Renderer mapDataSource = null;
    /**
     * The sound resource. It is set only when a sound player exists, and openStream and
     * getSoundDuration read it for bank ids.
     */
    private SoundResource soundBank;
    /**
     * Set at the end of onStartupFinished; restoreState uses it so the finishing steps run only
     * once.
     */
    public boolean initialized = false;
    /**
     * The last keep-screen-on value sent to the platform (0 or 1), so onNavigationUpdate calls the
     * platform only when the value changes.
     */
    private byte screenLockState = 0;

    // --- Map Model & State ---

    public LocationRepository locationRepository;
    /**
     * Started in startApplication; releaseResources stops it and sets it to null.
     */
    public PositionEngine gpsReceiver;
    /**
     * Built in startApplication from the guidance controller, the connection, the platform and
     * gpsReceiver, so all of those must exist first.
     */
    public inca.positioning.SessionController navigationEngine;
    /**
     * Created once by getRouteSession; resetMap, clearRoutes, reloadRoutes and onNavigationUpdate
     * use it.
     */
    private TileCacheApi mapView = null;
    /** The tile cache behind mapView; it takes the server's map data (command 41). */
    public TileCache mapEngine;
    /**
     * The MapScrollScreen built in startApplication; the map, zoom and cursor methods below
     * forward to it.
     */
    private MapCanvas mapController = null;
    public NavigationController guidance;
    /**
     * Set by setup, which must run before any createScreen call.
     */
    private ScreenLoader screenController;
    private NotificationQueue notifier = NotificationQueue.getInstance();
    /** The route loading screen while a route is requested; it takes the engine's messages. */
    public FileListener pendingMessage;
    /**
     * The route kind handed to the engine. startNavigating turns 10, 11 and 12 into 14, 15 and 13
     * when it must wait for a position, and the ping, screen and overview choices test these
     * values.
     */
    public byte navigationType;
    /**
     * Whether the engine had a last fix when startNavigating last got that far.
     */
    public boolean gpsAvailable;
    /**
     * Built on first use by getUpdateManager.
     */
    private SessionController updateManager;
    /**
     * Listens for location SMS; openBrowser starts it and releaseResources stops it.
     */
    private LocationSmsSender browser;
    /**
     * One handler reused for every executeCommand call; its arguments are replaced each time.
     */
    private ApiActionHandler commandTask;
    /**
     * Set just before a route request is sent and cleared by stopNavigation; startNavigating stops
     * a running route before it sends a new one.
     */
    private boolean navigating;
    /** True once the main map (101) has been shown; the purchase screen then offers help, not start-up. */
    public boolean navigationStarted;
    /** A stop of the program was asked for from outside (the client API); the main map exits a minute later. */
    public boolean stopRequested;
    /** The JAD's Corridor-Radius, Origin-Radius and Destination-Radius, for each route's options. */
    private int corridorRadius;
    private int originRadius;
    private int destinationRadius;
    /** A list screen opened from the map is not kept on the screen stack when left. */
    public boolean clearOnExit;
    /** The carousel's content downloads and the requests waiting for an authentication. */
    private DownloadManager downloadManager = new DownloadManager();
    /** Battery, signal and clock for the phone data widget (set by the MIDlet). */
    public PhoneStatus phoneStatus;
    /** The route overview's request flag (navigation.MapScreen) and the arrival seen by the navigation screens. */
    public boolean routeRequested;
    /**
     * Cleared each time startNavigating sends a route.
     */
    public boolean destinationReached;
    /** Set by the client API's coordinate request. */
    public boolean externalRequest;
    /** The zoom saved when a list item opens a place on the map, and whether the map was opened from a list. */
    public int screenCount;
    public boolean screenStackActive;
    /** The screen waiting for a place (a country, an address, a saved place is handed to it). */
    private inca.app.listener.LifecycleListener activeOverlay;
    public boolean busy = false;
    /**
     * Set when a route of type 10, 16, 12 or 13 starts, which opens the loading screen in overview
     * form.
     */
    public boolean overviewMode;
    /**
     * Cleared when a route is sent; stopNavigation(true) turns null into "" before the main map is
     * shown.
     */
    public String lastMessage;

    // --- Commands ---

    public Command2 yesCommand = null;
    /**
     * Command 1002: onAction starts a normal shutdown.
     */
    public Command2 noCommand = null;
    /**
     * Command 1005, built in startApplication; onAction passes it on to platform.handleUpgrade.
     */
    public Command2 okCommand = null;
    /**
     * Present only while the start-up language update runs. onLanguageUpdateFinished sets it back
     * to null, and command 1007 asks it to refresh.
     */
    public LanguageManager languageUpdater;
    /**
     * Commands 1003 and 1004 exist only when USE_PRIVACY is set; otherwise these fields stay null.
     */
    private Command2 privacyAcceptCommand = null;
    /**
     * Commands 1011 and 1012 exist only when SHOW_TOLL_WAYS_POP_UP is set.
     */
    private Command2 tollYesCommand = null;
    private Command2 tollNoCommand = null;
    private Command2 privacyDeclineCommand = null;

    /**
     * Set by setCurrentLocation, and cleared by resetSearch and by resetSearchView after a stopped
     * search.
     */
    public Place currentLocation;
    /**
     * Its creation time holds the local wall-clock time set by setClock.
     */
    public Place clockLocation;
    /** The point snapped onto the route (packed map x, y; PinMarker.locate) and the route's heading there (-1 none). */
    public int startupStep;
    /**
     * run() starts routeStep at 0 and routeIndex at -1.
     */
    public int routeStep;
    public int routeIndex;
    /**
     * While true, getRegion returns the selected country as it is instead of choosing one from the
     * map's label.
     */
    public boolean regionOverridden = false;
    /**
     * Screens recorded outside restore mode, in the order they were shown; restoreScreens replays
     * them.
     */
    private Vector screenHistory;
    /**
     * While true, pushScreen and removeScreen leave the history alone, so replaying it does not
     * record it a second time.
     */
    public boolean restoreMode = false;
    /**
     * When set, restoreScreens ends restore mode after its replay.
     */
    public boolean endRestoreAfterReplay = false;
    /**
     * The MapAction kind applied before a restored search results screen (136) is shown.
     */
    public int restoreViewType = 0;
    /**
     * Cleared by stopNavigation.
     */
    public boolean guidanceHidden;
    /** The map screens' place search: 0 start, 1 waiting for a place, 2 requested, 3 shown, 4 stopped. */
    public byte searchState = 0;
    /** The text fields' recent entries, kept in the "user_entries" store. */
    public UserEntries syncManager;
    private PowerManager powerManager;
    /**
     * Receives the places completed by "more info" replies (type 46 in handleData).
     */
    private LocationInfoListener locationInfoListener;
    /** The carousels' persistent properties (widget pages and choices), RMS store "carousel_store". */
    public CarouselStore updateChecker;
    /**
     * Reset to null when the charsets are loaded in startApplication.
     */
    private Hashtable inputMappings = null;
    private int progressSteps = 0;
    /**
     * advanceProgress divides the steps taken so far by this total to get a percentage; for
     * example, 11 steps give 100 * 11 / 22 = 50.
     */
    private static int totalProgressSteps = 22;
    /**
     * Milliseconds between keepalive checks (timer 10). It stays at five minutes until a type 35
     * reply sets another value.
     */
    private int syncInterval = 300000;
    /**
     * Lookups sent by resolveLocation and not yet answered. Each reply removes its request, and a
     * place's record id is not queued twice while one is waiting.
     */
    private Vector pendingLocationRequests;
    private boolean syncRequested = false;

    // Indices of the version parts and the bits reporting a changed part
    private byte majorIndex = 0;
    private byte minorIndex = 1;
    private byte buildIndex = 2;
    /**
     * Each bit is its own power of two, so getVersionChanges can OR them; a minor and a build
     * change together give 2 | 4 = 6.
     */
    private int majorChanged = 1;
    private int minorChanged = 2;
    private int buildChanged = 4;

    /**
     * Start stages in order. awaitInitState returns once the state has reached at least the asked
     * stage, so a later stage also releases the waiters on an earlier one.
     */
    public static int initStepLoad = 1;
    public static int initStepSync = 2;
    public static int initStepReady = 3;
    public static int initStepScreen = 4;
    public static int initStepDone = 5;
    /**
     * Changed only through setInitState and read by awaitInitState.
     */
    private int initState;
    /**
     * Monitor for initState: setInitState notifies on it and awaitInitState waits on it.
     */
    private Object initLock = new Object();

    /**
     * Globals.instance is set first so static helpers such as getPhoneNumber can reach the
     * platform. The thread is named but not started here.
     */
    public MainApp(Config platform) {
        super("Polaris");
        Globals.instance = platform;
        this.platform = platform;
        owner = this;
        powerManager = new PowerManager(this);
    }

    /**
     * Must run before the first createScreen call. A null application name falls back to
     * "Polaris", and the screen loader gets a back reference to this object.
     */
    public final void setup(String appName, ScreenLoader screenController) {
        ServerParams.serverName = appName == null ? "Polaris" : appName;
        this.screenController = screenController;
        this.screenController.setApp(this);
    }

    public final void onMessagesArrived() {
        messagesArrived = true;
    }

    /**
     * Builds the dialog commands with labels fetched from StringPool in the current language, so
     * it runs again after a language is chosen. This object listens to all of them, and onAction
     * tells them apart by id.
     */
    private void createCommands() {
        AppScreen.initCommands();
        yesCommand = new Command2(StringPool.getString(21), 1001);
        yesCommand.setListener(this);
        noCommand = new Command2(StringPool.getString(21), 1002);
        noCommand.setListener(this);
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_PRIVACY")) {
            privacyAcceptCommand = new Command2(StringPool.getString(58), 1003);
            privacyAcceptCommand.setListener(this);
            privacyDeclineCommand = new Command2(StringPool.getString(59), 1004);
            privacyDeclineCommand.setListener(this);
        }
        if (ResourceManager.getInstance().getSettings().getBoolean("SHOW_TOLL_WAYS_POP_UP")) {
            tollYesCommand = new Command2(StringPool.getString(26), 1011);
            tollYesCommand.setListener(this);
            tollNoCommand = new Command2(StringPool.getString(27), 1012);
            tollNoCommand.setListener(this);
        }
    }

    /**
     * The last start stage. It selects the stored language and starts the session controller. Only
     * when all resources and the charsets are loaded does it set up the skin and the engines and
     * raise the init state to initStepScreen. If anything is missing, it stops the session
     * controller, marks the start done and shows a dialog whose only command ends the program.
     */
    public final void startApplication() {
        if (AppSettings.preloadMapData) {
            if (mapDataSource == null) {
                mapDataSource = TileStorage.getInstance(this);
            }
            // With preloading on, the tile storage is created now rather than on the map's first
            // request.
            mapDataSource.addListener(null);
        }
        ResourceManager config;
        (config = ResourceManager.getInstance()).isLanguageLoaded();
        String language = AppSettings.languageCode;
        // The stored language is selected before the session controller begins.
        ResourceManager.getInstance().getLanguages().selectLanguage(language);
        SessionController manager = getUpdateManager();
        advanceProgress(1);
        manager.begin();
        boolean loaded;
        // loaded is true here only when every resource is loaded, and it becomes false below when
        // the charsets are missing.
        if (loaded = config.isAllLoaded()) {
            MainApp app = this;
            boolean ready;
            if (!ResourceManager.getInstance().isCharsetLoaded()) {
                ready = false;
            } else {
                TextAreaImageData primary = ResourceManager.getInstance().getCharsets().primaryCharset;
                TextAreaImageData secondary = ResourceManager.getInstance().getCharsets().secondaryCharset;
                boolean arabic = AppSettings.languageCode.equals("ar");
                SkinRenderer.getInstance().setMode(usesDefaultFont());
                SkinRenderer.getInstance().setRTL(arabic);
                // When the user last chose the other input layout, the two charsets trade places
                // so that layout is primary again; primary then refers to the new primary charset.
                if (AppSettings.inputLayout != null && !AppSettings.inputLayout.equalsIgnoreCase(primary.key)) {
                    ResourceManager.getInstance().getCharsets().primaryCharset = secondary;
                    ResourceManager.getInstance().getCharsets().secondaryCharset = primary;
                    primary = secondary;
                }
                // The text fields take the active layout's mode prompts (as CharsetResource gives
                // them; the direction comes from the charset's code letter).
                AutoCompleteTextField.setPromptData(primary.labels, primary.imagePaths, true);
                app.inputMappings = null;
                ready = true;
            }
            loaded = ready;
            if (ready) {
                advanceProgress(1);
                // The skin gets its background, scroll frame and combo images again, as
                // continueStartup set them, plus the button frames that were not set there.
                SkinRenderer skin;
                (skin = SkinRenderer.getInstance()).setBackground(ImageLoader.loadImage("/i/gui/general/popup_strip.png", false));
                ImageLoader.loadImage("/i/gui/general/screen_strip.png", false);
                skin.setFrameImages(ImageLoader.loadImage("/i/gui/scroll/scroll_top.png", false),
                        ImageLoader.loadImage("/i/gui/scroll/scroll_center.png", false),
                        ImageLoader.loadImage("/i/gui/scroll/scroll_bottom.png", false));
                skin.setBottomFrameImages(ImageLoader.loadImage("/i/gui/button/btn_left.png", false), ImageLoader.loadImage("/i/gui/button/btn_hseg.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_right.png", false));
                skin.setTopFrameImages(ImageLoader.loadImage("/i/gui/button/btn_left_dis.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_hseg_dis.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_right_dis.png", false));
                skin.setLeftFrameImages(ImageLoader.loadImage("/i/gui/button/btn_left_sel.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_hseg_sel.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_right_sel.png", false));
                skin.setCenterFrameImages(ImageLoader.loadImage("/i/gui/button/btn_left.png", false), ImageLoader.loadImage("/i/gui/button/btn_hseg.png", false),
                        ImageLoader.loadImage("/i/gui/button/combo_right.png", false));
                skin.setRightFrameImages(ImageLoader.loadImage("/i/gui/button/btn_left_dis.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_hseg_dis.png", false),
                        ImageLoader.loadImage("/i/gui/button/combo_right_dis.png", false));
                skin.setBottomCenterImages(ImageLoader.loadImage("/i/gui/button/btn_left_sel.png", false),
                        ImageLoader.loadImage("/i/gui/button/btn_hseg_sel.png", false),
                        ImageLoader.loadImage("/i/gui/button/combo_right_sel.png", false));
                // The check box and radio images are loaded once with true and once with false,
                // and each set is handed to the skin.
                BaseImage checked = ImageLoader.loadImage("/i/gui/check_box/cb_checked.png", true);
                BaseImage unchecked = ImageLoader.loadImage("/i/gui/check_box/cb_unchecked.png", true);
                BaseImage checkedDisabled = ImageLoader.loadImage("/i/gui/check_box/cb_checked_dis.png", true);
                BaseImage uncheckedDisabled = ImageLoader.loadImage("/i/gui/check_box/cb_unchecked_dis.png", true);
                ImageLoader.loadImage("/i/gui/check_box/cb_checked_sel.png", true);
                ImageLoader.loadImage("/i/gui/check_box/cb_unchecked_sel.png", true);
                skin.setStripImages(checked, unchecked, checkedDisabled, uncheckedDisabled);
                BaseImage radioChecked = ImageLoader.loadImage("/i/gui/rb/rb_checked.png", true);
                BaseImage radioUnchecked = ImageLoader.loadImage("/i/gui/rb/rb_unchecked.png", true);
                BaseImage radioCheckedDisabled = ImageLoader.loadImage("/i/gui/rb/rb_checked_dis.png", true);
                BaseImage radioUncheckedDisabled = ImageLoader.loadImage("/i/gui/rb/rb_unchecked_dis.png", true);
                ImageLoader.loadImage("/i/gui/rb/rb_checked_sel.png", true);
                ImageLoader.loadImage("/i/gui/rb/rb_unchecked_sel.png", true);
                skin.setButtonImages(radioChecked, radioUnchecked, radioCheckedDisabled, radioUncheckedDisabled);
                BaseImage plainChecked = ImageLoader.loadImage("/i/gui/check_box/cb_checked.png", false);
                BaseImage plainUnchecked = ImageLoader.loadImage("/i/gui/check_box/cb_unchecked.png", false);
                BaseImage plainCheckedDisabled = ImageLoader.loadImage("/i/gui/check_box/cb_checked_dis.png", false);
                BaseImage plainUncheckedDisabled = ImageLoader.loadImage("/i/gui/check_box/cb_unchecked_dis.png", false);
                ImageLoader.loadImage("/i/gui/check_box/cb_checked_sel.png", false);
                ImageLoader.loadImage("/i/gui/check_box/cb_unchecked_sel.png", false);
                skin.setStripImages(plainChecked, plainUnchecked, plainCheckedDisabled, plainUncheckedDisabled);
                BaseImage plainRadioChecked = ImageLoader.loadImage("/i/gui/rb/rb_checked.png", false);
                BaseImage plainRadioUnchecked = ImageLoader.loadImage("/i/gui/rb/rb_unchecked.png", false);
                BaseImage plainRadioCheckedDisabled = ImageLoader.loadImage("/i/gui/rb/rb_checked_dis.png", false);
                BaseImage plainRadioUncheckedDisabled = ImageLoader.loadImage("/i/gui/rb/rb_unchecked_dis.png", false);
                ImageLoader.loadImage("/i/gui/rb/rb_checked_sel.png", false);
                ImageLoader.loadImage("/i/gui/rb/rb_unchecked_sel.png", false);
                skin.setButtonImages(plainRadioChecked, plainRadioUnchecked, plainRadioCheckedDisabled, plainRadioUncheckedDisabled);
                BaseImage comboMarker = ImageLoader.loadImage("/i/gui/combo/combo_marker.png", false);
                skin.setHeaderImages(comboMarker, ImageLoader.loadImage("/i/gui/combo/combo_marker_sel.png", false));
                skin.setFooterImages(ImageLoader.loadImage("/i/gui/combo/combo_marker_trans.png", false), comboMarker);
                advanceProgress(1);
                MainApp app2 = this;
                okCommand = new Command2(StringPool.getString(26), 1005);
                app2.okCommand.setListener(app2);
                app2.pendingLocationRequests = new Vector();
                app2.screenHistory = new Vector();
                HyphenData.language = AppSettings.languageCode;
                // Places are loaded from recordStore before the SMS sender and API handler, which
                // read them, are built.
                app2.locationRepository = new LocationRepository(app2);
                app2.locationRepository.load(app2.recordStore);
                app2.browser = new LocationSmsSender(app2);
                // Received location SMS come back through onLoadLayers, plain ones through onLoad
                app2.browser.callback = app2;
                app2.commandTask = new ApiActionHandler(app2, app2.browser);
                RequestHandlerFactory.init(app2);
                app2.lastMessage = null;
                // Order matters here. The position engine exists before the route engine that
                // takes it, the guidance controller is attached only after the engine is built,
                // and GPS starts after the map screen exists.
                app2.gpsReceiver = new PositionEngine(app2);
                app2.gpsReceiver.setSensor(new FixSensor());
                app2.guidance = new NavigationController();
                app2.navigationEngine = new inca.positioning.SessionController(app2.guidance, app2.connectionManager, app2.platform, app2.gpsReceiver);
                app2.navigationEngine.setPhase(ResourceManager.getInstance().getSettings().getInt("PEDESTRIAN_VIBRATION_ALERT_DURATION"));
                app2.guidance.attach(app2);
                app2.navigationEngine.setIntervals(20, 15);
                // The second limit is one and a half times the height of the extra-large bold
                // font; a height of 20 gives 30.
                app2.navigationEngine.updateLimits(120, (int) (1.5 * BitmapFont.createFont("size=exlarge,style=bold").getHeight()));
                app2.mapController = new MapScrollScreen(app2);
                app2.gpsReceiver.start();
                // The first keepalive check comes after one interval (300000 ms unless changed);
                // onTimer then schedules the following ones.
                TimerThread.schedule(10, app2, app2.syncInterval);
                advanceProgress(2);
                // The platform's loader is used as the sound player. Without one, the sound bank
                // is not taken and the volume is not set.
                soundPlayer = (SoundPlayer) platform.createLoader(this);
                if (soundPlayer != null) {
                    soundBank = config.getSounds();
                    byte volume = AppSettings.volume;
                    MainApp app3 = this;
                    if (soundPlayer != null) {
                        app3.soundPlayer.setLevel(volume);
                    }
                }
                // Commands were built in run() before a language was picked. They are rebuilt so
                // their labels are fetched again from StringPool.
                if (languageSelectionRequired) {
                    createCommands();
                }
                // Wakes the threads waiting for stage 4 or a lower one, and adds two progress
                // steps.
                setInitState(initStepScreen);
            }
        }
        // The dialog's command is yesCommand (1001), so confirming it hides the dialog and shuts
        // down.
        if (!loaded) {
            manager.stop();
            setInitState(initStepDone);
            new DialogContainer(StringPool.getString(361), null, yesCommand).attachToScreen();
            advanceProgress(4);
        }
    }

    /**
     * Finishes the start on first reaching the main map. The main map is shown, GPS runs or pauses
     * according to the user's settings, the usage record saved at the last exit is sent once, and
     * the SMS listener starts; initialized is set last.
     */
    public final void onStartupFinished() {
        System.gc();
        showMainMenu(true);
        navigationStarted = true;
        if (AppSettings.gpsAutoStart && AppSettings.gpsAllowed) {
            gpsReceiver.resumeTracking();
        } else {
            gpsReceiver.pause();
        }
        int step = 1;
        MainApp app = this;
        pendingAudit = new ConfigRecord();
        RecordStorage record = null;
        // The audit store is read under auditLock because shutdown writes the same record under
        // it.
        synchronized (app.auditLock) {
            try {
                byte[] data;
                // Only record 1 is read. It is emptied before the submit, so the same counters are
                // not sent again at the next start.
                if ((record = app.recordStore.openStore("audit_data", false)) != null && record.getNumRecords() > 0 && (data = record.getRecord(1)) != null
                        && data.length > 0) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    app.pendingAudit.readFrom(input);
                    record.updateRecord(1, null, 0, 0);
                    MainApp app2 = app;
                    RequestDispatcher.getInstance().submit(app2.pendingAudit, app2);
                }
            } catch (Exception e) {
                // A record that cannot be read leads to deleting the whole store, so the next
                // start does not hit it again; the store is closed before the delete.
                if (record != null) {
                    record.close();
                    try {
                        MainApp app2 = app;
                        app.recordStore.deleteStore("audit_data");
                    } catch (Exception ignored) {}
                }
            } finally {
                if (record != null) {
                    record.close();
                }
            }
        }
        // This object becomes both platform callbacks.
        platform.setCallbacks(this, this);
        openBrowser();
        initialized = true;
        ResourceManager.getInstance().getSettings().getBoolean("SHOW_TOLL_WAYS_POP_UP");
        platform.onStartupComplete();
    }

    public final HttpConnection2 getConnectionProvider() {
        return connectionManager;
    }

    /** Starts listening for incoming location SMS (requests and shared places). */
    public final void openBrowser() {
        browser.startListening();
    }

    /**
     * Runs the API handler's command on the UI thread and, from another thread, waits for it to
     * finish; the result is always null.
     */
    public final String executeCommand(String[] args) {
        commandTask.setArgs(args);
        runOnUi(commandTask);
        return null;
    }

    /** An invocation by another application: its NAME=value arguments run as a command. */
    public final String accept(String[] values) {
        return executeCommand(values);
    }

    /** Another application invoked this one: it comes to the front before the command runs. */
    public final void requestReceived() {
        platform.launch();
    }

    /** A position from the cell needs a cell id the platform can read. */
    public final boolean isAvailable() {
        LocationReport report = new LocationReport();
        platform.fillReport(report);
        return report.valid;
    }

    public final void fillReport(LocationReport report) {
        platform.fillReport(report);
    }

    /**
     * The fix stream: an NMEA stream when the JAD names one (GPS-Stream, e.g. a Bluetooth
     * receiver), else the phone's Location API when it has a provider, else the UDP feed on
     * UDP-GPS-Port. The demo drive is built by PositionEngine itself.
     */
    public final FixSource openRouteTracker() {
        String url = getAppProperty("GPS-Stream");
        if (url != null && url.length() > 0) {
            return new StreamReader(url);
        }
        FixSource located = platform.getFixSource();
        if (located != null) {
            return located;
        }
        return new UdpGpsReceiver();
    }

    /**
     * Ends the program. The normal path (immediate false) writes the usage record, saves settings,
     * entries and places within up to ten seconds, saves the carousels and closes the sound store.
     * It then leaves the rest to a ReconnectThread, with a ten-second fallback timer. The
     * immediate path releases resources, stops the timers and exits at once. Once exiting is set,
     * further calls return at once.
     */
    public final void shutdown(boolean immediate) {
        if (exiting) {
            return;
        }
        platform.prepareExit();
        AppScreen current;
        if ((current = ScreenManager.getCurrentScreen()) != null) {
            current.setCommand((Command2) null);
        }
        if (!immediate) {
            if (usageLog != null) {
                ResourceManager config;
                CustomizationLoader properties;
                if ((config = ResourceManager.getInstance()) != null && (properties = config.getSettings()) != null) {
                    // The usage record is labelled with the FIRST_LANGUAGE setting when the
                    // settings are loaded.
                    usageLog.label = properties.getString("FIRST_LANGUAGE");
                }
                // Value 100 is the exit time in whole seconds, milliseconds divided by 1000, so
                // 5,999 ms gives 5; value 102 is set to 0.
                usageLog.setValue(100, (int) (System.currentTimeMillis() / 1000L));
                usageLog.setValue(102, 0);
                int step = 1;
                MainApp app = this;
                synchronized (auditLock) {
                    if (app.usageLog != null) {
                        try {
                            RecordStorage record;
                            if ((record = app.recordStore.openStore("audit_data", true)) != null) {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                DataOutputStream output = new DataOutputStream(buffer);
                                int written = 0;
                                // A new store gets two empty records, so record 1 exists for
                                // updateRecord.
                                if (record.getNumRecords() == 0) {
                                    for (int slot = 1; slot < 3; slot++) {
                                        record.addRecord(null, 0, 0);
                                    }
                                }
                                // Of slots 1 and 2 only the odd one writes, so the usage record
                                // goes to record 1 and record 2 stays as it is.
                                for (int slot = 1; slot < 3; slot++) {
                                    if ((slot & 1) != 0) {
                                        app.usageLog.mode = 1;
                                        app.usageLog.write(output);
                                        byte[] data = buffer.toByteArray();
                                        record.updateRecord(1, data, 0, data.length);
                                    }
                                }
                                record.close();
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            // saveState runs before exiting is set, because it writes nothing once exiting is
            // true.
            saveState(10000, true);
            ResourceManager config;
            if ((config = ResourceManager.getInstance()) != null) {
                // The carousels' store writes itself only when it changed
                CarouselStore routeCache;
                if ((routeCache = updateChecker) != null) {
                    routeCache.save();
                }
                SoundResource sounds;
                if ((sounds = config.getSounds()) != null && sounds.isStoreOpen()) {
                    sounds.closeSoundStore();
                }
            }
        }
        exiting = true;
        if (immediate) {
            releaseResources();
            TimerThread.stopAll();
            platform.exit();
            return;
        }
        // Exit for sure after ten seconds even if the shutdown thread hangs
        TimerToken timeout = TimerThread.schedule(-77, this, 10000);
        // Timer id -77 comes back to onTimer, which exits once TimerThread.stopAll reports
        // success.
        new ReconnectThread(this, timeout).start();
    }

    /**
     * Each release step has its own try, so a failure in one still lets the others run.
     */
    private void releaseResources() {
        try {
            mapController.dispose();
        } catch (Exception ignored) {}
        try {
            if (gpsReceiver != null) {
                gpsReceiver.requestStop();
                gpsReceiver = null;
            }
        } catch (Exception ignored) {}
        try {
            if (soundPlayer != null) {
                soundPlayer.start();
            }
        } catch (Exception ignored) {}
        try {
            RequestDispatcher.shutdown();
        } catch (Exception ignored) {}
        if (browser != null) {
            browser.stopListening();
        }
    }

    /**
     * Timer callback; it returns false for every id. Timer 10 is the keepalive. Once the
     * dispatcher has been idle for a full interval, it sends a ping when the route engine is
     * connected and otherwise schedules another full interval. Before that point it waits out the
     * rest of the interval.
     */
    public final boolean onTimer(int timerId) {
        switch (timerId) {
            // Timeout set by shutdown(false). It ends the process only when Scheduler.stopAll reports
            // success.
            case -77:
                if (TimerThread.stopAll()) {
                    platform.exit();
                }
                break;
            case 10:
                {
                    MainApp app = this;
                    long idleTime;
                    // Idle long enough: for example, 300000 ms idle against the default interval
                    // of 300000 ms.
                    if ((idleTime = RequestDispatcher.getInstance().getIdleTime()) >= app.syncInterval) {
                        if (app.navigationEngine != null && app.navigationEngine.isConnected()) {
                            FlagRecord ping = new FlagRecord();
                            // The ping's value is 1 for types 10 and 16, 2 for types 11 and 17,
                            // and left as built for any other type.
                            if (app.navigationType != 10 && app.navigationType != 16) {
                                if (app.navigationType == 11 || app.navigationType == 17) {
                                    ping.value = 2;
                                }
                            } else {
                                ping.value = 1;
                            }
                            RequestDispatcher.getInstance().submit(ping, app);
                            // No timer is set after a ping; handleData sets the next one when a
                            // type 35 reply arrives.
                            break;
                        }
                        TimerThread.schedule(10, app, app.syncInterval);
                        break;
                    }
                    int remaining;
                    // Not idle long enough yet: an interval of 300000 and 120000 ms idle leave
                    // 180000 ms to wait.
                    if ((remaining = app.syncInterval - (int) idleTime) > 0) {
                        TimerThread.schedule(10, app, remaining);
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * The icon object is built on first use; only the icon id and the size reach
     * ManeuverIcons.getManeuverIcon.
     */
    public final BaseImage loadIcon(int iconId, Hashtable attributes, byte size) {
        MainApp app = this;
        if (this.maneuverIcons == null) {
            app.maneuverIcons = new ManeuverIcons(app);
        }
        ManeuverIcons icons = app.maneuverIcons;
        return ManeuverIcons.getManeuverIcon(iconId, null, size);
    }

    /** True once the start has finished and the main screen shows. */
    public final boolean isReady() {
        return initialized;
    }

    public final String getAppProperty(String key) {
        String value = null;
        if (key != null) {
            value = platform.getAppProperty(key);
        }
        return value;
    }

    public final boolean isSoundPlaying() {
        boolean playing = false;
        if (soundPlayer != null) {
            // A player that is not ready counts as playing.
            playing = !soundPlayer.isReady();
        }
        return playing;
    }

    /**
     * The sound id is first mapped through HyphenData.getCharClass. The method returns true
     * without playing when there is no player or the mapped id is negative.
     */
    public final boolean playSound(int soundId) {
        boolean played = true;
        int[] sounds;
        (sounds = new int[1])[0] = HyphenData.getCharClass(soundId);
        if (soundPlayer != null && sounds[0] >= 0) {
            played = soundPlayer.contains(sounds, 1);
        }
        return played;
    }

    /**
     * Hands the ids and their count to the player; returns true when there is no player.
     */
    public final boolean playSounds(int[] sounds, int count, int priority) {
        boolean played = true;
        if (soundPlayer != null) {
            played = soundPlayer.contains(sounds, count);
        }
        return played;
    }

    /**
     * Acts only when the value changes: the setting is stored, and the player is enabled or
     * disabled to match.
     */
    public final void setMute(boolean muted) {
        if (muted != AppSettings.muted) {
            AppSettings.muted = muted;
            if (soundPlayer != null) {
                soundPlayer.setEnabled(!muted);
            }
        }
    }

    public final void endRestoreIfActive() {
        if (restoreMode) {
            clearScreenHistory();
        }
    }

    /**
     * Ends restore mode and forgets every recorded screen.
     */
    public final void clearScreenHistory() {
        restoreMode = false;
        screenHistory.removeAllElements();
    }

    public final void pushScreen(AppScreen form) {
        if (!restoreMode) {
            screenHistory.addElement(form);
        }
    }

    public final void removeScreen(AppScreen form) {
        if (!restoreMode) {
            screenHistory.removeElement(form);
        }
    }

    /**
     * True only in restore mode with at least one recorded screen.
     */
    public final boolean hasScreens() {
        if (restoreMode && screenHistory.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Replays the recorded history. Every screen but the last is pushed onto the stack without
     * being shown, then the last is shown; with three recorded screens, two are pushed and the
     * third is shown.
     */
    public final void restoreScreens() {
        for (int index = 0; index < screenHistory.size() - 1; index++) {
            AppScreen form = (AppScreen) screenHistory.elementAt(index);
            if (form != null) {
                ScreenManager.pushScreen(form);
            }
        }
        if (screenHistory.size() > 0) {
            AppScreen last;
            // The search results screen is AddressListScreen (136)
            if ((last = (AppScreen) screenHistory.elementAt(screenHistory.size() - 1)).screenIndex == 136) {
                new MapAction(restoreViewType).apply(this);
            }
            last.show();
        }
        if (endRestoreAfterReplay) {
            restoreMode = false;
        }
    }

    /**
     * Starts a route from the repository's origin to its destination. It returns null once the
     * route is requested or waiting for a position, and otherwise a message to show; a missing
     * destination throws. Without an origin, the engine's last fix is used. Without a fix, types
     * 10, 11 and 12 switch to their waiting kinds and open screen 118, while other types return a
     * message.
     */
    public final String startNavigating() {
        // The image and hyphen caches are emptied to make room for the route
        ImageLoader.clearCache();
        HyphenCache.clearCache();
        System.gc();
        MainApp app = this;
        // A disabled transport mode shows the purchase screen (126) with the packages and starts
        // nothing.
        if (!AppSettings.driveEnabled && app.navigationType == 11 || !AppSettings.walkEnabled && app.navigationType == 10
                || !AppSettings.mixedEnabled && (app.navigationType == 17 || app.navigationType == 16)
                || !AppSettings.transitEnabled && (app.navigationType == 12 || app.navigationType == 13)) {
            app.showUpdatePrompt();
            return null;
        }
        app.pendingMessage = null;
        Place origin = app.locationRepository.origin;
        Place destination;
        if ((destination = app.locationRepository.destination) == null) {
            throw new IllegalArgumentException("locationRepository.m_currDestination is null. we can't start navigation when the destination is null!!");
        }
        // The destination joins the recent list before any check, so it is kept even when the
        // route does not start.
        addRecentDestination(destination);
        PositionFix position = app.navigationEngine.getLastFix();
        app.gpsAvailable = position != null;
        // No origin and no fix: type 13 returns string 601. Types other than 10, 11 and 12 return
        // string 183 when the GPS receiver has a latest fix, and string 184 otherwise.
        if (origin == null) {
            if (position == null) {
                if (app.navigationType == 13) {
                    return StringPool.getString(601);
                }
                if (app.navigationType != 10 && app.navigationType != 11 && app.navigationType != 12) {
                    if (app.gpsReceiver.getLatestFix() != null) {
                        return StringPool.getString(183);
                    }
                    return StringPool.getString(184);
                }
                if (app.navigating) {
                    app.stopNavigation(false);
                }
                // Without a position the route starts once GPS delivers one
                switch (app.navigationType) {
                    case 10:
                        app.navigationType = 14;
                        break;
                    case 11:
                        app.navigationType = 15;
                        break;
                    case 12:
                        app.navigationType = 13;
                        break;
                    default:
                        {
                            new StringBuffer().append("Polaris - navigate():incorrect navigation type received: ")
                                    .append(app.navigationType).toString();
                            break;
                        }
                }
                RouteStartScreen waitScreen;
                (waitScreen = (RouteStartScreen) app.createScreen(118)).show();
                return null;
            }
            // The fix becomes the origin and is stored in the repository.
            origin = new Place(position);
            app.locationRepository.setOrigin(origin);
        }
        // Origin and destination at the same point return string 307.
        if (origin.latitude == destination.latitude && origin.longitude == destination.longitude) {
            return StringPool.getString(307);
        }
        SendOptions options;
        (options = new SendOptions()).type = AppSettings.routePreference;
        // The route matching radii come from the JAD
        options.corridorRadius = app.corridorRadius;
        options.originRadius = app.originRadius;
        options.destinationRadius = app.destinationRadius;
        options.mode = AppSettings.vehicleType;
        // A walk (type 10, the walk gate's, 14, its instructions from a picked start, and 16, its
        // demo) is guided on the pedestrian screen 130 (NavigationController), a drive on the car
        // screen.
        options.ready = app.navigationType == 10 || app.navigationType == 14 || app.navigationType == 16;
        options.maxCount = AppSettings.routeVariant;
        MainApp app2 = app;
        // Avoid flags 1, 2, 4 and 8 add rules of types 0 to 3 with weight 99; type 2 also needs
        // SHOW_AVOID_FERRIES. For example, flags 9 (1 and 8) add types 0 and 3.
        Vector avoidRules = new Vector();
        if (AppSettings.isAvoidFlagSet(1)) {
            addAvoidRule(avoidRules, (byte) 0, (short) 99, false);
        }
        if (AppSettings.isAvoidFlagSet(2)) {
            addAvoidRule(avoidRules, (byte) 1, (short) 99, false);
        }
        if (ResourceManager.getInstance().getSettings().getBoolean("SHOW_AVOID_FERRIES") && AppSettings.isAvoidFlagSet(4)) {
            addAvoidRule(avoidRules, (byte) 2, (short) 99, false);
        }
        if (AppSettings.isAvoidFlagSet(8)) {
            addAvoidRule(avoidRules, (byte) 3, (short) 99, false);
        }
        // With SHOW_AVOID_PA, rule types 4, 5 and 6 are always sent. They have weight 99 and are
        // strict when flag 16 is set, and otherwise weight 1 and not strict.
        if (ResourceManager.getInstance().getSettings().getBoolean("SHOW_AVOID_PA")) {
            if (AppSettings.isAvoidFlagSet(16)) {
                addAvoidRule(avoidRules, (byte) 4, (short) 99, true);
                addAvoidRule(avoidRules, (byte) 5, (short) 99, true);
                addAvoidRule(avoidRules, (byte) 6, (short) 99, true);
            } else {
                addAvoidRule(avoidRules, (byte) 4, (short) 1, false);
                addAvoidRule(avoidRules, (byte) 5, (short) 1, false);
                addAvoidRule(avoidRules, (byte) 6, (short) 1, false);
            }
        }
        options.restrictions = avoidRules;
        options.primaryFlag = AppSettings.trafficAware;
        options.secondaryFlag = AppSettings.realtimeTraffic && AppSettings.trafficEnabled;
        // Transit is preferred only when it is not disabled and is enabled.
        options.preferred = AppSettings.transitDisabled ? false : AppSettings.transitEnabled;
        options.distance = AppSettings.maxWalkDistance;
        // A running route is stopped first, without returning to the main map.
        if (app.navigating) {
            app.stopNavigation(false);
        }
        app.lastMessage = null;
        String error = null;
        app.navigating = true;
        app.destinationReached = false;
        // The route key joins the user id and the current time, such as "42@1000" for user 42 at
        // time 1000.
        String routeKey = new StringBuffer().append(String.valueOf(AppSettings.userId)).append('@')
                .append(String.valueOf(System.currentTimeMillis())).toString();
        int result;
        // A negative engine result is reported as text. Otherwise the history is cleared and the
        // loading screen opens, in overview form for types 10, 16, 12 and 13.
        if ((result = app.navigationEngine.sendMessage(origin, destination, options, app.navigationType, routeKey)) < 0) {
            error = new StringBuffer().append("Unexpected Navigation Engine error, code=").append(result).toString();
        } else {
            app.clearScreenHistory();
            if (app.navigationType != 10 && app.navigationType != 16 && app.navigationType != 12 && app.navigationType != 13) {
                app.showNavigationScreen(false);
            } else {
                app.overviewMode = true;
                app.showNavigationScreen(true);
            }
        }
        return error;
    }

    /**
     * The loading screen becomes pendingMessage, so the engine's messages reach it.
     */
    public final void showNavigationScreen(boolean overview) {
        RouteLoaderScreen screen;
        (screen = (RouteLoaderScreen) createScreen(131)).updateInfoBubble(overview);
        screen.show();
        pendingMessage = screen;
    }

    /**
     * Asks for confirmation; command 1006 then stops the route and returns to the main map.
     */
    public final void confirmStopNavigation(boolean modal) {
        Command2 command;
        (command = new Command2(StringPool.getString(26), 1006)).setListener(this);
        DialogContainer dialog;
        // The dialog holds the screen until a command closes it, modal or not
        (dialog = new DialogContainer(StringPool.getString(279), command, null)).attachToScreen();
    }

    /**
     * Stops the route: the flags, caches and guidance are reset before the engine session stops.
     * With showMain, the screen stack is emptied and the main map (101) opened; otherwise the map
     * is reset in place. Sound is unmuted in both cases.
     */
    public final void stopNavigation(boolean showMain) {
        navigating = false;
        guidanceHidden = false;
        ImageLoader.clearCache();
        HyphenCache.clearCache();
        guidance.reset();
        navigationEngine.stopSession();
        if (showMain) {
            if (lastMessage == null) {
                lastMessage = "";
            }
            ScreenManager.popAll();
            createScreen(101).show();
        } else {
            resetMap();
        }
        setMute(false);
    }

    /**
     * Resets the engine, drops the route overlays and has the map drawn again.
     */
    public final void resetMap() {
        navigationEngine.reset();
        mapView.clearOverlays();
        mapView.invalidate();
    }

    /**
     * On the first call, creates the tile cache, sharing the preloaded tile storage when there is
     * one, and starts it; later calls return the same view.
     */
    public final TileCacheApi getRouteSession() {
        if (mapView == null) {
            if (mapDataSource == null) {
                mapDataSource = TileStorage.getInstance(this);
            }
            mapView = TileCache.create(mapDataSource, connectionManager);
            mapEngine = TileCache.instance;
            mapEngine.start();
        }
        return mapView;
    }

    public static RequestDispatcher getPlatform() {
        return RequestDispatcher.getInstance();
    }

    /**
     * Picks the server URL and initializes RequestDispatcher with it. A stored URL of three or
     * more characters is used as it is. Otherwise the SERVER_URL setting is tried, then the
     * Param-Server property, and then, with USE_SELECT_URL, an entry of Param-Server-Single-Build
     * chosen by the SMSC number's country prefix. The URL found this way is stored back in
     * AppSettings.
     */
    public final void initCommunication() {
        String serverUrl;
        if ((serverUrl = AppSettings.serverUrl) == null || serverUrl.length() < 3) {
            if ((serverUrl = ResourceManager.getInstance().getSettings().getString("SERVER_URL")) == null || serverUrl.length() < 3) {
                serverUrl = platform.getAppProperty("Param-Server");
            }
            String serverList;
            if (ResourceManager.getInstance().getSettings().getBoolean("USE_SELECT_URL") && (serverList = platform.getAppProperty("Param-Server-Single-Build")) != null) {
                // Entries are separated by ';', fields by '@': the first lists country prefixes, the third the server
                String selected = null;
                MainApp app = this;
                String smsc = System.getProperty("wireless.messaging.sms.smsc");
                // The country code is the first two digits of the SMSC number with a leading '+'
                // removed, e.g. "+4478" gives "44".
                // Without an SMSC number no entry can match.
                if (smsc != null && smsc.startsWith("+")) {
                    smsc = smsc.substring(1);
                }
                String prefix;
                // An SMSC number shorter than two digits gives an empty prefix.
                String countryCode = prefix = smsc != null && smsc.length() >= 2 ? smsc.substring(0, 2) : "";
                Vector entries = split(serverList, ';');
                for (int index = 0; smsc != null && index < entries.size(); index++) {
                    Vector fields;
                    String codesField;
                    String codes;
                    Vector codeList;
                    // For example, an entry "c=44,33@x@u=srv1" lists prefixes 44 and 33, so a
                    // prefix of "44" matches and selects "srv1". The first matching entry wins.
                    if ((codeList = split(codes = (codesField = (fields = split(entries.elementAt(index).toString(), '@')).elementAt(0)
                            .toString()).substring(codesField.indexOf("=") + 1), ',')).contains(countryCode)) {
                        String urlField;
                        String url;
                        selected = url = (urlField = fields.elementAt(2).toString()).substring(urlField.indexOf("=") + 1);
                        break;
                    }
                }
                // When no entry matches, the server found above stays.
                if (selected != null) {
                    serverUrl = selected;
                }
            }
            // Stored in AppSettings, so later calls take this value from the first check.
            synchronized (AppSettings.syncLock) {
                AppSettings.serverUrl = serverUrl;
                AppSettings.settingsDirty = true;
            }
        }
        CustomizationLoader properties;
        // Whether cell ids are collected and whether the access point changes with the setting
        // come from the settings; the other arguments are fixed.
        boolean collectCellId = (properties = ResourceManager.getInstance().getSettings()).getBoolean("COLLECT_CELL_ID");
        RequestDispatcher.initialize(commEventHandler, connectionManager, serverUrl, 2, 4, true, collectCellId, ResourceManager.getInstance().getSettings().getBoolean("CHANGE_APN_ON_SETTING"));
    }

    /** Saves the stores one after the other while time remains; returns the time spent. */
    private int saveState(int timeout, boolean force) {
        // With an empty screen stack nothing is saved and 0 is returned. While exiting, nothing is
        // saved and the timeout is returned as given.
        if (!(ScreenManager.getStackSize() > 0)) {
            return 0;
        }
        long elapsed = timeout;
        if (!exiting) {
            long now;
            long start = now = System.currentTimeMillis();
            // Each save runs only while budget remains, and the time of a save that wrote
            // something is taken off the budget. A budget of 10000 ms and a 300 ms settings save
            // leave 9700 ms for the user entries.
            if (timeout > 0 && AppSettings.saveIfDirty()) {
                long later = System.currentTimeMillis();
                timeout = (int) (timeout - (later - now));
                now = later;
            }
            if (timeout > 0 && syncManager.save()) {
                long later = System.currentTimeMillis();
                timeout = (int) (timeout - (later - now));
                now = later;
            }
            // The place repository is saved last, and force is passed on to it.
            if (timeout > 0 && locationRepository != null && locationRepository.save(recordStore, force)) {
                long later;
                now = later = System.currentTimeMillis();
            }
            // The result is the time from the start to the end of the last save that wrote
            // something.
            elapsed = now - start;
        }
        return (int) elapsed;
    }

    /**
     * Adds one avoid rule, with its type, weight and strict flag, to the list sent with the route.
     */
    private static void addAvoidRule(Vector rules, byte type, short weight, boolean strict) {
        StatusFlags rule;
        (rule = new StatusFlags()).mode = type;
        rule.sequence = weight;
        rule.enabled = strict;
        rules.addElement(rule);
    }

    /** Compares the stored software version with the current one; returns the changed-part bits. */
    private int getVersionChanges() {
        // All three bits start set, so a missing store, a failed read or an unknown format counts
        // as every part changed (7). Record 1 holds the format and record 2 the version; stored
        // "3.12.17" against current "3.13.17" gives 2.
        int changes = majorChanged | minorChanged | buildChanged;
        String currentVersion = AppSettings.softwareVersion;
        RecordStorage record = null;
        try {
            if ((record = recordStore.openStore("version", false)) != null) {
                byte[] data = record.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream input;
                int format = (input = new DataInputStream(buffer)).readInt();
                input.close();
                if (format == 0) {
                    byte[] versionData = record.getRecord(2);
                    ByteArrayInputStream versionBuffer = new ByteArrayInputStream(versionData);
                    DataInputStream versionInput;
                    String storedVersion = (versionInput = new DataInputStream(versionBuffer)).readUTF();
                    versionInput.close();
                    String current = currentVersion;
                    String stored = storedVersion;
                    MainApp app = this;
                    int differences = 0;
                    String[] storedParts = app.splitVersion(stored);
                    String[] currentParts = app.splitVersion(current);
                    if (!storedParts[0].equals(currentParts[0])) {
                        differences = 0 | app.majorChanged;
                    }
                    if (!storedParts[app.minorIndex].equals(currentParts[app.minorIndex])) {
                        differences |= app.minorChanged;
                    }
                    if (!storedParts[app.buildIndex].equals(currentParts[app.buildIndex])) {
                        differences |= app.buildChanged;
                    }
                    changes = differences;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (record != null) {
                record.close();
            }
        }
        return changes;
    }

    private String[] splitVersion(String version) {
        String[] parts = new String[3];
        // "major.minor.build": "3.12.17" gives "3", "12" and "17". A version without two dots
        // throws here, and getVersionChanges then counts all parts as changed.
        int indexOf = version.indexOf(46);
        int second = version.indexOf(46, indexOf + 1);
        parts[0] = version.substring(0, indexOf);
        parts[minorIndex] = version.substring(indexOf + 1, second);
        parts[buildIndex] = version.substring(second + 1);
        return parts;
    }

    /**
     * Deletes every store of both managers. With exit, the user id is reset to -1 and the program
     * ends at once.
     */
    public final void clearStorage(boolean exit) {
        MainApp app = this;
        clearStore(fileStore);
        MainApp app2 = this;
        clearStore(recordStore);
        if (exit) {
            AppSettings.userId = -1L;
            shutdown(true);
        }
    }

    /**
     * Each listed store is deleted; a null list leaves the manager as it is.
     */
    private static void clearStore(RecordStoreManager storage) {
        String[] names;
        if ((names = storage.listStores()) != null) {
            for (int index = 0; index < names.length; index++) {
                RecordStorage record;
                if ((record = storage.openStore(names[index], false)) != null) {
                    // The store is closed first: an open store cannot be deleted.
                    record.close();
                }
                storage.deleteStore(names[index]);
            }
        }
    }

    /**
     * Asks the server for a place's details unless a lookup for the same record id is already
     * waiting. The reply arrives in handleData (type 14) or onMessage (type 10), which remove the
     * request.
     */
    public final void resolveLocation(Place location) {
        Object request = null;
        Place target = location;
        MainApp app = this;
        int size = pendingLocationRequests.size();
        int isNew = 1;
        for (int index = 0; index < size; index++) {
            RoutePositionRecord pending;
            if ((pending = (RoutePositionRecord) app.pendingLocationRequests.elementAt(index)).route.getRecordId() == target.getRecordId()) {
                isNew = 0;
                break;
            }
        }
        if (isNew != 0) {
            RoutePositionRecord pending = new RoutePositionRecord(target, null);
            app.pendingLocationRequests.addElement(pending);
            RequestDispatcher.getInstance().submit(pending, app);
        }
    }

    /**
     * The reply arrives in handleData as type 46.
     */
    public final void requestMoreInfo(Place location) {
        // A place has more info while it carries the MINF attribute
        if (location.attributes == null || !location.attributes.containsKey("MINF")) {
            throw new IllegalArgumentException("No more info for location");
        }
        RequestDispatcher.getInstance().submit(new RouteWrapper(location), this);
    }

    public final void setLocationInfoListener(LocationInfoListener locationInfoListener) {
        this.locationInfoListener = locationInfoListener;
    }

    public final void onDone(Message request) {}

    public final void onFlagChanged(Message request, boolean sending) {}

    /**
     * Type 23 is ignored. A type 10 place lookup leaves the queue. Errors -10 and -12 complete it
     * as a lookup, any other error reports a failure, and the place's source is told to add or
     * remove the place.
     */
    public final void onMessage(Message request, byte error, String message) {
        if (request.getType() == 23) {
            return;
        }
        if (request.getType() != 28 && request.getType() == 10) {
            RoutePositionRecord locationRequest = (RoutePositionRecord) request;
            pendingLocationRequests.removeElement(locationRequest);
            if (error != -10 && error != -12) {
                locationRepository.onLookupFailed(locationRequest.route, error, message);
                if (locationRequest.positionSource != null) {
                    locationRequest.positionSource.onRemove(locationRequest.route);
                }
            } else {
                locationRepository.onLookupCompleted(locationRequest);
                if (locationRequest.positionSource != null) {
                    locationRequest.positionSource.onAdd(locationRequest.route);
                    return;
                }
            }
        }
    }

    /**
     * Handles server data by reply type and returns true for every type. Type 14 completes a place
     * lookup, type 46 fills a place's extra details and type 35 sets the keepalive interval; type
     * 36 and all other types are only acknowledged.
     */
    public final boolean handleData(Message request, byte type, byte[] data) {
        if (type == 36) {
            return true;
        }
        if (type == 14) {
            RoutePositionRecord locationRequest = (RoutePositionRecord) request;
            pendingLocationRequests.removeElement(locationRequest);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Place location;
            int latitude = (location = locationRequest.route).latitude;
            int longitude = location.longitude;
            int left = location.boundLeft;
            int right = location.boundRight;
            int top = location.boundTop;
            int bottom = location.boundBottom;
            long timestamp = location.getCreationTime();
            // The place keeps its own attributes while the reply is read into a fresh table, and
            // afterwards only the keys it lacked are added. Own N and a reply with N and A keep
            // the own N and add A.
            Hashtable own = location.attributes;
            location.attributes = new Hashtable();
            int parsed = 1;
            try {
                // The response fills in the details the place lacks; the known position and the
                // place's own details (its name) stay
                location.readFrom(input);
                for (Enumeration keys = location.attributes.keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    if (!own.containsKey(key)) {
                        own.put(key, location.attributes.get(key));
                    }
                }
                location.latitude = latitude;
                location.longitude = longitude;
                location.boundLeft = left;
                location.boundRight = right;
                location.boundTop = top;
                location.boundBottom = bottom;
                location.setCreationTime(timestamp);
                location.synced = true;
            } catch (IOException e) {
                parsed = 0;
            }
            location.attributes = own;
            // Only a complete read counts as a finished lookup.
            if (parsed != 0) {
                locationRepository.onLookupCompleted(locationRequest);
                if (locationRequest.positionSource != null) {
                    locationRequest.positionSource.onAdd(locationRequest.route);
                }
            }
        } else if (type == 46) {
            RouteWrapper infoRequest = (RouteWrapper) request;
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Place location = infoRequest.payload;
            try {
                location.readFrom(input);
                // With MINF removed, requestMoreInfo throws for this place from now on.
                location.attributes.remove("MINF");
                if (locationInfoListener != null) {
                    locationInfoListener.onInfoReceived(location);
                }
            } catch (IOException e) {
                IOException error = e;
                e.printStackTrace();
                if (locationInfoListener != null) {
                    error.getClass().getName();
                }
            }
        } else if (type == 35) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // The server sends the sync interval in minutes
                syncInterval = input.readByte() * 1000 * 60;
                // For example, 5 gives 5 * 1000 * 60 = 300000 ms. A read that fails falls back to
                // a 300000 ms schedule.
                TimerThread.schedule(10, this, syncInterval);
                input.close();
            } catch (Exception e) {
                TimerThread.schedule(10, this, 300000);
            }
        }
        return true;
    }

    /**
     * Adds one to counter slot 1 of the usage record; before run() builds the record, it does
     * nothing.
     */
    public final void incrementUsageCounter() {
        if (this.usageLog != null) {
            ConfigRecord usageLog = this.usageLog;
            int counterId = 101;
            ConfigRecord record = usageLog;
            usageLog.counters[1]++;
        }
    }

    /**
     * Adds step to the count and reports the percentage reached, less step, plus a clock-based
     * jitter of 0 to 2 * step + 1. With 11 of 22 steps and a step of 1, the bar shows 49 to 52.
     */
    public final void advanceProgress(int step) {
        progressSteps += step;
        int percent = 100 * progressSteps / totalProgressSteps;
        int time;
        int remainder;
        // A small time-based jitter keeps the progress bar moving
        int jitter = (remainder = (time = (int) System.currentTimeMillis()) % (step + 1 << 1)) < 0 ? -remainder : remainder;
        // + binds tighter than <<, so the divisor is (step + 1) * 2, and a negative remainder is
        // made positive.
        platform.setProgress(percent - step + jitter);
    }

    /**
     * The thread's body and first start stage. It waits for initStepLoad, copies JAD properties
     * into AppSettings and ServerParams, opens the stores, loads the settings and clears the
     * stores on a major version change. It then prepares the display, the usage record, the timers
     * and the connection objects, builds the commands, loads the user entries and runs
     * continueStartup on this thread.
     */
    public final void run() {
        // Blocks until the init state reaches initStepLoad.
        awaitInitState(initStepLoad);
        advanceProgress(1);
        MainApp app = this;
        try {
            String applicationVersion;
            if ((applicationVersion = app.getAppProperty("Application-Version")) != null) {
                AppSettings.applicationVersion = applicationVersion;
            }
            app.getAppProperty("Polaris-date");
            String softwareVersion;
            if ((softwareVersion = app.getAppProperty("Software-Version")) != null) {
                AppSettings.softwareVersion = softwareVersion;
            }
            String platformVersion;
            if ((platformVersion = app.getAppProperty("Platform-Version")) != null) {
                AppSettings.platformVersion = platformVersion;
            }
            String resourceNumber;
            if ((resourceNumber = app.getAppProperty("Resource-Number")) != null) {
                AppSettings.resourceNumber = resourceNumber;
            }
            String autoSync;
            if ((autoSync = app.getAppProperty("Auto-Sync")) != null && autoSync.equals("false")) {
                AppSettings.autoSync = false;
            }
            String buildNumber;
            if ((buildNumber = app.getAppProperty("Build-Number")) != null) {
                AppSettings.buildNumber = buildNumber;
            }
            String logLevel;
            if ((logLevel = app.getAppProperty("Param-Logger-Level")) != null) {
                AppSettings.logLevel = Integer.valueOf(logLevel);
            }
            String corridorRadius;
            if ((corridorRadius = app.getAppProperty("Corridor-Radius")) != null) {
                app.corridorRadius = Integer.parseInt(corridorRadius);
            }
            String originRadius;
            if ((originRadius = app.getAppProperty("Origin-Radius")) != null) {
                app.originRadius = Integer.parseInt(originRadius);
            }
            String destinationRadius;
            if ((destinationRadius = app.getAppProperty("Destination-Radius")) != null) {
                app.destinationRadius = Integer.parseInt(destinationRadius);
            }
            String slope = app.getAppProperty("SOUND_TIMING_SLOPE");
            String intercept = app.getAppProperty("SOUND_TIMING_INTERCEPT");
            // Without the properties, these default to 160 and 200000.
            ServerParams.paramCount = slope != null ? Integer.parseInt(slope) : 160;
            ServerParams.retryCount = intercept != null ? Integer.parseInt(intercept) : 200000;
            String udpPort;
            if ((udpPort = app.getAppProperty("UDP-GPS-Port")) != null) {
                ServerParams.port = Integer.parseInt(udpPort);
            }
        } catch (Exception e) {
            // All properties share one try, so a number that fails to parse skips every property
            // after it.
            Exception error = e;
            e.printStackTrace();
        }
        MainApp app2 = this;
        // AppSettings are loaded before the version check, which reads the same store.
        recordStore = app2.platform.getStoreManager();
        AppSettings.setSettingsStore(app2.recordStore);
        AppSettings.loadSettings(true);
        app2.fileStore = app2.platform.getBackupStore();
        ResourceManager.init(app2.fileStore, app2.platform);
        // This runs after AppSettings.load and before the stores are used further. A changed major
        // version clears both stores and resets the settings; a minor or build change keeps the
        // data.
        int changes = getVersionChanges();
        MainApp app3 = this;
        // A major change also resets the settings' store; otherwise the settings are marked
        // compatible.
        if ((changes & app3.majorChanged) != 0) {
            AppSettings.setCompatible(false);
            app3.clearStorage(false);
            AppSettings.resetStore((RecordStorage) null);
        } else {
            AppSettings.setCompatible(true);
        }
        advanceProgress(1);
        platform.initDisplay();
        platform.setDisplayMode(AppSettings.displayMode);
        platform.setFullScreen(false);
        MainApp app4 = this;
        auditLock = new Object();
        new StringBuffer();
        // usageLog must exist before shutdown can write it.
        app4.usageLog = new ConfigRecord();
        ResourceStore.setStore(app4.fileStore);
        app4.updateChecker = new CarouselStore(app4.recordStore);
        app4.updateChecker.load();
        if (AppSettings.userName == null || AppSettings.userName.length() <= 0) {
            AppSettings.userName = app4.platform.getUserName();
        }
        MainApp app5 = app4;
        String device = app4.platform.getDeviceName();
        Log.write(new StringBuffer().append("Date: ").append(new Date().toString()).toString());
        Log.write(new StringBuffer().append("Device: ").append(device).toString());
        Log.write(new StringBuffer().append("User Name: ").append(AppSettings.userName).toString());
        Log.write(new StringBuffer().append("Application Version: ").append(AppSettings.applicationVersion).toString());
        TimerThread.start(7);
        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {}
        app4.clockLocation = new Place((byte) 12);
        app4.startupStep = 0;
        app4.routeStep = 0;
        app4.routeIndex = -1;
        // The connection provider and the protocol listener are built here because
        // initCommunication, run next from continueStartup, passes both to RequestDispatcher.
        app4.connectionManager = new PinProvider(app4);
        Place.setIconSource(app4.connectionManager);
        app4.exiting = false;
        app4.commEventHandler = new ProtocolListener(app4);
        ScreenFactory.initialize(app4);
        HyphenData.setPrefix("/s/");
        HyphenData.setSuffix(app4.platform.getSoundExtension());
        // shutdown(false) returns after starting the shutdown, so the steps below still run.
        if (!ResourceManager.getInstance().isCoreLoaded()) {
            app4.shutdown(false);
        }
        AppSettings.loadDefaults();
        app4.createCommands();
        CustomizationLoader properties;
        // The PROJECT_NAME setting becomes the cache key, and APPLICATION_NAME replaces the server
        // name set in setup.
        AppSettings.cacheKey = (properties = ResourceManager.getInstance().getSettings()).getString("PROJECT_NAME");
        ServerParams.serverName = properties.getString("APPLICATION_NAME");
        // A HELP_URL shorter than three characters falls back to the Param-Help-URL property.
        if ((AppSettings.helpUrl = ResourceManager.getInstance().getSettings().getString("HELP_URL")) == null || AppSettings.helpUrl.length() < 3) {
            AppSettings.helpUrl = app4.getAppProperty("Param-Help-URL");
        }
        app4.syncManager = new UserEntries(app4.recordStore);
        app4.syncManager.load();
        continueStartup();
    }

    /**
     * Second start stage. It initializes communication and, when the version is unchanged and auto
     * sync is on, starts the resource sync and waits for initStepSync. It then reloads fonts,
     * text, animations and the skin, and raises the state to initStepReady. When the version
     * changed, it settles the language from the device, the settings or the user; otherwise,
     * without auto sync, startApplication runs directly.
     */
    public final void continueStartup() {
        initCommunication();
        // With an unchanged version and auto sync on, startApplication is not called from this
        // method.
        if (getVersionChanges() == 0 && AppSettings.autoSync) {
            new LoginThread(this, "res_synch").start();
            awaitInitState(initStepSync);
        }
        MainApp app = this;
        // The sync may have replaced fonts, strings and the theme: they are read again
        ResourceManager.getInstance().reloadFonts();
        SkinRenderer skin = new SkinRenderer();
        skin.init();
        ResourceConfig.getInstance().setSkin(skin);
        ResourceManager.getInstance().invalidate("text");
        ResourceManager.getInstance().isCoreLoaded();
        ResourceManager.getInstance().reloadAnimations();
        app.advanceProgress(5);
        boolean arabic = AppSettings.languageCode.equals("ar");
        skin.setMode(usesDefaultFont());
        skin.setRTL(arabic);
        skin.setBackground(ImageLoader.loadImage("/i/gui/general/popup_strip.png", false));
        ImageLoader.loadImage("/i/gui/general/screen_strip.png", false);
        BaseImage comboMarker = ImageLoader.loadImage("/i/gui/combo/combo_marker.png", false);
        skin.setHeaderImages(comboMarker, ImageLoader.loadImage("/i/gui/combo/combo_marker_sel.png", false));
        skin.setFooterImages(ImageLoader.loadImage("/i/gui/combo/combo_marker_trans.png", false), comboMarker);
        skin.setFrameImages(ImageLoader.loadImage("/i/gui/scroll/scroll_top.png", false), ImageLoader.loadImage("/i/gui/scroll/scroll_center.png", false),
                ImageLoader.loadImage("/i/gui/scroll/scroll_bottom.png", false));
        app.advanceProgress(1);
        setInitState(initStepReady);
        // A first run has no version store, so it counts as changed too.
        if (getVersionChanges() != 0) {
            MainApp app2 = this;
            int languageMode = ResourceManager.getInstance().getSettings().getInt("MULTI_LANGUAGE_MODE");
            if (AppSettings.autoSync) {
                if (languageMode == 2) {
                    // Pick the installed language that matches the device language
                    MainApp app3 = app2;
                    String matched = null;
                    LanguageResource languages;
                    if ((languages = ResourceManager.getInstance().getLanguages()) != null) {
                        LanguageInfo[] entries = languages.languages;
                        String deviceLanguage;
                        // The device language is matched against the installed ones. "en" takes
                        // the first enuk or enus in the list, "es" the first esmx or es, and any
                        // other code an entry equal to it, ignoring case. Installed [fr, enus,
                        // enuk] with device "en" give enus; no match leaves the language null, and
                        // the user must choose.
                        if ((deviceLanguage = app3.platform.getDeviceLanguage()).length() > 0) {
                            if (deviceLanguage.equals("en")) {
                                int index = 0;
                                while (true) {
                                    if (index >= entries.length) {
                                        break;
                                    }
                                    String code = entries[index].languageId;
                                    if ("enuk".equals(code)) {
                                        matched = "enuk";
                                        break;
                                    }
                                    if ("enus".equals(code)) {
                                        matched = "enus";
                                        break;
                                    }
                                    index++;
                                }
                            } else if (deviceLanguage.equals("es")) {
                                int index = 0;
                                while (true) {
                                    if (index >= entries.length) {
                                        break;
                                    }
                                    String code = entries[index].languageId;
                                    if ("esmx".equals(code)) {
                                        matched = "esmx";
                                        break;
                                    }
                                    if ("es".equals(code)) {
                                        matched = "es";
                                        break;
                                    }
                                    index++;
                                }
                            } else {
                                for (int index = 0; index < entries.length; index++) {
                                    String code;
                                    if ((code = entries[index].languageId).equalsIgnoreCase(deviceLanguage)) {
                                        matched = code;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    AppSettings.languageCode = matched;
                    if (AppSettings.languageCode == null) {
                        app2.languageSelectionRequired = true;
                    }
                } else if (languageMode == 0) {
                    app2.languageSelectionRequired = true;
                } else {
                    app2.applyDefaultLanguage();
                }
            } else {
                app2.applyDefaultLanguage();
            }
            // A known language is updated from the server only with auto sync (result 0
            // otherwise). onLanguageUpdateFinished then stores the version and starts the
            // application.
            if (!app2.languageSelectionRequired) {
                int result = 0;
                if (AppSettings.autoSync) {
                    app2.languageUpdater = new LanguageManager(app2);
                    result = app2.languageUpdater.authenticate(AppSettings.languageCode, null);
                }
                AppSettings.settingsDirty = true;
                if ((ScreenManager.findScreen(101) != null)) {
                    ScreenManager.findScreen(101).refresh();
                }
                app2.onLanguageUpdateFinished(result);
                return;
            }
            // The user must choose a language first, on the UI thread.
            runOnUi(new ScreenUpdateTask(app2));
        } else if (!AppSettings.autoSync) {
            startApplication();
        }
    }

    /**
     * Raises the init state; a value not above the current one is ignored. The test is repeated
     * inside the lock because another thread may raise the state between the two checks. Reaching
     * stage 4 adds two progress steps.
     */
    public final void setInitState(int state) {
        if (state > this.initState) {
            synchronized (initLock) {
                if (state > this.initState) {
                    new StringBuffer().append("setting init state ").append(state).toString();
                    if (state == 4) {
                        advanceProgress(2);
                    }
                    this.initState = state;
                    // Several threads may wait on different states: all are woken and each
                    // checks its own.
                    initLock.notifyAll();
                }
            }
            return;
        }
    }

    /**
     * Returns at once when the state is already high enough. Otherwise it waits on initLock and
     * returns the state reached, which may be above the one asked for. Interrupts do not end the
     * wait.
     */
    public final int awaitInitState(int state) {
        if (this.initState >= state) {
            return this.initState;
        }
        int current;
        synchronized (initLock) {
            while (this.initState < state) {
                new StringBuffer().append("-waiting for init state ").append(state).toString();
                try {
                    // Woken by every state change; waits again until the asked state is reached.
                    initLock.wait();
                } catch (InterruptedException ignored) {}
                new StringBuffer().append("+waiting for init state ").append(state).toString();
            }
            current = this.initState;
        }
        return current;
    }

    /**
     * With SET_LANG_ACCORDING_TO_MCO, the network decides between enuk and fr. Otherwise the
     * FIRST_LANGUAGE setting is used, and languageSelectionRequired is left as it is.
     */
    private void applyDefaultLanguage() {
        if (ResourceManager.getInstance().getSettings().getBoolean("SET_LANG_ACCORDING_TO_MCO")) {
            if (platform.isEnglishNetwork()) {
                AppSettings.languageCode = "enuk";
            } else {
                AppSettings.languageCode = "fr";
            }
            languageSelectionRequired = false;
            return;
        }
        String firstLanguage;
        AppSettings.languageCode = firstLanguage = ResourceManager.getInstance().getSettings().getString("FIRST_LANGUAGE");
    }

    /**
     * The dialog shows string 328 whatever code is given, and its command (1001) ends the program.
     */
    public final void showUpdateError(int code) {
        ScreenManager.hideOverlay();
        Command2 command;
        (command = new Command2(StringPool.getString(24), 1001)).setListener(this);
        DialogContainer popup;
        (popup = new DialogContainer(StringPool.getString(328), null, command)).setListener(this);
        popup.attachToScreen();
    }

    public final void showMessageDialog(int result) {
        // The task is posted to the UI thread without waiting.
        runOnUiAsync(new SendRequestTask(this, result));
    }

    /** The language manager's result (the start-up language update). */
    public final void handleInitResult(int result) {
        onLanguageUpdateFinished(result);
    }

    /** A received SMS with places (a location message). */
    public final void onLoadLayers(String sender, Place[] places) {
        onMessagesReceived(sender, places);
    }

    /** A received SMS of plain text. */
    public final void onLoad(String text) {
        showAlert(text);
    }

    public final DownloadManager getDownloadManager() {
        // The enabled flag is refreshed from the session token on each call.
        downloadManager.enabled = isDownloadEnabled();
        return downloadManager;
    }

    /**
     * Results 0 and 3 continue the start: the "version" store is written so the next start sees no
     * change, and startApplication runs. When the user still has to choose a language, results 1
     * and 2 go to CleanupTask and all others to LogoutTask. Otherwise an error dialog ends the
     * program.
     */
    public final void onLanguageUpdateFinished(int result) {
        languageUpdater = null;
        if (result != 3 && result != 0) {
            if (result != 2 && result != 1) {
                if (languageSelectionRequired) {
                    runOnUiAsync(new LogoutTask(this));
                    return;
                }
                showUpdateError(328);
                return;
            }
            if (languageSelectionRequired) {
                runOnUiAsync(new CleanupTask(this));
                return;
            }
            showUpdateError(328);
            return;
        }
        MainApp app = this;
        try {
            // Record 1 holds the format (0), record 2 the installed software version
            RecordStorage record;
            if ((record = app.recordStore.openStore("version", true)) != null) {
                // An empty store gets its two records added in order, while an existing one has
                // records 1 and 2 updated. A write failure is ignored, and the start goes on.
                int isEmpty = record.getNumRecords() == 0 ? 1 : 0;
                ByteArrayOutputStream formatBuffer = new ByteArrayOutputStream();
                DataOutputStream formatOutput;
                (formatOutput = new DataOutputStream(formatBuffer)).writeInt(0);
                byte[] formatData = formatBuffer.toByteArray();
                if (isEmpty != 0) {
                    record.addRecord(formatData, 0, formatData.length);
                } else {
                    record.updateRecord(1, formatData, 0, formatData.length);
                }
                formatOutput.close();
                ByteArrayOutputStream versionBuffer = new ByteArrayOutputStream();
                DataOutputStream versionOutput;
                (versionOutput = new DataOutputStream(versionBuffer)).writeUTF(AppSettings.softwareVersion);
                byte[] versionData = versionBuffer.toByteArray();
                if (isEmpty != 0) {
                    record.addRecord(versionData, 0, versionData.length);
                } else {
                    record.updateRecord(2, versionData, 0, versionData.length);
                }
                versionOutput.close();
                record.close();
            }
        } catch (Exception ignored) {}
        startApplication();
    }

    /**
     * The current language's id, or the FIRST_LANGUAGE setting when there is none.
     */
    public static String getCurrentLanguage() {
        LanguageResource languages;
        String code;
        if ((languages = ResourceManager.getInstance().getLanguages()) != null && (code = languages.currentLanguage != null ? languages.currentLanguage.languageId : null) != null) {
            return code;
        }
        return ResourceManager.getInstance().getSettings().getString("FIRST_LANGUAGE");
    }

    private static boolean usesDefaultFont() {
        LanguageResource languages;
        // True only when a language is selected and it has no font file of its own.
        if ((languages = ResourceManager.getInstance().getLanguages()).currentLanguage != null && (languages.currentLanguage.fontFile == null || languages.currentLanguage.fontFile.length() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * With local, the current language's display name, otherwise its id; an empty string when no
     * language resource is loaded.
     */
    public static String getLanguageName(boolean local) {
        LanguageResource languages;
        if ((languages = ResourceManager.getInstance().getLanguages()) != null) {
            if (local) {
                return languages.currentLanguage.displayName;
            }
            return languages.currentLanguage.languageId;
        }
        return "";
    }

    /**
     * The current language's id, or an empty string when no language is selected.
     */
    public static String getVoiceName() {
        LanguageResource languages;
        if ((languages = ResourceManager.getInstance().getLanguages()) != null) {
            LanguageResource list = languages;
            if (languages.currentLanguage == null) {
                return "";
            }
            return list.currentLanguage.languageId;
        }
        return "";
    }

    public static String getLocale() {
        LanguageResource languages;
        // The server's language (ServerParams.language) is the language's fontFile entry
        return (languages = ResourceManager.getInstance().getLanguages()).currentLanguage.fontFile;
    }

    /**
     * Layout names come from the language resource: index 0 is the primary, 1 the secondary.
     */
    private static String getPrimaryLayoutName() {
        return ResourceManager.getInstance().getLanguages().getLanguageCode(0);
    }

    private static String getSecondaryLayoutName() {
        return ResourceManager.getInstance().getLanguages().getLanguageCode(1);
    }

    public final void switchInputLayout(AutoCompleteTextField selector, String layoutName) {
        // A name other than the primary is taken to be the secondary. The two are swapped, and the
        // choice is saved in AppSettings.
        if (!layoutName.equalsIgnoreCase(ResourceManager.getInstance().getCharsets().primaryCharset.key)) {
            String name = layoutName;
            AutoCompleteTextField target = selector;
            TextAreaImageData primary = ResourceManager.getInstance().getCharsets().primaryCharset;
            TextAreaImageData secondary = ResourceManager.getInstance().getCharsets().secondaryCharset;
            synchronized (AppSettings.syncLock) {
                AppSettings.inputLayout = name;
                AppSettings.settingsDirty = true;
            }
            ResourceManager.getInstance().getCharsets().primaryCharset = secondary;
            ResourceManager.getInstance().getCharsets().secondaryCharset = primary;
            // Both the shared prompts and the given field take the new primary's labels.
            AutoCompleteTextField.setPromptData(secondary.labels, secondary.imagePaths, true);
            target.setKeysAndValues(secondary.labels, secondary.imagePaths);
        }
    }

    /**
     * An unknown layout name changes nothing.
     */
    public static void applyLanguage(AutoCompleteTextField selector, String layoutName) {
        TextAreaImageData layout;
        if ((layout = ResourceManager.getInstance().getCharsets().findCharset(layoutName)) != null) {
            AutoCompleteTextField.setPromptData(layout.labels, layout.imagePaths, true);
            selector.setKeysAndValues(layout.labels, layout.imagePaths);
        }
    }

    /**
     * Gives the text fields the prompts of the current primary layout.
     */
    public static void applyInputLayout() {
        TextAreaImageData layout;
        AutoCompleteTextField.setPromptData((layout = ResourceManager.getInstance().getCharsets().primaryCharset).labels, layout.imagePaths, true);
    }

    public final AppScreen createScreen(int screenId) {
        return screenController.createScreen(screenId);
    }

    /**
     * Returns to the main map (101) when it is on the stack. Otherwise it creates the map and
     * shows it, or, with show false, only pushes it. The display is flushed in both cases.
     */
    public final void showMainMenu(boolean show) {
        ScreenManager.hideOverlay();
        if (!ScreenManager.popToScreen(101, show)) {
            AppScreen screen = createScreen(101);
            if (show) {
                screen.show();
            } else {
                ScreenManager.pushScreen(screen);
            }
        }
        platform.flushDisplay();
    }

    public final void showMessage(String message, int duration) {
        String text = message;
        DialogContainer.createSimple(message, false);
    }

    public static void showAlert(String message) {
        DialogContainer.createSimple(message, false);
    }

    public final DataRequestHandler getDataRequestHandler() {
        if (dataRequestHandler == null) {
            dataRequestHandler = new DataRequestHandler(this);
        }
        return dataRequestHandler;
    }

    public final SessionController getUpdateManager() {
        if (updateManager == null) {
            updateManager = new SessionController(this);
        }
        return updateManager;
    }

    public final LocationSmsSender getBrowser() {
        return browser;
    }

    /**
     * Sound ids below 2^24 come from the sound bank; a top byte of 1 selects clip (bits 16-23)
     * of route instruction (bits 0-15).
     */
    public final InputStream openStream(int soundId) {
        InputStream stream;
        if ((soundId & ~0xffffff) == 0) {
            stream = soundBank.openSoundStream(soundId);
        } else {
            int id = soundId;
            MainApp app = this;
            InputStream clipStream = null;
            // Route instruction clips (top byte 1) are not sent by the route engine here: its
            // prompts are sound bank ids, so no clip stream is found for them.
            if (clipStream != null) {
                MainApp app2 = app;
                if (app.usageLog != null) {
                    ConfigRecord usageLog = app2.usageLog;
                    int counterId = 6;
                    ConfigRecord record = usageLog;
                    usageLog.counters[5]++;
                }
            }
            stream = clipStream;
        }
        return stream;
    }

    /**
     * Bank ids (below 2^24) ask the sound bank; any other id, for example 0x01000005, is taken to
     * last 2000 ms.
     */
    public final int getSoundDuration(int soundId) {
        int duration = 2000;
        if ((soundId & ~0xffffff) == 0) {
            duration = soundBank.getDuration(soundId);
        }
        return duration;
    }

    public final boolean hasGpsFix() {
        if (gpsReceiver.getFixOrDemo(30000) != null) {
            return true;
        }
        return false;
    }

    public final boolean hasPosition() {
        if (navigationEngine.getLastFix() != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs on each navigation update. The guidance advances and the current screen is redrawn.
     * Drive routes (types 11 and 17) add the position to the map's index while the engine is
     * connected, and the screen's keep-on state follows the engine phase.
     */
    public final void onNavigationUpdate() {
        guidance.tick();
        AppScreen current = ScreenManager.getCurrentScreen();
        if (current != null) {
            current.refresh();
        }
        if (navigationEngine.isConnected() && (navigationType == 11 || navigationType == 17)) {
            // The engine's position report says whether the fix lies on the route (valid)
            if (!navigationEngine.sendBuffer.valid) {
                // An off-route fix comes from getFixOrDemo and is marked true; an on-route one
                // comes from getRecentFix and is marked false.
                mapView.addIndexEntry(gpsReceiver.getFixOrDemo(30000), true);
            } else {
                mapView.addIndexEntry(gpsReceiver.getRecentFix(30000, false), false);
            }
        }
        MainApp app = this;
        int keepScreenOn = 0;
        // The screen stays on while the navigationEngine state is 1 to 4.
        if (app.navigationEngine.phase > 0 && app.navigationEngine.phase < 5) {
            keepScreenOn = 1;
        }
        // The platform is called only when the value changes, for example when the phase goes from
        // 3 to 5.
        if (keepScreenOn != app.screenLockState) {
            app.platform.setKeepScreenOn((byte) keepScreenOn);
            app.screenLockState = (byte) keepScreenOn;
        }
    }

    /**
     * True for types 11, 17, 15, 14 and 13.
     */
    public final boolean isNavigationActive() {
        if (navigationType != 11 && navigationType != 17 && navigationType != 15 && navigationType != 14 && navigationType != 13) {
            return false;
        }
        return true;
    }

    public final void onPause() {}

    public final void onIdle(int timeout) {
        // Idle time is spent saving, without forcing the place repository.
        saveState(timeout, false);
    }

    /**
     * Shown only with USE_PRIVACY, server parameter 8 and a pending notice. The text is server
     * parameter 9, and commands 1003 and 1004 answer it.
     */
    public final void showPrivacyNotice() {
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_PRIVACY") && ServerParams.hasParam((short) 8) && AppSettings.privacyNoticePending) {
            DialogContainer dialog = new DialogContainer(ServerParams.getParam((short) 9), privacyAcceptCommand, privacyDeclineCommand);
            ScreenManager.hideOverlay();
            dialog.attachToScreen();
        }
    }

    /**
     * Like the method above, but reason 3 shows the notice even when none is pending.
     */
    public final void showPrivacyNotice(byte reason) {
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_PRIVACY") && ServerParams.hasParam((short) 8) && (reason == 3 || AppSettings.privacyNoticePending)) {
            DialogContainer dialog = new DialogContainer(ServerParams.getParam((short) 9), privacyAcceptCommand, privacyDeclineCommand);
            ScreenManager.hideOverlay();
            dialog.attachToScreen();
        }
    }

    /**
     * Stores the places of a received location SMS in list 64 and announces them. Unread messages
     * are counted before the new ones are added, so the count shown is the new places plus those
     * still unread: one new place with two unread gives 3. A My Places screen (152) on top is
     * refreshed.
     */
    public final void onMessagesReceived(String sender, Place[] locations) {
        MainApp app = this;
        Vector messages;
        int size = (messages = locationRepository.listFor((byte) 64)).size();
        int unread = 0;
        for (int index = 0; index < size; index++) {
            Place message;
            if ((message = app.locationRepository.getItem(messages.elementAt(index))).isUnread()) {
                unread++;
            }
        }
        int unreadCount = unread;
        for (int index = 0; index < locations.length; index++) {
            long start = GeoMath.packXY(locations[index].boundLeft, locations[index].boundTop);
            long end = GeoMath.packXY(locations[index].boundRight, locations[index].boundBottom);
            int dataSet;
            // The zoom that shows the place's bounds is stored one lower when 1 or more, 0 is kept,
            // and a negative result falls back to zoom 3. For example, 2 becomes zoom 1.
            if ((dataSet = findDataSet(GeoMath.unpackX(start), GeoMath.unpackX(end), GeoMath.unpackY(start), GeoMath.unpackY(end))) > 0) {
                dataSet--;
            }
            if (dataSet >= 0) {
                locations[index].setZoomLevel(dataSet);
            } else {
                locations[index].setZoomLevel(3);
            }
            locationRepository.add(locations[index], (byte) 64);
        }
        String[] lines = buildMessageLines(sender, locations.length + unreadCount);
        SmsNotification notification = new SmsNotification(lines, this);
        playSound(21);
        notifier.enqueue(notification);
        AppScreen current;
        if ((current = ScreenManager.getCurrentScreen()).screenIndex == 152) {
            ((MyPlacesScreen) current).onShow((byte) 0);
        }
    }

    /**
     * Clears the arrival flag, marks every stored message read and clears the pending flag in the
     * settings.
     */
    public final void markMessagesRead() {
        messagesArrived = false;
        locationRepository.markAllRead();
        synchronized (AppSettings.syncLock) {
            AppSettings.messagesPending = false;
            AppSettings.settingsDirty = true;
        }
    }

    public final void showMessageSummary() {
        int[] counts = locationRepository.markAllRead();
        Vector messages = locationRepository.listFor((byte) 64);
        String sender = null;
        // The first value returned by markAllRead is used as the index of the place whose name is
        // shown, and the second as the count.
        if (counts[1] > 0 && counts[0] >= 0) {
            sender = locationRepository.getItem(messages.elementAt(counts[0])).getName();
        }
        String[] lines = buildMessageLines(sender, counts[1]);
        SmsNotification notification = new SmsNotification(lines, this);
        playSound(21);
        notifier.enqueue(notification);
        synchronized (AppSettings.syncLock) {
            AppSettings.messagesPending = false;
            AppSettings.settingsDirty = true;
        }
    }

    /**
     * True while the engine is connected or while screen 154, 120, 153 or 152 is on top.
     */
    public final boolean isNavigationContext() {
        int screenId = ScreenManager.getCurrentScreen().screenIndex;
        if (!navigationEngine.isConnected() && screenId != 154 && screenId != 120 && screenId != 153 && screenId != 152) {
            return false;
        }
        return true;
    }

    /**
     * One message with a sender gives a title (214) and "217 sender". Any other count gives string
     * 215 with <number> replaced, for example by 3. Outside the navigation context, string 216 is
     * added as the last line.
     */
    private String[] buildMessageLines(String sender, int count) {
        boolean navigationContext = isNavigationContext();
        String[] lines;
        if (count <= 1 && sender != null && sender.length() > 0) {
            if (navigationContext) {
                lines = new String[2];
            } else {
                (lines = new String[3])[2] = StringPool.getString(216);
            }
            lines[0] = StringPool.getString(214);
            lines[1] = new StringBuffer().append(StringPool.getString(217)).append(" ").append(sender).toString();
        } else {
            if (navigationContext) {
                lines = new String[1];
            } else {
                (lines = new String[2])[1] = StringPool.getString(216);
            }
            lines[0] = StringPool.getStringReplaced(215, "<number>", new StringBuffer().append("").append(count).toString());
        }
        return lines;
    }

    public final void closePopupsAndAlert(String message) {
        ScreenManager.hideOverlay();
        DialogContainer.createSimple(message, false);
    }

    /**
     * Ends the automatic refresh of the first map show. With USE_ROAMING and the platform
     * reporting roaming state 1, a dialog appears once per run. Its commands either go on (1009,
     * which then shows the roaming notice) or end the program (1010). Otherwise the roaming notice
     * is shown directly.
     */
    public final void checkRoaming() {
        autoRefresh = false;
        MainApp app = this;
        int dialogShown;
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_ROAMING") && !app.roamingWarningShown && app.platform.getRoamingState() == 1) {
            Command2 continueCommand;
            (continueCommand = new Command2(StringPool.getString(24), 1009)).setListener(app);
            Command2 yesCommand;
            (yesCommand = new Command2(StringPool.getString(25), 1010)).setListener(app);
            DialogContainer dialog;
            (dialog = new DialogContainer(StringPool.getString(295), continueCommand, yesCommand)).attachToScreen();
            app.roamingWarningShown = true;
            dialogShown = 1;
        } else {
            dialogShown = 0;
        }
        if (dialogShown == 0) {
            showRoamingNotice();
        }
    }

    /**
     * Shows the notice only while it is pending, and clears the flag under the settings lock;
     * returns true when it was shown.
     */
    private static boolean showRoamingNotice() {
        if (AppSettings.roamingNoticePending) {
            DialogContainer.createSimple(StringPool.getString(293), false);
            synchronized (AppSettings.syncLock) {
                AppSettings.roamingNoticePending = false;
                AppSettings.settingsDirty = true;
            }
            return true;
        }
        return false;
    }

    public final Place getMapCenter(boolean exact) {
        return mapController.pickPoint(exact);
    }

    /** The place under the map's cursor. */
    public final Place getCurrentLocation() {
        return getCursorLocation(false);
    }

    public final Place getCursorLocation(boolean exact) {
        return mapController.pickPoint(exact);
    }

    public final int getZoomLevel() {
        return mapController.zoomShift;
    }

    public final MapCanvas getMapComponent() {
        return mapController;
    }

    public final MapCanvas getMapController() {
        return mapController;
    }

    public final void runMapAction(MapAction request) {
        request.apply(this);
    }

    public final void showMapAction(MapAction request, boolean animate) {
        request.apply(this, animate);
    }

    public final void addMapLocation(Place location) {
        mapController.addItemNear(location);
    }

    public final void setMapOverlay(Component overlay) {
        mapController.setOverlay(overlay);
    }

    public final void setMapMode(byte mode) {
        mapController.setPanMode(mode);
    }

    public final byte getMapMode() {
        return mapController.getPanMode();
    }

    /**
     * The array is copied into a vector for the map canvas.
     */
    public final Vector filterPlaces(Place center, Place[] locations, byte category) {
        Vector list = new Vector<>(locations.length);
        for (int index = 0; index < locations.length; index++) {
            list.addElement(locations[index]);
        }
        return mapController.showRoute(center, list, category);
    }

    public final Vector filterPlaces(Place center, Vector locations, byte category) {
        return mapController.showAlternates(center, locations, category);
    }

    public final void updatePosition(PositionFix position) {
        mapController.onGpsUpdate(position);
    }

    public final int findDataSet(int x1, int x2, int y1, int y2) {
        // x are longitudes, y latitudes
        return mapController.zoomForBounds(y1, y2, x1, x2);
    }

    /** The places of the list that have a position, for a MapAction that fits them on the map. */
    public final Vector buildPoints(Vector places) {
        Vector points = new Vector();
        for (int index = 0; index < places.size(); index++) {
            Place place = (Place) places.elementAt(index);
            if (place != null && GeoMath.isValidPacked(place.packedLocation)) {
                points.addElement(place);
            }
        }
        return points;
    }

    /** The zoom that shows the rectangle of latitudes (y) and longitudes (x). */
    public final int computeZoom(int minY, int maxY, int minX, int maxX) {
        return mapController.zoomForBounds(minY, maxY, minX, maxX);
    }

    public final int computeRect(int minY, int maxY, int minX, int maxX) {
        return computeZoom(minY, maxY, minX, maxX);
    }

    /** The zoom whose view spans the distance (in map units) across its smaller side. */
    public final int zoomForDistance(int distance) {
        return mapController.zoomForSize(distance);
    }

    public final int findDataSet(Vector locations) {
        return mapController.zoomForVector(locations);
    }

    public final void setClock(long time) {
        // The clock shows local time: the zone's offset is added to the UTC time
        // CLDC's TimeZone has no getOffset(long): the local date fields give the offset with DST
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(new java.util.Date(time));
        // Milliseconds into the local day: 13:05:30.250 gives ((13 * 60 + 5) * 60 + 30) * 1000 +
        // 250 = 47130250.
        int ms = ((c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)) * 60 + c.get(java.util.Calendar.SECOND)) * 1000 + c.get(java.util.Calendar.MILLISECOND);
        // The era argument is 1 (AD), and Calendar's month is zero-based, as getOffset expects.
        clockLocation.setCreationTime(time + c.getTimeZone().getOffset(1, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.DAY_OF_WEEK), ms));
    }

    /**
     * Acts only while the traffic layer is visible; the flags are ORed in, so calling it again
     * clears nothing.
     */
    public static void applyTrafficLayer() {
        if (AppSettings.trafficLayerVisible) {
            TileCache.getInstance().markLayerUpdate();
            MapCanvas.renderFlags |= 131072;
            if (!AppSettings.incidentsHidden) {
                MapCanvas.renderFlags |= 2;
            }
            TileCache.getInstance().applyFlags(MapCanvas.renderFlags);
        }
    }

    /**
     * On the UI thread the task runs at once; from another thread, the caller waits until it has
     * run.
     */
    public static void runOnUi(Runnable task) {
        if (Display2.getInstance().isUiThread()) {
            task.run();
            return;
        }
        Display2.getInstance().runAndWait(task);
    }

    /**
     * On the UI thread the task runs at once; otherwise it is queued and the caller goes on.
     */
    public static void runOnUiAsync(Runnable task) {
        if (Display2.getInstance().isUiThread()) {
            task.run();
            return;
        }
        Display2.getInstance().post(task);
    }

    /**
     * Same as the overload below with no title, so the default label (string 32) is used.
     */
    public final void addInputModeOption(AutoCompleteTextField selector, MainMenu form, int position, boolean unused) {
        addInputModeOption(selector, form, position, null);
    }

    /**
     * Adds actions for switching between the two input layouts, and nothing when both have the
     * same name. With OptionsMenu.hasSubMenu, the actions go into a new submenu placed at
     * position; otherwise they go straight into the form's options menu.
     */
    public final void addInputModeOption(AutoCompleteTextField selector, MainMenu form, int position, String title) {
        if (getPrimaryLayoutName().equals(getSecondaryLayoutName())) {
            return;
        }
        if (ResourceConfig.getInstance().getBoolean("OptionsMenu.hasSubMenu")) {
            String label = title;
            AutoCompleteTextField target = selector;
            MainMenu parent = form;
            MainApp app = this;
            if (label == null) {
                label = StringPool.getString(32);
            }
            OptionsMenu group = new OptionsMenu(parent, label, (byte) 0);
            app.addLayoutActions(group, target);
            selector.setPaintTarget(group, position);
            return;
        }
        addLayoutActions(form.optionsMenu, selector);
    }

    /**
     * In a flat menu, each label is prefixed with string 33 and a space; in a submenu, the layout
     * name stands alone.
     */
    private void addLayoutActions(OptionsMenu group, Component target) {
        boolean hasSubMenu = ResourceConfig.getInstance().getBoolean("OptionsMenu.hasSubMenu");
        String primaryName;
        String primaryLabel = primaryName = getPrimaryLayoutName();
        if (!hasSubMenu) {
            primaryLabel = new StringBuffer().append(StringPool.getString(33)).append(" ").append(primaryLabel).toString();
        }
        Command2 primaryAction = createLayoutAction(primaryLabel, primaryName, target);
        String secondaryName;
        String secondaryLabel = secondaryName = getSecondaryLayoutName();
        if (!hasSubMenu) {
            secondaryLabel = new StringBuffer().append(StringPool.getString(33)).append(" ").append(secondaryLabel).toString();
        }
        Command2 secondaryAction = createLayoutAction(secondaryLabel, secondaryName, target);
        group.addItem(primaryAction);
        group.addItem(secondaryAction);
    }

    /**
     * The action gets the target and the layout name as its two arguments.
     */
    private static Command2 createLayoutAction(String label, String layoutName, Component target) {
        Object[] arguments;
        (arguments = new Object[2])[0] = target;
        arguments[1] = layoutName;
        return ScreenFactory.getInstance().createAction(13447, label, arguments);
    }

    /**
     * Tries the map's current label first, then the selected country's name, else the default
     * country's name, and finally the default country code.
     */
    public final String getRegionName() {
        String name;
        CountryLoader regions;
        if ((name = MapCanvas.getCurrentLabel()) == null && (regions = ResourceManager.getInstance().getImages()) != null) {
            if (regions.selectedCountry != null) {
                name = regions.selectedCountry.name;
            } else {
                name = regions.defaultCountry.name;
            }
        }
        if (name == null) {
            name = CountryLoader.getDefaultCountryCode();
        }
        return name;
    }

    public final CountryEntry getRegion() {
        return getRegion(false);
    }

    /**
     * An override returns the selected country untouched. Otherwise the country is chosen again
     * from the map's label when none is selected, when the default is selected, or when refresh is
     * asked.
     */
    public final CountryEntry getRegion(boolean refresh) {
        CountryLoader regions = ResourceManager.getInstance().getImages();
        if (regionOverridden) {
            return regions.selectedCountry;
        }
        if (regions.selectedCountry == null || regions.selectedCountry == regions.defaultCountry || refresh) {
            regions.selectCountry(MapCanvas.getCurrentLabel());
        }
        return regions.selectedCountry;
    }

    public final void clearRegionOverride() {
        regionOverridden = false;
    }

    /**
     * The override is set only when the place carries a country code; otherwise it is cleared.
     */
    public final void setRegionFromLocation(Place location) {
        regionOverridden = false;
        String regionCode;
        if ((regionCode = location.getCountryCode()) != null) {
            ResourceManager.getInstance().getImages().selectCountry(regionCode);
            regionOverridden = true;
        }
    }

    public final Place getPlaceFor(CountryEntry region) {
        ResourceManager.getInstance().getImages().selectedCountry = region;
        regionOverridden = true;
        // The country list carries no coordinates: the place is named by the country and left
        // unsynced, so the caller has it looked up (syncPlace) before it is shown.
        Place location = new Place();
        location.attributes.put("N", region.name);
        location.setCountryCode(region.code);
        return location;
    }

    /** Keeps a copy of a destination in the recent destinations list (record type 62). */
    public final void addRecentDestination(Place place) {
        if (place != null) {
            locationRepository.add(place.copy(), (byte) 62);
        }
    }

    public final byte getSearchState() {
        return searchState;
    }

    public final void setSearchState(byte state) {
        searchState = state;
    }

    /** Back on a map screen a stopped search forgets its place, so no stale balloon shows. */
    public final void resetSearchView() {
        if (searchState == 4) {
            currentLocation = null;
        }
    }

    public final void setActiveOverlay(inca.app.listener.LifecycleListener overlay) {
        activeOverlay = overlay;
    }

    public final inca.app.listener.LifecycleListener getActiveOverlay() {
        return activeOverlay;
    }

    /** Null clears any overlay; otherwise only the same instance is cleared. */
    public final void clearOverlay(inca.app.listener.LifecycleListener overlay) {
        if (overlay == null || activeOverlay == overlay) {
            activeOverlay = null;
        }
    }

    public final void setLifecycleListener(inca.app.listener.LifecycleListener overlay) {
        setActiveOverlay(overlay);
    }

    public final void removeLifecycleListener(inca.app.listener.LifecycleListener overlay) {
        clearOverlay(overlay);
    }

    public final void clearListener(inca.app.listener.LifecycleListener overlay) {
        clearOverlay(overlay);
    }

    /** The map screens say when the map is on screen: it loads tiles then, and lets them go when hidden. */
    public final void setMapVisible(boolean visible) {
        if (visible) {
            mapController.notifyWorker();
        } else {
            mapController.dispose();
        }
    }

    public final void setMapListener(inca.app.gui.map.MapListener listener) {
        MapCanvas.setMapListener(listener);
    }

    public final void setGpsFix(PositionFix fix) {
        if (fix != null) {
            updatePosition(fix);
        }
    }

    /** The map's packed top-left point, which map positions are offset from. */
    public final long getLocationAge() {
        return mapController.getCenter();
    }

    /** The place of the last GPS position on the map; with copy it is also kept as the saved fix. */
    public final Place getLocationStore(boolean copy) {
        return mapController.getLastFix(copy);
    }

    public final Place getCurrentPlace(boolean exact) {
        return getCursorLocation(exact);
    }

    public final Place getSelectedPlace() {
        return locationRepository.selectedPlace;
    }

    public final void setCurrentLocation(Place place) {
        currentLocation = place;
    }

    /** The map drawn behind the detail screens. */
    public final app.core.Border getHistoryView() {
        return mapController;
    }

    public final boolean hasRoute() {
        return locationRepository.destination != null;
    }

    public final boolean isNavigating() {
        return navigating;
    }

    public final void setNavigating(boolean on) {
        navigating = on;
    }

    public final void showRoutePrompt(boolean modal) {
        confirmStopNavigation(modal);
    }

    public final void setMode(byte mode) {
        setMapMode(mode);
    }

    /** Counts a use of a feature in the usage record. */
    public final void checkFeature(int featureId) {
        incrementUsageCounter();
    }

    public final void setCurrentComponent(Component component) {
        setMapOverlay(component);
    }

    public final void refreshLocations() {
        refreshMap();
    }

    public final void connectToServer() {
        initCommunication();
    }

    public static void toggleFlag() {
        toggleTrafficIncidents();
    }

    /** The selected country's name, else the default one. */
    public static String getCountry() {
        CountryLoader regions = ResourceManager.getInstance().getImages();
        if (regions == null) {
            return CountryLoader.getDefaultCountryCode();
        }
        return regions.selectedCountry != null ? regions.selectedCountry.name : regions.defaultCountry.name;
    }

    /** The phone's number when the device gives it (device parameter 2), else null. */
    public static String getPhoneNumber() {
        String number = Globals.instance != null ? ((Config) Globals.instance).getParam(2) : null;
        return number != null && number.length() > 0 ? number : null;
    }

    /** Offline as My Places takes it: the user never logged in (AppSettings.offlineMode is the cell-id permit bit). */
    public final boolean isOfflineMode() {
        return AppSettings.lastLoginTime == -1L;
    }

    /** A sent location SMS closes the share screen (117) it was sent from. */
    public final void onSmsSent() {
        AppScreen current = ScreenManager.getCurrentScreen();
        if (current != null && current.screenIndex == 117) {
            ScreenManager.popScreen(true);
        }
    }

    public final void openPlace(Place place, byte mode) {
        showMapAction(new MapAction(place, mode), true);
    }

    public final void showLocation(Place place, byte mode) {
        openPlace(place, mode);
    }

    public final void showPlace(Place place, byte mode) {
        openPlace(place, mode);
    }

    /** Navigation follows the position: the map shows it in the given pan mode. */
    public final void startRoute(Place place, byte mode) {
        openPlace(place, mode);
    }

    public final void syncPlace(Place place) {
        resolveLocation(place);
    }

    /** The map's bounds (normalized: the visible area without its padding). */
    public final app.map.util.Margins getLocationHistory(boolean normalized) {
        return mapController.getBounds(normalized);
    }

    /** The carousel's widgets download their content once the program has a session with the server. */
    public final boolean isDownloadEnabled() {
        return AppSettings.sessionToken != null && AppSettings.sessionToken.length() > 0;
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void setExternalRequest(boolean external) {
        externalRequest = external;
    }

    public final BaseImage createView(int iconId, Hashtable attributes, byte size) {
        return loadIcon(iconId, attributes, size);
    }

    public final void cleanupNavigation() {
        stopNavigation(false);
    }

    /** Drops the route overlays from the map. */
    public final void clearRoutes() {
        mapView.clearOverlays();
    }

    /** Has the map's tiles (with the route layers) drawn again. */
    public final void reloadRoutes() {
        mapView.refreshAll();
    }

    /**
     * The subscription offer: the packages are asked of the server (request 9), whose answer opens
     * the purchase screen 126 with them (UpdateHandler.buildScreen).
     */
    public final void showUpdatePrompt() {
        checkForUpdates();
    }

    /** Back to the main map from any depth. */
    public final void finishScreens() {
        ScreenManager.popAll();
        createScreen(101).show();
    }

    /** The destination screen's place is no longer shown. */
    public final void clearDestinationFlag() {
        locationRepository.setSecondarySelection(null);
    }

    /** A user action on a long text (scrolling): the screen is drawn again at once. */
    public final void refreshSearch() {
        platform.refreshView();
    }

    /**
     * The login's home action: the first time it finishes the start (main map, GPS, stored audit),
     * later it shows the main map again.
     */
    public final void restoreState() {
        if (!initialized) {
            onStartupFinished();
        } else {
            showMainMenu(true);
        }
    }

    /** The carousel's widget with that component name; null when it has none. */
    public static app.screen.Widget findWidget(app.ui.carousel.Carousel carousel, String name) {
        app.screen.Widget[] widgets = carousel.getWidgets();
        for (int index = 0; widgets != null && index < widgets.length; index++) {
            if (widgets[index] != null && name.equals(widgets[index].componentName())) {
                return widgets[index];
            }
        }
        return null;
    }

    public static app.screen.Widget findComponentByName(app.ui.carousel.Carousel carousel, String name) {
        return findWidget(carousel, name);
    }

    public final void resetSearch() {
        searchState = 4;
        currentLocation = null;
    }

    /**
     * Splits on every separator and keeps empty parts. "a;b;;c" gives a, b, "" and c; a trailing
     * separator gives a final empty part, and empty text gives one empty part.
     */
    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int last = -1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == separator) {
                parts.addElement(text.substring(last + 1, index));
                last = index;
            }
        }
        parts.addElement(text.substring(last + 1));
        return parts;
    }

    /**
     * The page opens with string 362 as its label; title is not passed on.
     */
    public final void openPage(String title, String url) {
        platform.openUrl(url, StringPool.getString(362));
    }

    /**
     * Flips avoid flag bit 1 and marks the settings for saving.
     */
    private static void toggleTollAvoidance() {
        AppSettings.avoidFlags ^= 1;
        AppSettings.settingsDirty = true;
    }

    public final void refreshMap() {
        TileCache.getInstance().invalidate();
        mapController.refresh();
    }

    /**
     * Acts only while the traffic layer is hidden: render flag 2 is flipped, and the tile layer is
     * marked for update unless incidents are hidden.
     */
    public static void toggleTrafficIncidents() {
        if (!AppSettings.trafficLayerVisible) {
            MapCanvas.renderFlags ^= 2;
            if (!AppSettings.incidentsHidden) {
                TileCache.getInstance().markLayerUpdate();
            }
        }
    }

    /**
     * Handles the dialog commands by id and consumes the event; an id it does not know returns
     * without consuming it.
     */
    public final void onAction(ActionEvent event) {
        switch (event.getCommand().getId()) {
            case 1001:
                ScreenManager.hideOverlay();
                shutdown(false);
                break;
            case 1002:
                shutdown(false);
                break;
            case 1003:
                {
                    ScreenManager.hideOverlay();
                    MainApp app = this;
                    if (AppSettings.privacyNoticePending) {
                        AppSettings.privacyNoticePending = false;
                        AppSettings.settingsDirty = true;
                    }
                    // The accepted notice opens server page 10 and the declined one page 11, both
                    // titled with parameter 8, when the server sent them.
                    if (ServerParams.hasParam((short) 8) && ServerParams.hasParam((short) 10)) {
                        app.openPage(ServerParams.getParam((short) 8), ServerParams.getParam((short) 10));
                    }
                    break;
                }
            case 1004:
                {
                    ScreenManager.hideOverlay();
                    MainApp app = this;
                    if (AppSettings.privacyNoticePending) {
                        AppSettings.privacyNoticePending = false;
                        AppSettings.settingsDirty = true;
                    }
                    if (ServerParams.hasParam((short) 8) && ServerParams.hasParam((short) 11)) {
                        app.openPage(ServerParams.getParam((short) 8), ServerParams.getParam((short) 11));
                    }
                    break;
                }
            case 1005:
                ScreenManager.hideOverlay();
                platform.handleUpgrade();
                break;
            case 1006:
                ScreenManager.hideOverlay();
                stopNavigation(true);
                break;
            case 1007:
                ScreenManager.hideOverlay();
                if (languageUpdater != null) {
                    languageUpdater.refreshState();
                }
                break;
            case 1008:
                {
                    String primary = getPrimaryLayoutName();
                    String secondary = getSecondaryLayoutName();
                    Command2 command = event.getCommand();
                    Command2 firstCommand = command;
                    // Command 1008 opens a dialog offering both layouts, with no target field.
                    Command2 firstAction = createLayoutAction(primary, primary, (Component) null);
                    Command2 secondCommand = command;
                    Command2 secondAction = createLayoutAction(secondary, secondary, (Component) null);
                    DialogContainer dialog;
                    (dialog = new DialogContainer("", firstAction, secondAction)).attachToScreen();
                    break;
                }
            case 1009:
                {
                    ScreenManager.hideOverlay();
                    showRoamingNotice();
                    break;
                }
            case 1010:
                ScreenManager.hideOverlay();
                shutdown(false);
                break;
            case 1011:
            case 1012:
                {
                    int commandId = event.getCommand().getId();
                    MainApp app = this;
                    // 1011 turns toll avoidance off and 1012 turns it on, toggling only when the
                    // flag differs. With tolls avoided, 1011 clears bit 1 and 1012 leaves it.
                    boolean tollsAvoided = AppSettings.isAvoidFlagSet(1);
                    switch (commandId) {
                        case 1011:
                            if (tollsAvoided) {
                                toggleTollAvoidance();
                            }
                            break;
                        case 1012:
                            if (!tollsAvoided) {
                                toggleTollAvoidance();
                            }
                            break;
                        default:
                            event.consume();
                            return;
                    }
                    ScreenManager.hideOverlay();
                    break;
                }
            case 1013:
                {
                    ScreenManager.hideOverlay();
                    SessionController manager;
                    (manager = owner.getUpdateManager()).retryPending();
                    break;
                }
            default:
                return;
        }
        event.consume();
    }

    public final void acquirePowerLock() {
        powerManager.lock();
    }

    public final void releasePowerLock() {
        powerManager.unlock();
    }

    public final boolean matchesKey(char pressed, char expected) {
        return platform.matches(pressed, expected);
    }

    /**
     * With USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN, a waiting dialog appears whose command
     * (1013) retries the pending request. The package request (9) is sent either way.
     */
    public final void checkForUpdates() {
        if (ResourceManager.getInstance().getSettings().getBoolean("USE_UPDATE_PACKAGES_BEFORE_DISPLAY_SCREEN")) {
            DialogContainer dialog;
            (dialog = new DialogContainer(StringPool.getString(179), null, new Command2(StringPool.getString(25), 1013))).setListener(this);
            dialog.setTimeout(1000000);
            dialog.attachToScreen();
        }
        SessionController manager;
        (manager = owner.getUpdateManager()).sendRequest((byte) 9, null);
    }

    public final void stopEventLoop() {
        Display2.getInstance().stop();
    }

    /**
     * Static bridges to private members of the given instance.
     */
    static void releaseResources(MainApp app) {
        app.releaseResources();
    }

    static void applyDefaultLanguage(MainApp app) {
        app.applyDefaultLanguage();
    }

    static MainApp getOwner(MainApp app) {
        return app.owner;
    }
}
