/*
 * Holds the application's settings in static fields and stores them in a record store named
 * Inca_settings. Record 1 is a header (an int, the last login time and the login name). Record 2
 * is a tagged stream in which each value follows an int key. setSettingsStore must run first.
 * loadSettings reads the header and, when asked, replays record 2 through readSetting, while
 * saveIfDirty rewrites record 2 under syncLock only after a change has been flagged. A failed load
 * or settings save ends in resetStore, which deletes the store and rebuilds it. Some keys also
 * carry statics of Engine, TileCache and RouteTracker.
 */
package inca.app.settings;

import app.core.BaseImage;

import app.data.PositionFix;
import app.gps.RouteTracker;
import app.map.util.ServerParams;
import app.map.util.TextFormatter;
import app.nav.Engine;
import app.core2.RecordStorage;
import app.core2.RecordStoreManager;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.cache.TileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public final class AppSettings {

    // --- Core / network settings ---
    public static boolean enabled = true;
    /** The project's name (customization PROJECT_NAME): the help URL's proj, parking's project_name, the login's and the resource request's name. */
    public static String cacheKey = "";
    public static String serverUrl = "";
    public static String sessionToken = "";
    /** The user id the server gave at login; -1 when not logged in. */
    public static long userId = -1L;
    public static String networkType = "NA";
    public static String deviceModel = "NA";

    public static int readBufferSize = 4096;
    public static int writeBufferSize = 32768;

    public static boolean debugMode = false;
    public static boolean logEnabled = false;
    public static boolean traceEnabled = false;
    public static boolean offlineMode = false;
    public static boolean nightMode = false;
    public static boolean testMode = false;
    public static boolean reroutingEnabled = false;
    public static boolean tollsAllowed = false;
    public static boolean vibrateOnAlert = false;
    public static boolean soundEnabled = true;
    public static boolean locked = false;
    public static boolean cellIdEnabled = false;
    public static boolean googleMapsEnabled = false;
    public static boolean batteryAware = false;

    public static int timeoutMillis = 60000;
    /**
     * Stored in the header record together with loginName, through saveHeader or resetStore; -1
     * until a login time is set or loaded.
     */
    public static long lastLoginTime = -1L;
    /**
     * Written only into the header record. resetStore clears it, with lastLoginTime, while
     * compatible is false.
     */
    private static String loginName = "";

    // --- Navigation & route preferences ---
    public static String homeName = "";
    /**
     * Stored under key 108; loading it also copies the value into ServerParams.secure.
     */
    public static boolean muted = false;
    /**
     * Stored under key 74; loading true also clears ServerParams.debug.
     */
    public static boolean gpsEnabled = false;
    public static boolean recalcOnDeviation = false;

    public static String workAddress = "";
    public static String favoriteName = "";
    public static String lastPlace = "";
    public static byte routePreference = 0;          // 0=fastest, 1=shortest
    public static int historyLimit = 0;
    public static int maxResults = 100;
    public static int pageSize = 20;
    public static boolean speedCamAlert = false;
    public static boolean routeAlerts = true;
    public static int avoidFlags = 0;                // bit flags: 1=tolls, 2=highways, 4=ferries, 8=dirt roads, 16=Palestinian areas
    /**
     * Saved under both keys 39 and 36 with the same value, and either key loads it, so the one
     * read last wins.
     */
    private static int maxSearchRadius = 7;
    public static byte distanceUnits = 0;            // 0=metric, 1=imperial
    public static int routeCount = 0;
    public static boolean speedLimitWarning = false;
    public static int mapZoomIndex = 4;
    /**
     * Persisted field by field under key 26; its source is not stored and is set to 0 on load.
     */
    private static PositionFix usageStats = new PositionFix();

    public static byte mapStyle = 4;
    public static byte trafficMode = 0;
    private static boolean showTollInfo = true;
    public static int maxRouteLength = 8388607;
    private static boolean hideRoadNames = false;
    public static String languageCode = "";
    public static String customTheme = null;
    public static boolean tiltEnabled = false;
    public static String themeName;
    public static byte routeMode = 0;

    public static boolean useCelsius = true;
    public static byte brightness = 100;
    private static boolean autoRegion = true;

    /**
     * Set by loadDefaults and cleared by loadSettings and saveIfDirty; saveIfDirty writes nothing
     * while it is false.
     */
    public static boolean settingsDirty = false;
    public static boolean useTts = true;
    public static String voiceName = "";
    public static int maxCacheBytes = 10000000;
    public static boolean rerouteEnabled = true;
    public static int trafficRefreshSec = 6;
    public static int detourThreshold = 50;
    public static int gpsIntervalSec = 30;
    public static int minDistanceMeters = 1000;
    private static int searchLimit = 2;
    /**
     * saveIfDirty indexes this array and favoriteTypes from 0 to favoriteCount - 1, so both must
     * hold at least favoriteCount entries; null is fine only while the count is 0.
     */
    public static int[] favoriteIds = null;
    public static int[] favoriteTypes = null;
    /**
     * Stored under key 49, which is written before keys 47 and 48 because loading sizes both
     * arrays from it.
     */
    public static int favoriteCount = 0;
    public static String[] recentSearches = null;
    public static byte[] cachedBlob = null;
    public static boolean wasMigrated = false;
    public static BaseImage routeOptions = null;

    // --- Route option flags ---
    private static boolean avoidFerries = true;
    private static boolean avoidHighways = true;
    public static boolean avoidTolls = false;
    private static boolean avoidDirtRoads = false;
    public static boolean showRouteSummary = true;
    public static boolean showCameras = true;
    public static boolean showBikeLanes = false;
    public static boolean trafficEnabled = true;
    public static boolean alwaysShowTrafficPolylines = false;
    public static boolean showPoiLabels = false;
    public static boolean showSatellite = false;
    public static boolean showIncidents = false;
    public static boolean showTransit = true;
    public static boolean showCompass = false;

    // --- Internal state ---
    public static final Object syncLock = new Object();
    /**
     * Set by loadSettings(true) once a header exists; while it is true, loadDefaults leaves the
     * stored preferences alone.
     */
    public static boolean defaultsApplied = false;
    /**
     * Stored under key 101; stays -1 until a stored value is loaded.
     */
    public static int schemaVersion = -1;
    /** The Twitter user who signed in last (the profiles screen 167 names it). */
    public static String profileName = "";
    public static boolean telemetryEnabled = true;

    /**
     * Must be set through setSettingsStore before any load or save, since every store method opens
     * Inca_settings through it.
     */
    private static RecordStoreManager settingsStore;

    // --- Set at start-up from the JAD and customization (not stored) ---
    public static String applicationVersion = "";
    public static String softwareVersion = "";
    public static String platformVersion = "";
    public static String resourceNumber = "";
    public static String buildNumber = "";
    /** The version the About screen shows ("Application-Version"). */
    public static String formatVersion = "";
    /** Auto-Sync: resources are synchronised with the server at start-up. */
    public static boolean autoSync = true;
    public static int logLevel = 0;
    public static String userName = null;
    public static String helpUrl = null;
    public static int displayMode = 0;

    // --- Session state (not stored) ---
    public static boolean preloadMapData = false;
    public static String voiceLanguage = "";
    /** The name of the input layout (charset) chosen for text entry; null for the language's own. */
    public static String inputLayout = null;
    public static byte volume = 100;
    public static boolean gpsAutoStart = true;
    public static boolean gpsAllowed = true;
    /** Navigation modes the packages held allow (the login's permits); a disabled mode opens the purchase screen. */
    public static boolean driveEnabled = false;
    public static boolean walkEnabled = false;
    public static boolean mixedEnabled = false;
    public static boolean transitEnabled = false;
    public static boolean transitDisabled = false;
    public static byte vehicleType = 0;
    public static byte routeVariant = 0;
    public static boolean trafficAware = true;
    public static boolean realtimeTraffic = true;
    public static int maxWalkDistance = 1000;
    public static int guidanceDisplayMode = 0;
    public static boolean privacyNoticePending = true;
    public static boolean privacyNoticeShown = false;
    public static boolean messagesPending = false;
    public static boolean roamingNoticePending = true;
    public static boolean trafficLayerVisible = true;
    public static boolean incidentsHidden = false;
    public static boolean smsEnabled = true;
    /** Arrival alerts of the walking guidance modes 14 and 15 (mode 13 follows traceEnabled). */
    public static boolean arrivalAlert14 = true;
    public static boolean arrivalAlert15 = true;
    public static boolean showDebugOverlay = false;
    /**
     * False during a major version change: resetStore then also drops the stored login (the
     * header's last login time and name).
     */
    private static boolean compatible = true;

    /**
     * Only resetStore reads this flag; set it to false before a reset that should also forget the
     * stored login.
     */
    public static void setCompatible(boolean value) {
        compatible = value;
    }

    /** Saves the settings when they changed since the last save (saveIfDirty). */
    public static boolean saveSettings() {
        return saveIfDirty();
    }

    // --- Distance unit accessors ---
    public static boolean isMetric() {
        // Only 0 counts as metric and only 1 as imperial, so any other byte makes both isMetric
        // and isImperial false.
        return distanceUnits == 0;
    }

    public static boolean isImperial() {
        return distanceUnits == 1;
    }

    public static void setSettingsStore(RecordStoreManager store) {
        settingsStore = store;
    }

    public static void setDistanceUnits(byte units) {
        distanceUnits = units;
        // Keeps TextFormatter in step; both loading key 9 and loadDefaults go through here.
        TextFormatter.setUnits(units);
    }

    // Writes the header record (version, last login time, login name).
    public static final boolean saveHeader() {
        // Rewrites only record 1, so the login fields can be stored without re-encoding the
        // settings stream. Any exception returns false and triggers no reset.
        boolean saved = false;
        RecordStorage rs = null;
        try {
            rs = settingsStore.openStore("Inca_settings", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // loadSettings reads this leading int and discards it; resetStore writes the same
            // value.
            dos.writeInt(100);
            dos.writeLong(lastLoginTime);
            dos.writeUTF(loginName);
            rs.updateRecord(1, baos.toByteArray(), 0, baos.size());
            saved = true;
        } catch (Exception ignored) { }

        // The store is closed whether or not the update succeeded.
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception ignored) { }
        }
        return saved;
    }

    public static final boolean saveIfDirty() {
        // Returns false only when nothing changed; otherwise it returns true, even when the write
        // failed and the store was reset.
        if (!settingsDirty) return false;

        int result;
        // Opened before the lock is taken; a null handle skips encoding and goes straight to a
        // reset.
        RecordStorage rs = settingsStore.openStore("Inca_settings", false);
        if (rs != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            synchronized (AppSettings.syncLock) {
                try {
                    // Cleared first, under the lock. A failed write does not set it back, so the
                    // values are not saved again until another change flags them.
                    settingsDirty = false;

                    // Each value follows its int key, and readSetting dispatches on that key, so a
                    // key must be followed by exactly the type its case reads; key 4, for example,
                    // is followed by one byte.
                    dos.writeInt(0);
                    dos.writeUTF(homeName);
                    dos.writeInt(1);
                    dos.writeUTF(workAddress);
                    dos.writeInt(2);
                    dos.writeUTF(favoriteName);
                    dos.writeInt(3);
                    dos.writeUTF(lastPlace);
                    dos.writeInt(77);
                    dos.writeInt(historyLimit);
                    dos.writeInt(84);
                    dos.writeInt(pageSize);
                    dos.writeInt(85);
                    dos.writeInt(maxResults);
                    dos.writeInt(4);
                    dos.writeByte(routePreference);
                    dos.writeInt(40);
                    dos.writeBoolean(avoidFerries);
                    dos.writeInt(41);
                    dos.writeBoolean(avoidHighways);
                    dos.writeInt(42);
                    dos.writeBoolean(avoidTolls);
                    dos.writeInt(43);
                    dos.writeBoolean(avoidDirtRoads);
                    dos.writeInt(6);
                    dos.writeBoolean(speedCamAlert);
                    dos.writeInt(35);
                    dos.writeBoolean(routeAlerts);
                    dos.writeInt(7);
                    dos.writeInt(avoidFlags);
                    dos.writeInt(39);
                    dos.writeInt(maxSearchRadius);
                    dos.writeInt(9);
                    dos.writeByte(distanceUnits);
                    dos.writeInt(36);
                    dos.writeInt(maxSearchRadius);
                    dos.writeInt(13);
                    dos.writeBoolean(hideRoadNames);
                    dos.writeInt(14);
                    dos.writeByte(routeMode);
                    dos.writeInt(52);
                    dos.writeBoolean(useCelsius);
                    dos.writeInt(11);
                    dos.writeInt(mapZoomIndex);
                    dos.writeInt(15);
                    dos.writeInt(routeCount);
                    dos.writeInt(10);
                    dos.writeBoolean(speedLimitWarning);

                    // usageStats PositionFix
                    dos.writeInt(26);
                    PositionFix s = usageStats;
                    dos.writeInt(s.latitude);
                    dos.writeInt(s.longitude);
                    dos.writeInt(s.fixQuality);
                    dos.writeInt(s.heading);
                    dos.writeInt(s.altitude);
                    dos.writeInt(s.speedAccuracy);
                    dos.writeLong(s.timestamp);
                    dos.writeInt(s.fixAge);

                    dos.writeInt(19);
                    dos.writeByte(brightness);
                    dos.writeInt(20);
                    dos.writeBoolean(autoRegion);
                    dos.writeInt(21);
                    // Statics of other classes (RouteTracker here, Engine and TileCache below) are
                    // saved in this same stream and restored by readSetting.
                    dos.writeInt(RouteTracker.scaleFactor);
                    dos.writeInt(22);
                    dos.writeInt(maxRouteLength);
                    dos.writeInt(23);
                    dos.writeBoolean(useTts);
                    dos.writeInt(25);
                    dos.writeByte(mapStyle);
                    dos.writeInt(29);
                    dos.writeBoolean(showTollInfo);
                    dos.writeInt(107);
                    dos.writeByte(trafficMode);
                    dos.writeInt(30);
                    dos.writeUTF(voiceName);
                    dos.writeInt(37);
                    dos.writeBoolean(tiltEnabled);
                    dos.writeInt(38);
                    dos.writeUTF(languageCode);

                    // Omitted when null; loading then leaves the field as it was.
                    if (themeName != null) {
                        dos.writeInt(95);
                        dos.writeUTF(themeName);
                    }
                    if (customTheme != null) {
                        dos.writeInt(51);
                        dos.writeUTF(customTheme);
                    }

                    dos.writeInt(45);
                    dos.writeBoolean(showRouteSummary);
                    dos.writeInt(106);
                    dos.writeBoolean(showCameras);
                    dos.writeInt(90);
                    dos.writeBoolean(showBikeLanes);

                    // Written only when true. A false value leaves no key, so loading keeps the
                    // field's current value, which is false by default.
                    if (showPoiLabels) {
                        dos.writeInt(91);
                        dos.writeBoolean(showPoiLabels);
                    }
                    if (showSatellite) {
                        dos.writeInt(92);
                        dos.writeBoolean(showSatellite);
                    }

                    dos.writeInt(71);
                    dos.writeInt(maxCacheBytes);
                    dos.writeInt(104);
                    dos.writeInt(Engine.sampleCount);
                    dos.writeInt(103);
                    dos.writeInt(Engine.minSpeed);
                    dos.writeInt(105);
                    dos.writeInt(Engine.maxSpeed);
                    dos.writeInt(72);
                    dos.writeInt(searchLimit);
                    dos.writeInt(73);
                    dos.writeBoolean(trafficEnabled);
                    dos.writeInt(102);
                    dos.writeBoolean(alwaysShowTrafficPolylines);

                    // Key 49 must come before 47 and 48 because cases 47 and 48 size their arrays
                    // from the favoriteCount already loaded. With a count of 3, key 47 is followed
                    // by three ints and key 48 by three more.
                    dos.writeInt(49);
                    dos.writeInt(favoriteCount);
                    dos.writeInt(47);
                    for (int i = 0; i < favoriteCount; i++) {
                        dos.writeInt(favoriteTypes[i]);
                    }
                    dos.writeInt(48);
                    for (int i = 0; i < favoriteCount; i++) {
                        dos.writeInt(favoriteIds[i]);
                    }

                    dos.writeInt(108);
                    dos.writeBoolean(muted);
                    dos.writeInt(74);
                    dos.writeBoolean(gpsEnabled);
                    dos.writeInt(96);
                    dos.writeBoolean(recalcOnDeviation);
                    dos.writeInt(75);
                    dos.writeBoolean(showIncidents);
                    dos.writeInt(76);
                    dos.writeBoolean(showTransit);
                    dos.writeInt(93);
                    dos.writeBoolean(showCompass);
                    dos.writeInt(81);
                    dos.writeInt(TileCache.maneuverColorId);
                    dos.writeInt(82);
                    dos.writeInt(TileCache.maneuverWidthId);
                    dos.writeInt(83);
                    dos.writeInt(TileCache.maneuverAlphaId);
                    dos.writeInt(97);
                    dos.writeInt(trafficRefreshSec);
                    dos.writeInt(98);
                    dos.writeInt(detourThreshold);
                    dos.writeInt(99);
                    dos.writeInt(gpsIntervalSec);
                    dos.writeInt(100);
                    dos.writeInt(minDistanceMeters);
                    dos.writeInt(101);
                    dos.writeInt(schemaVersion);
                    dos.writeInt(109);
                    dos.writeUTF(profileName);
                    dos.writeInt(110);
                    dos.writeBoolean(telemetryEnabled);

                    // Record 2 is replaced as a whole; any exception while encoding or writing
                    // sets -2, which leads to the reset below.
                    result = rs.updateRecord(2, baos.toByteArray(), 0, baos.toByteArray().length);
                } catch (Exception e) {
                    result = -2;
                }
            }
        } else {
            // -1 means the store did not open.
            result = -1;
        }

        // A result of 0 counts as success, and the result of close then decides whether a reset is
        // still needed.
        if (result == 0) {
            result = rs.close();
        }
        if (result != 0) {
            // Deletes and rebuilds the store. The values in memory remain, but the stored record 2
            // is lost until the next dirty save.
            resetStore(rs);
        }
        return true;
    }

    /**
     * Deletes the store and recreates it with a fresh header and a placeholder record 2. The
     * record 2 contents are lost, but the header still holds the current login fields (cleared
     * while setCompatible(false) is in force). Any
     * exception ends that phase silently, and rs may be null.
     */
    public static final void resetStore(RecordStorage rs) {
        // The old handle is closed before the delete; a failure of either is ignored and the
        // rebuild still runs.
        try {
            if (rs != null) {
                rs.close();
            }
            settingsStore.deleteStore("Inca_settings");
        } catch (Exception ignored) { }

        RecordStorage fresh = null;
        try {
            // With compatible false, the login is cleared both in memory and in the new header.
            if (!compatible) {
                lastLoginTime = -1L;
                loginName = "";
            }
            fresh = settingsStore.openStore("Inca_settings", true);
            if (fresh != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(100);
                dos.writeLong(lastLoginTime);
                dos.writeUTF(loginName);
                // The header is added first and the placeholder second; the other methods read
                // them as records 1 and 2.
                fresh.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                // The stream is reset so that record 2 gets only the placeholder and not a copy of
                // the header bytes.
                baos.reset();
                dos.writeUTF("");
                dos.close();
                fresh.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
        } catch (Exception ignored) { }

        // Closed outside the try, whether or not writing the records succeeded.
        if (fresh != null) {
            fresh.close();
        }
    }

    // --- Record loading ---
    public static final void loadSettings(boolean loadAll) {
        // Stays 1 unless the header is missing or an exception occurs; 0 triggers resetStore,
        // which also closes rs.
        int result = 1;
        settingsDirty = false;
        // Starts true so that a stored key 6 overrides it; without stored settings it stays true
        // unless loadDefaults replaces it.
        speedCamAlert = true;
        byte[] primary = null;
        RecordStorage rs = null;

        try {
            rs = settingsStore.openStore("Inca_settings", false);
            if (rs != null) {
                primary = rs.getRecord(1);
            }
            if (primary == null) {
                result = 0;
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(primary);
                DataInputStream dis = new DataInputStream(bais);
                // The header's leading int is skipped.
                dis.readInt();
                lastLoginTime = dis.readLong();
                loginName = dis.readUTF();
                // With loadAll false only the login fields are read. Replaying record 2 also sets
                // defaultsApplied, so loadDefaults then skips the customization defaults.
                if (loadAll) {
                    defaultsApplied = true;
                    readSettingsRecords(rs);
                }
                // Closed here only on success; on failure resetStore closes it.
                rs.close();
            }
        } catch (Exception e) {
            result = 0;
        }

        if (result == 0) {
            resetStore(rs);
        }
    }

    private static final void readSettingsRecords(RecordStorage rs) {
        // A missing record 2 loads nothing and causes no reset.
        byte[] data = rs.getRecord(2);
        if (data != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            boolean hasMore = true;
            try {
                while (hasMore) {
                    try {
                        int key = dis.readInt();
                        readSetting(dis, key);
                    } catch (EOFException e) {
                        hasMore = false;
                    }
                }
            } catch (Exception e) {
                // Any other error, such as the exception readSetting throws for an unknown key,
                // discards the stored data; fields loaded before the error keep their new values.
                resetStore(rs);
            }
        }
    }

    private static final void readSetting(DataInputStream dis, int key) throws Exception {
        // Each case must read exactly what saveIfDirty writes after that key, because a wrong
        // width shifts every key after it.
        switch (key) {
            case 0: homeName = dis.readUTF(); break;
            case 1: workAddress = dis.readUTF(); break;
            case 2: favoriteName = dis.readUTF(); break;
            case 3: lastPlace = dis.readUTF(); break;
            case 4: routePreference = dis.readByte(); break;
            // Keys 5, 24, 33 and 34 are read and dropped so that the stream stays aligned past
            // them.
            case 5: dis.readBoolean(); break;
            case 6: speedCamAlert = dis.readBoolean(); break;
            case 7: avoidFlags = dis.readInt(); break;
            // Goes through setDistanceUnits so that TextFormatter follows the loaded units.
            case 9: setDistanceUnits(dis.readByte()); break;
            case 10: speedLimitWarning = dis.readBoolean(); break;
            case 11: mapZoomIndex = dis.readInt(); break;
            case 13: hideRoadNames = dis.readBoolean(); break;
            case 14: routeMode = dis.readByte(); break;
            case 15: routeCount = dis.readInt(); break;
            case 19: brightness = dis.readByte(); break;
            case 20: autoRegion = dis.readBoolean(); break;
            case 21: RouteTracker.scaleFactor = dis.readInt(); break;
            case 22: maxRouteLength = dis.readInt(); break;
            case 23: useTts = dis.readBoolean(); break;
            case 24: dis.readByte(); break;
            case 25: mapStyle = dis.readByte(); break;
            case 26:
                PositionFix s = usageStats;
                s.latitude = dis.readInt();
                s.longitude = dis.readInt();
                s.fixQuality = dis.readInt();
                s.heading = dis.readInt();
                s.altitude = dis.readInt();
                s.speedAccuracy = dis.readInt();
                s.timestamp = dis.readLong();
                s.fixAge = dis.readInt();
                // The source is not part of the stored data and is reset to 0.
                s.source = 0;
                break;
            case 29: showTollInfo = dis.readBoolean(); break;
            case 30: voiceName = dis.readUTF(); break;
            case 33: dis.readBoolean(); break;
            case 34: dis.readInt(); break;
            case 35: routeAlerts = dis.readBoolean(); break;
            case 36: maxSearchRadius = dis.readInt(); break;
            case 37: tiltEnabled = dis.readBoolean(); break;
            case 38: languageCode = dis.readUTF(); break;
            case 39: maxSearchRadius = dis.readInt(); break;
            case 40: avoidFerries = dis.readBoolean(); break;
            case 41: avoidHighways = dis.readBoolean(); break;
            case 42: avoidTolls = dis.readBoolean(); break;
            case 43: avoidDirtRoads = dis.readBoolean(); break;
            case 45: showRouteSummary = dis.readBoolean(); break;
            case 47:
                // Sized from favoriteCount as loaded so far. If key 47 came before 49, the array
                // would take the previous count (0 by default), and the ints after it would be
                // read as keys.
                favoriteTypes = new int[favoriteCount];
                for (int i = 0; i < favoriteCount; i++) {
                    favoriteTypes[i] = dis.readInt();
                }
                break;
            case 48:
                favoriteIds = new int[favoriteCount];
                for (int i = 0; i < favoriteCount; i++) {
                    favoriteIds[i] = dis.readInt();
                }
                break;
            case 49: favoriteCount = dis.readInt(); break;
            case 51: customTheme = dis.readUTF(); break;
            case 52: useCelsius = dis.readBoolean(); break;
            case 71: maxCacheBytes = dis.readInt(); break;
            case 72: searchLimit = dis.readInt(); break;
            case 73: trafficEnabled = dis.readBoolean(); break;
            case 74:
                gpsEnabled = dis.readBoolean();
                // Only true changes ServerParams.debug; false leaves it as it was.
                if (gpsEnabled) {
                    ServerParams.debug = false;
                }
                break;
            case 75: showIncidents = dis.readBoolean(); break;
            case 76: showTransit = dis.readBoolean(); break;
            case 77: historyLimit = dis.readInt(); break;
            case 81: TileCache.maneuverColorId = dis.readInt(); break;
            case 82: TileCache.maneuverWidthId = dis.readInt(); break;
            case 83: TileCache.maneuverAlphaId = dis.readInt(); break;
            case 84: pageSize = dis.readInt(); break;
            case 85: maxResults = dis.readInt(); break;
            case 90: showBikeLanes = dis.readBoolean(); break;
            case 91: showPoiLabels = dis.readBoolean(); break;
            case 92: showSatellite = dis.readBoolean(); break;
            case 93: showCompass = dis.readBoolean(); break;
            case 94: rerouteEnabled = dis.readBoolean(); break;
            case 95: themeName = dis.readUTF(); break;
            case 96: recalcOnDeviation = dis.readBoolean(); break;
            case 97: trafficRefreshSec = dis.readInt(); break;
            case 98: detourThreshold = dis.readInt(); break;
            case 99: gpsIntervalSec = dis.readInt(); break;
            case 100: minDistanceMeters = dis.readInt(); break;
            case 101: schemaVersion = dis.readInt(); break;
            case 102: alwaysShowTrafficPolylines = dis.readBoolean(); break;
            case 103: Engine.minSpeed = dis.readInt(); break;
            case 104: Engine.sampleCount = dis.readInt(); break;
            case 105: Engine.maxSpeed = dis.readInt(); break;
            case 106: showCameras = dis.readBoolean(); break;
            case 107: trafficMode = dis.readByte(); break;
            case 108:
                muted = dis.readBoolean();
                ServerParams.secure = muted;
                break;
            case 109: profileName = dis.readUTF(); break;
            case 110: telemetryEnabled = dis.readBoolean(); break;
            default:
                // An unknown key cannot be skipped because its width is unknown, so it aborts the
                // replay.
                throw new Exception("not a valid key = " + key);
        }
    }

    // --- Defaults from customization ---
    public static void loadDefaults() {
        // The customization supplies both the first-run defaults and the cell-id flag.
        CustomizationLoader settings = ResourceManager.getInstance().getSettings();

        // The customization defaults apply only when no stored settings were replayed.
        if (!defaultsApplied) {
            useCelsius = settings.getBoolean("DEFAULT_USE_CELSIUS");
            setDistanceUnits(settings.getUnits("DEFAULT_DISTANCE_UNITS"));

            String routePref = settings.getString("DEFAULT_ROUTE_PREF");
            // Any other value leaves routePreference unchanged.
            if (routePref.equalsIgnoreCase("fastest")) {
                routePreference = 0;
            } else if (routePref.equalsIgnoreCase("shortest")) {
                routePreference = 1;
            }

            speedCamAlert = settings.getBoolean("DEFAULT_SPEED_CAM_ALERT");

            boolean ferries = settings.getBoolean("DEFAULT_AVOID_FERRIES");
            boolean highways = settings.getBoolean("DEFAULT_AVOID_HIGHWAYS");
            boolean tollways = settings.getBoolean("DEFAULT_AVOID_TOLLWAYS");
            boolean dirt = settings.getBoolean("DEFAULT_AVOID_DIRT_ROADS");
            boolean palestinian = settings.getBoolean("DEFAULT_AVOID_PALESTINIAN");

            // The flags are summed from a fresh 0. For example, ferries and tollways give 4 + 1 =
            // 5; each flag is a distinct bit, so the sums never collide.
            avoidFlags = 0;
            if (ferries) avoidFlags += 4;
            if (highways) avoidFlags += 2;
            if (tollways) avoidFlags += 1;
            if (dirt) avoidFlags += 8;
            if (palestinian) avoidFlags += 16;

            boolean tts = settings.getBoolean("USE_TTS");
            // Both USE_TTS and DEFAULT_SAY_STREET_NAMES must be true.
            useTts = tts && settings.getBoolean("DEFAULT_SAY_STREET_NAMES");

            boolean trafficPolylines = settings.getBoolean("ALWAYS_SHOW_TRAFFIC_POLYLINES");
            alwaysShowTrafficPolylines = trafficPolylines;

            // Marks the defaults so that the next saveIfDirty stores them.
            settingsDirty = true;
        }

        // Refreshed on every call whether or not the defaults were applied; this value is never
        // stored.
        boolean cellId = settings.getBoolean("USE_CELL_ID");
        cellIdEnabled = cellId;
    }

    // --- Avoid flag helpers ---
    public static boolean isAvoidFlagSet(int flag) {
        // Only the single-bit values 1, 2, 4, 8 and 16 are tested, and any other flag, such as 3,
        // returns false. With avoidFlags 5, flag 4 gives true and flag 2 gives false.
        boolean result = false;
        switch (flag) {
            case 1: result = (avoidFlags & 1) == 1; break;
            case 2: result = (avoidFlags & 2) == 2; break;
            case 4: result = (avoidFlags & 4) == 4; break;
            case 8: result = (avoidFlags & 8) == 8; break;
            case 16: result = (avoidFlags & 16) == 16; break;
        }
        return result;
    }
}
