package app.core2;

import app.report.LocationReport;
import app.ui.Tracker;

/**
 * Application-wide settings, plus access to stores, tracker, screen controller and SMS channel.
 * Params are set, added and removed by name and value, and getParam reads by name.
 */
public interface Config extends app.ui.net.Config, app.map.timing.Scheduler
{
	void reload();

	String getVersion();

	/**
	 * Takes an HTTP buffer and an output array for the provider, and returns a byte result.
	 */
	byte parseResult(byte[] httpBuffer, String[] outProvider);

	void sendReport(LocationReport map);

	void setParam(String name, String value);

	void addParam(String name, String value);

	void removeParam(String name, String value);

	String getUrl();

	void resetParams();

	String getParam(String name);

	boolean isEnabled();

	boolean isReady();

	String getHost();

	int getPort();

	String getName(int type);

	String getServerUrl();

	boolean isSecure();

	String getCountry();

	int getRetryCount();

	String getLanguage();

	String getLanguageName();

	/**
	 * The prefix of the input charset files, /charset/&lt;prefix&gt;_&lt;language code&gt;.bin (the
	 * phone's keypad kind, e.g. "simple"); null or empty for the default.
	 */
	String getLanguagePrefix();

	int getTimeout();

	void setDebug(boolean debug);

	void setMode(byte currentView);

	app.data.FixSource getFixSource();

	void setCallbacks(SensorSink sensorSink, Callback callback);

	void setSessionToken(String sessionToken);

	String getSessionToken();

	void save();

	void load();

	Tracker getTracker();

	void flush();

	boolean matches(char a, char b);

	RecordStoreManager getStoreManager();

	RecordStoreManager getBackupStore();

	HttpResponse open(String name, int mode, boolean create);

	app.ui.events.ScreenController getScreenController();

	void setLevel(int newZoomLevel);

	void applyChanges();

	String getUserAgent();

	void setPort(int port);

	int getAttempts();

	void refreshView();

	SmsChannel getSmsChannel();

	app.events.EventSink createLoader(StreamSource streamSource);

	void clear();

	void reset();

	// --- The MIDlet's side, as MainApp and the screens call it ---

	/** The JAD (or manifest) property, null when absent. */
	String getAppProperty(String key);

	/** Splash progress, 0-100. */
	void setProgress(int percent);

	/** Called by MainApp once the main screen shows. */
	void onStartupComplete();

	/** Called by MainApp when it starts to exit: the splash and timers are no longer needed. */
	void prepareExit();

	/** Ends the MIDlet. */
	void exit();

	/** Ends the MIDlet at once (exit timeout passed). */
	void shutdown();

	/** Makes the toolkit's canvas the current displayable. */
	void initDisplay();

	void setDisplayMode(int mode);

	void setFullScreen(boolean full);

	void flushDisplay();

	/** 0 lets the screen dim, other values ask the phone to keep it lit. */
	void setKeepScreenOn(byte mode);

	String getUserName();

	String getDeviceName();

	/** The file extension of the sound clips this phone plays (without a dot). */
	String getSoundExtension();

	/** The phone's language code ("en"...), empty when unknown. */
	String getDeviceLanguage();

	/** True when the network's country speaks English. */
	boolean isEnglishNetwork();

	/** 1 when roaming, 0 at home, -1 unknown. */
	int getRoamingState();

	/** Opens the page where the application is upgraded. */
	void handleUpgrade();

	/** Dials number; shows error when the phone cannot. */
	void dial(String number, String error);

	/** Opens url in the phone's browser; shows error when it cannot. */
	void openUrl(String url, String error);

	/** Brings the application to the front. */
	void launch();

	/** True when the phone takes platform requests (calls, pages). */
	boolean isAvailable();

	String getVersionNumber();

	void showError(String text, String title);

	void showMessage(String text, String title);

	/** Device identity parameters 0-4 (IMEI, IMSI, MSISDN, cell, SMSC); null when unknown. */
	String getParam(int index);

	/** Fills the report with the phone's cell identity; valid only when a cell id was read. */
	void fillReport(LocationReport report);

	/** Fills types/names with the extra device values; returns how many. */
	int collectExtras(byte[] types, String[] names);

	String getModel();

	String getOsVersion();

	String getSerial();

}
