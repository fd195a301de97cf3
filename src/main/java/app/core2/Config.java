package app.core2;

import app.report.LocationReport;
import app.ui.Tracker;

/**
 * Application-wide settings, plus access to stores, tracker, screen controller and SMS channel.
 * Params are set, added and removed by name and value, and getParam reads by name.
 */
public interface Config extends app.ui.net.Config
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
}
