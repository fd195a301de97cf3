package inca.app.handlers;

import app.core.event.ActionEvent;
import app.network.RequestDispatcher;
import inca.app.gui.screens.purchase.DetailScreen;
import inca.app.gui.sms.LocationSmsSender;
import inca.app.protocol.RouteItem;
import inca.app.protocol.RouteRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Drives the start-up session exchange. It sends a RouteRecord, parses the server's reply into
 * fields and settings, then runs the action the reply names. It acts as its own navigation
 * listener until attach() replaces it.
 */
public final class SessionController implements app.core.event.CommandListener2,
                                            app.core2.ItemListener,
                                            app.core2.MessageListener, engine.base.net.NavigationListener
{
    private inca.app.listener.ViewListener viewListener;
    private inca.app.MainApp appContext;
    private byte stage;
    private static boolean sessionFlag;
    public boolean unitsPending;
    private engine.base.net.NavigationListener listener;
    private app.core2.Message pendingRequest;
    public String userId;
    public int[] selectedIds;
    public byte nextStep;
    private byte startAction;
    private byte idleAction;
    private String host;
    public String redirectUrl;
    public String email;
    public String password;
    public String deviceId;
    private String transactionId;
    public String userName;
    public byte protocolVersion;
    public inca.app.protocol.RecordArray[] routeGroups;
    private app.screen.DialogContainer fetchJob;
    public app.screen.SettingsRecord messageQueue;
    /**
     * paramIds and paramValues hold up to five queued parameters. pendingParamCount is the index
     * of the last filled slot, and -1 means none are queued.
     */
    private short[] paramIds;
    private String[] paramValues;
    private byte pendingParamCount;
    private int flagBits;
    private int[] zoneIds;
    private int[] zoneVersions;
    private boolean fallbackUsed;
    
    public SessionController(inca.app.MainApp app)
    {
        // stage moves from 1 to 2 on the first notify or status refresh.
        stage = 1;
        unitsPending = false;
        nextStep = -1;
        // Both actions stay at 5 until a parsed response supplies its own.
        startAction = 5;
        idleAction = 5;
        host = null;
        redirectUrl = null;
        email = null;
        password = null;
        deviceId = null;
        transactionId = null;
        messageQueue = new app.screen.SettingsRecord(this);
        paramIds = new short[5];
        paramValues = new String[5];
        pendingParamCount = -1;
        zoneIds = null;
        zoneVersions = null;
        appContext = app;
        listener = this;
    }
    
    public final void begin()
    {
        attach(this);
    }
    
    /**
     * Every session start goes through here, so a new listener always comes with a fresh type 1
     * request.
     */
    public final void attach(engine.base.net.NavigationListener listener)
    {
        this.listener = listener;
        sendRequest((byte) 1, null);
    }
    
    /**
     * The parameter is not read. The current screen is popped and the last start action from the
     * server runs again.
     */
    public final void retryStart(boolean b)
    {
        app.screen.ScreenManager.popScreen(true);
        runAction(startAction);
    }
    
    public final void stop()
    {
        runAction(idleAction);
    }
    
    public final void sendRequest(byte b, inca.app.listener.ViewListener viewListener)
    {
        // A login time of -1 means no response has been stored yet. The flag lets that first reply
        // set distance units from server parameter 14.
        if (inca.app.settings.AppSettings.lastLoginTime == -1L)
        {
            unitsPending = true;
        }
        this.viewListener = viewListener;
        final inca.app.protocol.RouteRecord record;
        (record = new inca.app.protocol.RouteRecord()).version = b;
        // Only types 3, 4 and 7 carry extra data. Type 7 also puts up a waiting dialog that
        // handleResponse hides.
        switch (b)
        {
            case 3:
            {
                record.note = userId;
                break;
            }
            case 4:
            {
                record.routeIds = selectedIds;
                break;
            }
            case 7:
            {
                fetchJob = new app.screen.DialogContainer(app.map.util.StringPool.getString(179), null, null);
                fetchJob.setTimeout(1000000);
                fetchJob.onRefresh();
                break;
            }
        }
        final inca.app.MainApp appContext = this.appContext;
        // The tilt request is consumed once. It is cleared under the settings lock and marked
        // dirty, and this one type 1 request carries flags 4 in place of the map style.
        if (inca.app.settings.AppSettings.tiltEnabled && b == 1)
        {
            synchronized (inca.app.settings.AppSettings.syncLock)
            {
                inca.app.settings.AppSettings.tiltEnabled = false;
                inca.app.settings.AppSettings.settingsDirty = true;
            }
            record.flags = 4;
        }
        else
        {
            record.flags = inca.app.settings.AppSettings.mapStyle;
        }
        record.timestamp = inca.app.settings.AppSettings.lastLoginTime;
        record.startName = inca.app.settings.AppSettings.cacheKey;
        record.startAddress = inca.app.MainApp.getLanguageName(true);
        record.endName = inca.app.MainApp.getLanguageName(false);
        record.endAddress = inca.app.settings.AppSettings.sessionToken;
        record.viaName = appContext.platform.getModel();
        record.viaAddress = appContext.platform.getOsVersion();
        record.routeName = appContext.platform.getUserAgent();
        record.routeDescription = appContext.platform.getSerial();
        record.startX = app.core.Display2.getInstance().getDisplayWidth();
        record.startY = app.core.Display2.getInstance().getDisplayHeight();
        // Joined with dots, so token "ab", network type 2 and model "x1" give "ab.2.x1".
        record.extraInfo = new StringBuffer().append(inca.app.settings.AppSettings.sessionToken).append(".").append(inca.app.settings.AppSettings.networkType).append(".").append(inca.app.settings.AppSettings.deviceModel).toString();
        // The record's own arrays bound how many entries each collector may fill.
        record.dataCount = collectParams(record.dataTypes, record.dataNames);
        record.extraCount = (byte) appContext.platform.collectExtras(record.extraTypes, record.extraNames);
        // pendingParamCount is a last index, so 2 copies three entries. It is reset afterwards so
        // queued parameters go out with one request only.
        if (pendingParamCount != -1)
        {
            record.waypointCount = (byte) (pendingParamCount + 1);
            record.waypointX = new short[record.waypointCount];
            record.waypointNames = new String[record.waypointCount];
            for (int i = 0; i < record.waypointCount; ++i)
            {
                record.waypointX[i] = paramIds[i];
                record.waypointNames[i] = paramValues[i];
            }
            pendingParamCount = -1;
        }
        record.guided = fallbackUsed;
        // Kept so cancelPending and retryPending can cancel this request later.
        pendingRequest = record;
        RequestDispatcher.getInstance().submit(record, this);
    }
    
    public final void retryPending()
    {
        // Only type 4 and 9 records are cancelled here; any other pending request keeps running.
        if (pendingRequest instanceof inca.app.protocol.RouteRecord)
        {
            final inca.app.protocol.RouteRecord pendingRequest = (inca.app.protocol.RouteRecord) this.pendingRequest;
            if (pendingRequest.version == 4 || pendingRequest.version == 9)
            {
                RequestDispatcher.getInstance().cancel(pendingRequest, false);
            }
        }
    }
    
    /**
     * Replaces the view handler with one made for the action. An UpdateHandler is the exception:
     * it is kept and notified again.
     */
    private void runAction(byte b)
    {
        if (viewListener != null)
        {
            viewListener.onClear();
        }
        final inca.app.handlers.RequestHandlerFactory instance = inca.app.handlers.RequestHandlerFactory.getInstance();
        boolean b2;
        if (viewListener != null && viewListener instanceof inca.app.handlers.UpdateHandler)
        {
            b2 = false;
        }
        else
        {
            b2 = true;
        }
        if (b2)
        {
            viewListener = instance.createHandler(b);
        }
        if (viewListener != null)
        {
            viewListener.onEvent(this);
        }
        switch (b)
        {
            case 1:
            {
                listener.openHome();
                return;
            }
            case 2:
            {
                return;
            }
            case 3:
            {
                return;
            }
            case 4:
            {
                // A non-empty transaction id is shown to the user in place of shutting down.
                if (transactionId.length() > 0)
                {
                    final app.screen.DialogContainer dialogContainer = new app.screen.DialogContainer(app.map.util.StringPool.getStringReplaced(280, "<TRANZ_ID>", transactionId), false);
                    dialogContainer.attachToScreen();
                    return;
                }
                appContext.shutdown(false);
                return;
            }
            // Both codes show the host string together with text naming the server.
            case 6:
            case 21:
            {
                appContext.platform.showMessage(host, app.map.util.StringPool.getStringReplaced(320, "<app_name>", app.map.util.ServerParams.serverName));
                return;
            }
            case 7:
            {
                return;
            }
            case 12:
            {
                listener.openHome();
                return;
            }
        }
    }
    
    /**
     * Reads the route group block. The field order must match the server's layout exactly,
     * including the strings and the long that are read and dropped.
     */
    private void readRouteGroups(final java.io.DataInputStream dataInputStream) throws java.io.IOException
    {
        protocolVersion = dataInputStream.readByte();
        userName = dataInputStream.readUTF();
        dataInputStream.readUTF();
        final byte byte1 = dataInputStream.readByte();
        inca.app.protocol.RecordArray[] array;
        // A count of 0 leaves routeGroups null rather than empty. A negative count throws, and the
        // whole response then fails to parse.
        if (byte1 == 0)
        {
            array = null;
        }
        else
        {
            array = new inca.app.protocol.RecordArray[byte1];
        }
        for (int i = 0; i < byte1; ++i)
        {
            // Each group is two bytes and two strings, then the count of items that follow it.
            final byte byte2 = dataInputStream.readByte();
            final byte byte3 = dataInputStream.readByte();
            final String utf = dataInputStream.readUTF();
            final String utf2 = dataInputStream.readUTF();
            final byte byte4 = dataInputStream.readByte();
            array[i] = new inca.app.protocol.RecordArray(byte2, byte3, utf, utf2, byte4);
            for (int j = 0; j < byte4; ++j)
            {
                final inca.app.protocol.RouteItem routeItem = new inca.app.protocol.RouteItem();
                final DataInputStream dataInputStream2 = dataInputStream;
                final RouteItem routeItem2 = routeItem;
                routeItem.index = dataInputStream2.readInt();
                routeItem2.label = dataInputStream2.readUTF();
                routeItem2.shortName = dataInputStream2.readUTF();
                dataInputStream2.readUTF();
                routeItem2.longName = dataInputStream2.readUTF();
                final int int1 = dataInputStream2.readInt();
                // Item flag bits are 0x1 visible, 0x2 enabled and 0x8 selected. 0x4 and higher
                // bits are ignored.
                routeItem2.visible = (int1 & 0x1) == 0x1;
                routeItem2.enabled = ((int1 & 0x2) == 0x2);
                routeItem2.selected = ((int1 & 0x8) == 0x8);
                dataInputStream2.readLong();
                array[i].add(routeItem);
            }
        }
        routeGroups = array;
    }
    
    public final void onFlagChanged(final app.core2.Message request, final boolean b)
    {
    }
    
    public final void onDone(final app.core2.Message request)
    {
    }
    
    /**
     * Only type 8 requests are handled; errors on other requests are dropped.
     */
    public final void onMessage(final app.core2.Message request, final byte b, final String s)
    {
        if (request.getType() == 8)
        {
            // An unguided request that fails after start-up has reached the done state is ignored.
            if (!((RouteRecord) request).guided)
            {
                final int awaitInitState = appContext.awaitInitState(inca.app.MainApp.initStepScreen);
                if (awaitInitState == inca.app.MainApp.initStepDone)
                {
                    return;
                }
            }
            RequestDispatcher.getInstance().clearQueue();
            // The requests waiting for a login hear that it failed.
            appContext.getDownloadManager().finish(false, b, s);
            // Code -61 is not shown to the user, but the queue is still cleared.
            if (b != -61 && listener != null)
            {
                listener.showError(b, s);
            }
        }
    }
    
    /**
     * Always reports the response as handled. Only status 11 is parsed; any other status is
     * accepted without reading the body.
     */
    public final boolean handleData(final app.core2.Message request, final byte b, final byte[] array)
    {
        if (b != 11)
        {
            return true;
        }
        if (!((RouteRecord) request).guided)
        {
            final int awaitInitState = appContext.awaitInitState(inca.app.MainApp.initStepScreen);
            if (awaitInitState == inca.app.MainApp.initStepDone)
            {
                return true;
            }
        }
        boolean b2 = true;
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
        // Each value is stored as soon as it is read. A failure part way through leaves the
        // earlier fields and settings already changed.
        try
        {
            // Read first because it gates the permission bits below and is the action run when
            // nextStep is -1.
            startAction = dataInputStream.readByte();
            final String utf = dataInputStream.readUTF();
            RequestDispatcher.getInstance().statusText = utf;
            final long long1 = dataInputStream.readLong();
            // Saved at once, so the next sendRequest no longer counts as a first login unless the
            // server sent -1.
            inca.app.settings.AppSettings.lastLoginTime = long1;
            inca.app.settings.AppSettings.saveHeader();
            final int int2 = dataInputStream.readInt();
            flagBits = int2;
            // These bits apply only when the start action is 1. Bit 0x1 is never read, and
            // soundEnabled is forced on.
            if (startAction == 1)
            {
                // Permissions arrive packed as bits of a single int
                inca.app.settings.AppSettings.debugMode = ((int2 & 0x2) == 0x2);
                inca.app.settings.AppSettings.logEnabled = ((int2 & 0x4) == 0x4);
                inca.app.settings.AppSettings.traceEnabled = ((int2 & 0x8) == 0x8);
                inca.app.settings.AppSettings.offlineMode = ((int2 & 0x10) == 0x10);
                inca.app.settings.AppSettings.nightMode = ((int2 & 0x20) == 0x20);
                inca.app.settings.AppSettings.testMode = ((flagBits & 0x40) == 0x40);
                inca.app.settings.AppSettings.reroutingEnabled = ((flagBits & 0x80) == 0x80);
                inca.app.settings.AppSettings.tollsAllowed = ((flagBits & 0x100) == 0x100);
                inca.app.settings.AppSettings.vibrateOnAlert = ((flagBits & 0x200) == 0x200);
                inca.app.settings.AppSettings.soundEnabled = true;
                // The in-car, pedestrian and public transport permits enable those navigation modes
                inca.app.settings.AppSettings.driveEnabled = inca.app.settings.AppSettings.traceEnabled;
                inca.app.settings.AppSettings.walkEnabled = inca.app.settings.AppSettings.tollsAllowed;
                inca.app.settings.AppSettings.transitEnabled = inca.app.settings.AppSettings.nightMode;
                if (inca.app.settings.AppSettings.debugMode)
                {
                    appContext.refreshSearch();
                    // with the traffic permit the map asks for the traffic layer when it is set visible
                    inca.app.MainApp.applyTrafficLayer();
                }
                new StringBuffer().append("Permissions :\n========\ntrafficPermit=").append(inca.app.settings.AppSettings.debugMode).append("\nspeedCamPermit=").append(inca.app.settings.AppSettings.logEnabled).append("\ncellIdPermit=").append(inca.app.settings.AppSettings.offlineMode).append("\npublicTransportPermit=").append(inca.app.settings.AppSettings.nightMode).append("\nfollowMePermit=").append(inca.app.settings.AppSettings.testMode).append("\ninCarPermit=").append(inca.app.settings.AppSettings.traceEnabled).append("\npedestrianPermit=").append(inca.app.settings.AppSettings.tollsAllowed).append("\nsimulatePermit=").append(inca.app.settings.AppSettings.vibrateOnAlert).append("\nshowAdvertisementPermit=").append(inca.app.settings.AppSettings.reroutingEnabled).append("\ntrafficOnMapPermit=").append(inca.app.settings.AppSettings.soundEnabled).append("\n----------").toString();
            }
            final String utf2 = dataInputStream.readUTF();
            transactionId = utf2;
            nextStep = dataInputStream.readByte();
            final String utf3 = dataInputStream.readUTF();
            redirectUrl = utf3;
            dataInputStream.readUTF();
            final String utf4 = dataInputStream.readUTF();
            email = utf4;
            final String utf5 = dataInputStream.readUTF();
            password = utf5;
            final String utf6 = dataInputStream.readUTF();
            deviceId = utf6;
            // The server's name for this device is the session token later requests carry
            inca.app.settings.AppSettings.sessionToken = utf6;
            final byte byte1 = dataInputStream.readByte();
            idleAction = byte1;
            final String utf7 = dataInputStream.readUTF();
            host = utf7;
            dataInputStream.readByte();
            final String utf8 = dataInputStream.readUTF();
            utf8.length();
            final String utf9 = dataInputStream.readUTF();
            utf9.length();
            final String utf10 = dataInputStream.readUTF();
            if (utf10.length() > 0)
            {
                messageQueue.label = utf10;
            }
            // The byte count sizes the data array and sets how many label and byte pairs follow.
            // Labels are appended to whatever the queue already holds.
            messageQueue.kind = dataInputStream.readByte();
            messageQueue.data = new byte[messageQueue.kind];
            for (int i = 0; i < messageQueue.kind; ++i)
            {
                final String utf11 = dataInputStream.readUTF();
                final byte byte2 = dataInputStream.readByte();
                messageQueue.data[i] = byte2;
                messageQueue.items.addElement(utf11);
            }
            readRouteGroups(dataInputStream);
            final short short1 = dataInputStream.readShort();
            // A count of zero or less leaves the previous server parameters in place.
            if (short1 > 0)
            {
                app.map.util.ServerParams.paramKeys = new short[short1];
                app.map.util.ServerParams.paramValues = new String[short1];
                for (short j = 0; j < short1; ++j)
                {
                    app.map.util.ServerParams.paramKeys[j] = dataInputStream.readShort();
                    app.map.util.ServerParams.paramValues[j] = dataInputStream.readUTF();
                }
            }
            dataInputStream.readInt();
            dataInputStream.readShort();
            dataInputStream.readShort();
            final byte byte3 = dataInputStream.readByte();
            // The zone arrays are replaced on every parse, even when there are zero entries.
            zoneIds = new int[byte3];
            zoneVersions = new int[byte3];
            for (int k = 0; k < byte3; ++k)
            {
                zoneIds[k] = dataInputStream.readInt();
                zoneVersions[k] = dataInputStream.readInt();
            }
            final int int3 = dataInputStream.readInt();
            // Scaled by 1000, so 30 becomes 30000.
            app.network.RequestDispatcher.setDefaultPriority(int3 * 1000);
            // Stored zones are replaced only when an id matches with a different version. With
            // none stored, the received list is adopted unconditionally under the lock.
            if (inca.app.settings.AppSettings.favoriteIds != null && inca.app.settings.AppSettings.favoriteTypes != null)
            {
                // A known zone whose version changed invalidates the stored tiles
                for (int l = 0; l < byte3; ++l)
                {
                    for (int n = 0; n < inca.app.settings.AppSettings.favoriteCount; ++n)
                    {
                        // After the first replacement the stored arrays are the received ones, so
                        // later passes find no further mismatch.
                        if (inca.app.settings.AppSettings.favoriteIds[n] != zoneIds[l] || inca.app.settings.AppSettings.favoriteTypes[n] == zoneVersions[l])
                        {
                            continue;
                        }
                        inca.app.settings.TileStorage.getInstance(appContext).addListener((app.map.net.ProgressListener) null);
                        inca.app.settings.AppSettings.favoriteIds = zoneIds;
                        inca.app.settings.AppSettings.favoriteTypes = zoneVersions;
                        inca.app.settings.AppSettings.favoriteCount = byte3;
                        inca.app.settings.AppSettings.settingsDirty = true;
                        break;
                    }
                }
            }
            else
            {
                synchronized (inca.app.settings.AppSettings.syncLock)
                {
                    inca.app.settings.AppSettings.favoriteIds = zoneIds;
                    inca.app.settings.AppSettings.favoriteTypes = zoneVersions;
                    inca.app.settings.AppSettings.favoriteCount = byte3;
                    inca.app.settings.AppSettings.settingsDirty = true;
                }
            }
            // Units follow the server only on a first login. A value of 4 or more falls back to
            // the resource default, and a non-numeric value throws and fails the parse.
            if (app.map.util.ServerParams.hasParam((short) 14) && unitsPending)
            {
                final byte byte4 = Byte.parseByte(app.map.util.ServerParams.getParam((short) 14));
                if (byte4 >= 4)
                {
                    inca.app.settings.AppSettings.setDistanceUnits(inca.app.resource.ResourceManager.getInstance().getSettings().getUnits("DEFAULT_DISTANCE_UNITS"));
                }
                else
                {
                    inca.app.settings.AppSettings.setDistanceUnits(byte4);
                }
            }
            unitsPending = false;
            inca.app.settings.AppSettings.batteryAware = dataInputStream.readBoolean();
            dataInputStream.close();
        }
        catch (Exception ex)
        {
            // Any read failure, including a body that ends early, reports code -2 and skips the
            // follow-up action.
            b2 = false;
            listener.showError((byte) -2, inca.positioning.Waypoint.describeCode((byte) -2, "Error parsing response"));
        }

        // The waiting dialog from a type 7 request is hidden whether or not parsing succeeded.
        if (fetchJob != null && fetchJob.isShowing())
        {
            app.screen.ScreenManager.hideOverlay();
            fetchJob = null;
        }
        // A new session ends the wait of the requests the server refused (-61) until a login.
        appContext.getDownloadManager().finish(b2, (byte) -2, null);
        if (b2)
        {
            // -1 runs the start action. Values 1 to 3 open the detail screen and drop the current
            // view handler. Other values do nothing.
            switch (nextStep)
            {
                case -1:
                {
                    runAction(startAction);
                    break;
                }
                case 1:
                case 2:
                case 3:
                {
                    app.screen.ScreenManager.hideOverlay();
                    viewListener = null;
                    final DetailScreen detailScreen = (DetailScreen) appContext.createScreen(127);
                    detailScreen.buildScreen(this);
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * Default navigation target. It sets fallbackUsed so later requests go out marked guided,
     * which skips the start-up state check on their responses.
     */
    public final void openHome()
    {
        fallbackUsed = true;
        // Skipped only when server parameter 16 is present and bike lanes are off.
        if (!app.map.util.ServerParams.hasParam((short) 16) || inca.app.settings.AppSettings.showBikeLanes)
        {
            app.screen.ScreenManager.popScreen(false);
            appContext.setMode((byte) 6);
            final inca.app.protocol.GuidanceRecord record;
            (record = new inca.app.protocol.GuidanceRecord()).laneTypes[record.laneCount] = 1;
            record.laneIds[record.laneCount] = inca.app.settings.ItemStore.revision;
            ++record.laneCount;
            if (!appContext.stopRequested)
            {
                record.laneTypes[record.laneCount] = 7;
                record.laneIds[record.laneCount] = LocationSmsSender.lastStatus;
                ++record.laneCount;
            }
            RequestDispatcher.getInstance().submit(record, this);
            appContext.restoreState();
        }
    }
    
    /**
     * The dialog's one command uses id 1677, which onDialogDismissed turns into a shutdown.
     */
    public final void showError(final byte b, final String s)
    {
        final String describeCode = inca.positioning.Waypoint.describeCode(b, s);
        final app.core.Command2 command = new app.core.Command2(app.map.util.StringPool.getString(24), 1677);
        command.setListener(this);
        new app.screen.DialogContainer(describeCode, command, null).attachToScreen();
    }
    
    public final void onAction(final ActionEvent commandEvent)
    {
        if (commandEvent.getCommand().getId() == 1677)
        {
            app.screen.ScreenManager.hideOverlay();
            appContext.shutdown(false);
            commandEvent.consume();
        }
    }
    
    public final void cancelPending()
    {
        // Clearing the reference keeps a second call from cancelling the same request again.
        if (pendingRequest != null)
        {
            RequestDispatcher.getInstance().cancel(pendingRequest, false);
            pendingRequest = null;
        }
    }
    
    public final void onReply(final app.core2.Message request, final String s)
    {
        if (stage == 1)
        {
            stage = 2;
        }
    }
    
    /**
     * On the first call only, builds a summary of the places in list 60 whose record id is zero or
     * less. It dispatches the summary only if there is at least one such place.
     */
    public final void onSent(final app.core2.Message request)
    {
        if (stage == 1)
        {
            stage = 2;
            final Vector list = appContext.locationRepository.listFor((byte) 60);
            final byte b = (byte)list.size();
            final inca.app.protocol.RouteSummaryRecord routeSummaryRecord;
            (routeSummaryRecord = new inca.app.protocol.RouteSummaryRecord()).resetArrays();
            routeSummaryRecord.routes = new app.place.Place[b];
            routeSummaryRecord.typeFlag = 1;
            routeSummaryRecord.longCount = 0;
            routeSummaryRecord.altCount = 0;
            for (int i = 0; i < b; ++i)
            {
                final app.place.Place item = appContext.locationRepository.getItem(list.elementAt(i));
                if (item.getRecordId() <= 0L)
                {
                    routeSummaryRecord.routes[routeSummaryRecord.routeCount] = item;
                    ++routeSummaryRecord.routeCount;
                }
            }
            if (routeSummaryRecord.routeCount > 0)
            {
                RequestDispatcher.getInstance().submit(routeSummaryRecord, this);
            }
        }
    }
    
    /**
     * Passing true also turns off the route summary setting and marks settings for saving.
     */
    public static void clearCache(final boolean b)
    {
        if (b)
        {
            inca.app.settings.AppSettings.showRouteSummary = false;
            inca.app.settings.AppSettings.settingsDirty = true;
        }
        app.screen.ScreenManager.popScreen(true);
    }
    
    /**
     * Fills parallel tag and value arrays from platform parameters in a fixed order: tags 8, 9, 7,
     * 11, 4 for parameters 0, 2, 1, 3, 4. It stops when the arrays are full and returns the number
     * filled. With only parameters 0 and 1 set, it writes tags 8 and 7 and returns 2.
     */
    private int collectParams(final byte[] array, final String[] array2)
    {
        int n = 0;
        if (array.length > 0)
        {
            // A failure reading parameter 0 just skips it; the other lookups are not guarded.
            try
            {
                final String param = appContext.platform.getParam(0);
                // Parameter 0 is taken unless it is empty. The others are skipped when blank after
                // trimming.
                if (param != null && param.length() > 0)
                {
                    array[0] = 8;
                    array2[0] = param;
                    ++n;
                }
            }
            catch (Exception ex)
            {
            }
        }
        if (array.length > n)
        {
            final String param2 = appContext.platform.getParam(2);
            if (param2 != null && param2.trim().length() > 0)
            {
                array[n] = 9;
                array2[n] = param2;
                ++n;
                // Parameter 2 must parse as a long. Otherwise NumberFormatException leaves
                // sendRequest before the record is submitted.
                Long.parseLong(param2);
            }
        }
        if (array.length > n)
        {
            final String param3 = appContext.platform.getParam(1);
            if (param3 != null && param3.trim().length() > 0)
            {
                array[n] = 7;
                array2[n] = param3;
                ++n;
            }
        }
        if (array.length > n)
        {
            final String param4 = appContext.platform.getParam(3);
            if (param4 != null && param4.trim().length() > 0)
            {
                array[n] = 11;
                array2[n] = param4;
                ++n;
            }
        }
        if (array.length > n)
        {
            final String param5 = appContext.platform.getParam(4);
            if (param5 != null && param5.trim().length() > 0)
            {
                array[n] = 4;
                array2[n] = param5;
                ++n;
            }
        }
        return n;
    }
}
