package midlet;

import app.audio.ConcatenatedInputStream;
import app.audio.SoundPlayer;
import app.core.Display2;
import app.core2.Callback;
import app.core2.Config;
import app.core2.HttpResponse;
import app.core2.RecordStoreManager;
import app.core2.SensorSink;
import app.core2.SmsChannel;
import app.core2.StreamSource;
import app.data.FixSource;
import app.events.EventSink;
import app.net.HttpLink;
import app.report.LocationReport;
import app.screen.DialogContainer;
import app.sms.SmsConnection;
import app.storage.MapFileStore;
import app.ui.Globals;
import app.ui.Tracker;
import app.ui.events.ScreenController;

import inca.app.MainApp;
import inca.app.ScreenLoader;
import inca.content.ContentRequestHandler;
import inca.location.LocationSampler;
import inca.sensor.SensorMonitor;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.location.Criteria;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the phone's side of the application. It shows the splash, starts MainApp and is the
 * platform (Config) MainApp and the screens ask for properties, stores, connections, calls, pages,
 * sounds and the phone's identity.
 */
public final class BaseMidlet extends MIDlet implements Config {
    /** The content handler id other applications invoke. */
    private static final String HANDLER_ID = "midlet.BaseMidlet";
    /** System properties that give device parameters 0-4 (getParam(int)). */
    private static final String[] DEVICE_PARAMS = {
        "com.nokia.mid.imei", "com.nokia.mid.imsi", "com.nokia.mid.msisdn", "com.nokia.mid.cellid", "wireless.messaging.sms.smsc"
    };

    // Accessible fields
    public MainApp app;

    // Private fields
    private SplashCanvas splash;
    private ScreenLoader screenLoader;
    private boolean started;
    private boolean destroyed;
    private final Hashtable params = new Hashtable();
    private String sessionToken;
    private boolean debug;
    private byte mode;
    private int level;
    private int port;
    private final RecordStoreManager settingsStore = new RecordStoreManager();
    private final RecordStoreManager dataStore = new RecordStoreManager();
    private LocationSampler locationSampler;
    private ContentRequestHandler contentHandler;
    private SensorMonitor sensorMonitor;

    public BaseMidlet() {
        Globals.instance = this;
    }

    protected final void startApp() {
        if (started) {
            // Back from pause: the toolkit's canvas comes back once the start is done
            if (app != null && app.initialized) {
                Display2.init(this);
            }
            return;
        }
        started = true;
        app = new MainApp(this);
        screenLoader = new ScreenLoader();
        app.setup(getAppProperty("MIDlet-Name"), screenLoader);
        splash = new SplashCanvas(this, app);
        Display.getDisplay(this).setCurrent(splash);
        contentHandler = new ContentRequestHandler();
        if (System.getProperty("microedition.sensor.version") != null) {
            sensorMonitor = new SensorMonitor();
            sensorMonitor.configure(new int[] {0, 1, 2, 3});
            sensorMonitor.start();
        }
        app.phoneStatus = new inca.app.PhoneStatus(sensorMonitor);
        // MainApp's thread runs the start to init state 4 (main screen ready); the login's home
        // action then finishes it (MainApp.restoreState: screen 101, GPS, stored audit).
        app.start();
    }

    protected final void pauseApp() {
        if (app != null) {
            app.onPause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (!destroyed && app != null) {
            app.shutdown(false);
        }
    }

    // --- Startup and display ---

    public final void setProgress(int percent) {
        if (splash != null) {
            splash.progress = percent;
            splash.repaint();
        }
    }

    public final void onStartupComplete() {
        // The splash is no longer shown
        splash = null;
    }

    public final void prepareExit() {
        if (sensorMonitor != null) {
            sensorMonitor.close();
        }
    }

    public final void exit() {
        destroyed = true;
        notifyDestroyed();
    }

    public final void shutdown() {
        exit();
    }

    public final void initDisplay() {
        Display2.init(this);
        // The splash stays in front until the first form shows (Display2.setCurrent brings the
        // toolkit's canvas back)
        if (splash != null) {
            Display.getDisplay(this).setCurrent(splash);
        }
    }

    public final void setDisplayMode(int mode) {
        this.mode = (byte) mode;
    }

    public final void setFullScreen(boolean full) {
        // The toolkit's canvas is always full screen
    }

    public final void flushDisplay() {
        Display2.getInstance().repaintNow();
    }

    public final void setKeepScreenOn(byte mode) {
        // A lit screen is asked for with a short backlight flash; 0 lets it dim
        if (mode != 0) {
            Display.getDisplay(this).flashBacklight(1000);
        }
    }

    /** The pedestrian alert: vibrates for the given time (the route controller's Scheduler). */
    public final void delay(int ms) {
        Display.getDisplay(this).vibrate(ms);
    }

    public final void refreshView() {
        Display2.getInstance().repaint();
    }

    public final void init() {
        Display2.getInstance().setAutoRepaint(false);
    }

    public final void release() {
        Display2.getInstance().setAutoRepaint(true);
    }

    // --- Calls, pages, messages ---

    public final void dial(String number, String error) {
        new PhoneCallThread(this, "dial", (byte) 0, number, false, error).start();
    }

    public final void openUrl(String url, String error) {
        new PhoneCallThread(this, "browser", (byte) 1, url, false, error).start();
    }

    public final void handleUpgrade() {
        String url = getAppProperty("MIDlet-Jar-URL");
        if (url != null) {
            new PhoneCallThread(this, "upgrade", (byte) 1, url, true, null).start();
        }
    }

    public final void launch() {
        if (app != null) {
            Display2.init(this);
        }
    }

    public final boolean isAvailable() {
        return System.getProperty("microedition.platform") != null;
    }

    public final void showError(String text, String title) {
        DialogContainer.createSimple(title == null ? text : title + ": " + text, false);
    }

    public final void showMessage(String text, String title) {
        DialogContainer.createSimple(title == null ? text : title + "\n" + text, false);
    }

    public final void setCallbacks(SensorSink sensorSink, Callback callback) {
        contentHandler.register(sensorSink, HANDLER_ID, callback);
    }

    public final SmsChannel getSmsChannel() {
        return new SmsConnection();
    }

    // --- Stores, connections, sounds, positions ---

    public final RecordStoreManager getStoreManager() {
        return settingsStore;
    }

    public final RecordStoreManager getBackupStore() {
        return dataStore;
    }

    public final HttpResponse open(String name, int mode, boolean create) {
        try {
            return new HttpLink(name, mode, create);
        } catch (IOException e) {
            return null;
        }
    }

    public final Tracker getTracker() {
        MapFileStore store = new MapFileStore();
        String root = System.getProperty("fileconn.dir.private");
        try {
            store.initialize(root != null ? root : "file:///root1/");
        } catch (Exception e) {
            // isReady stays false: the tile cache lives in memory only
        }
        return store;
    }

    public final EventSink createLoader(StreamSource streamSource) {
        return new SoundPlayer(streamSource, 1, "audio/x-wav", ConcatenatedInputStream.class, true, null);
    }

    public final String getSoundExtension() {
        return "wav";
    }

    /** The Location API's fix stream; null when the phone has no location provider. */
    public final FixSource getFixSource() {
        if (locationSampler == null) {
            try {
                if (LocationProvider.getInstance(new Criteria()) == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            locationSampler = new LocationSampler(false, false);
        }
        return locationSampler;
    }

    public final void fillReport(LocationReport report) {
        String cell = System.getProperty(DEVICE_PARAMS[3]);
        if (cell != null && cell.length() > 0) {
            report.cellId = cell;
            report.lac = System.getProperty("com.nokia.mid.lac");
            report.mcc = System.getProperty("com.nokia.mid.countrycode");
            report.mnc = System.getProperty("com.nokia.mid.networkid");
            report.valid = true;
        }
    }

    public final void sendReport(LocationReport report) {
        fillReport(report);
    }

    // --- Identity and properties ---

    public final String getParam(String name) {
        String value = (String) params.get(name);
        return value != null ? value : getAppProperty(name);
    }

    public final void setParam(String name, String value) {
        params.put(name, value);
    }

    public final void addParam(String name, String value) {
        if (!params.containsKey(name)) {
            params.put(name, value);
        }
    }

    public final void removeParam(String name, String value) {
        if (value == null || value.equals(params.get(name))) {
            params.remove(name);
        }
    }

    public final void resetParams() {
        params.clear();
    }

    public final String getParam(int index) {
        return index >= 0 && index < DEVICE_PARAMS.length ? System.getProperty(DEVICE_PARAMS[index]) : null;
    }

    public final int collectExtras(byte[] types, String[] names) {
        // The phone's platform string and its configuration go out as extras 1 and 2
        int n = 0;
        String[] values = {System.getProperty("microedition.platform"), System.getProperty("microedition.configuration")};
        for (int i = 0; i < values.length && n < types.length; i++) {
            if (values[i] != null) {
                types[n] = (byte) (i + 1);
                names[n] = values[i];
                n++;
            }
        }
        return n;
    }

    public final String getVersion() {
        return getAppProperty("MIDlet-Version");
    }

    public final String getVersionNumber() {
        return getAppProperty("Application-Version");
    }

    public final String getModel() {
        String platform = System.getProperty("microedition.platform");
        return platform != null ? platform : "";
    }

    public final String getOsVersion() {
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null ? profiles : "";
    }

    public final String getSerial() {
        String imei = getParam(0);
        return imei != null ? imei : "";
    }

    public final String getUserAgent() {
        return getAppProperty("MIDlet-Name") + "/" + getVersion() + " " + getModel();
    }

    public final String getUserName() {
        String name = getAppProperty("User-Name");
        return name != null ? name : "";
    }

    public final String getDeviceName() {
        String device = getAppProperty("Build-Device");
        return device != null ? device : getModel();
    }

    public final String getDeviceLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            return "";
        }
        int dash = locale.indexOf('-');
        if (dash < 0) {
            dash = locale.indexOf('_');
        }
        return dash < 0 ? locale : locale.substring(0, dash);
    }

    public final String getLanguage() {
        return getDeviceLanguage();
    }

    public final String getLanguageName() {
        return System.getProperty("microedition.locale");
    }

    public final String getLanguagePrefix() {
        return getAppProperty("Charset-Prefix");
    }

    public final String getCountry() {
        String locale = System.getProperty("microedition.locale");
        return locale != null && locale.length() >= 5 ? locale.substring(3, 5) : "";
    }

    public final boolean isEnglishNetwork() {
        String country = getCountry();
        return "GB".equals(country) || "US".equals(country) || "AU".equals(country) || "IE".equals(country);
    }

    public final int getRoamingState() {
        String roaming = System.getProperty("com.nokia.network.access");
        return roaming == null ? -1 : ("roaming".equals(roaming) ? 1 : 0);
    }

    public final boolean matches(char a, char b) {
        return Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    // --- The server ---

    public final String getServerUrl() {
        return getParam("Param-Server");
    }

    public final String getUrl() {
        return getServerUrl();
    }

    public final String getHost() {
        String url = getServerUrl();
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/') {
            end++;
        }
        return url.substring(start, end);
    }

    public final int getPort() {
        if (port > 0) {
            return port;
        }
        String url = getServerUrl();
        String host = getHost();
        if (url != null && host != null) {
            int colon = url.indexOf(host) + host.length();
            if (colon < url.length() && url.charAt(colon) == ':') {
                int end = colon + 1;
                while (end < url.length() && Character.isDigit(url.charAt(end))) {
                    end++;
                }
                return Integer.parseInt(url.substring(colon + 1, end));
            }
        }
        return isSecure() ? 443 : 80;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final boolean isSecure() {
        String url = getServerUrl();
        return url != null && url.startsWith("https:");
    }

    public final String getName(int type) {
        return type == 0 ? getAppProperty("MIDlet-Name") : getAppProperty("MIDlet-Vendor");
    }

    public final byte parseResult(byte[] httpBuffer, String[] outProvider) {
        // The reply's first byte is the result; a provider name follows as UTF
        if (httpBuffer == null || httpBuffer.length == 0) {
            return -1;
        }
        if (outProvider != null && outProvider.length > 0 && httpBuffer.length > 3) {
            int len = ((httpBuffer[1] & 0xff) << 8) | (httpBuffer[2] & 0xff);
            if (len <= httpBuffer.length - 3) {
                try {
                    outProvider[0] = new String(httpBuffer, 3, len, "UTF-8");
                } catch (IOException e) {
                    outProvider[0] = null;
                }
            }
        }
        return httpBuffer[0];
    }

    public final int getTimeout() {
        return 30000;
    }

    public final int getRetryCount() {
        return 3;
    }

    public final int getAttempts() {
        return getRetryCount();
    }

    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    public final boolean isEnabled() {
        return started && !destroyed;
    }

    public final boolean isReady() {
        return app != null && app.initialized;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final void setMode(byte currentView) {
        mode = currentView;
    }

    public final void setLevel(int newZoomLevel) {
        level = newZoomLevel;
    }

    public final ScreenController getScreenController() {
        // Screens are made by the ScreenLoader, which MainApp holds; there is no other controller
        return null;
    }

    public final void applyChanges() {
        save();
    }

    public final void save() {
        if (app != null) {
            app.onIdle(10000);
        }
    }

    public final void load() {
        resetParams();
    }

    public final void reload() {
        load();
    }

    public final void flush() {
        flushDisplay();
    }

    public final void clear() {
        resetParams();
        sessionToken = null;
    }

    public final void reset() {
        clear();
        port = 0;
    }
}
