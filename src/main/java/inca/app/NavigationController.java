/*
 * Runs one navigation session for MainApp. tick() is polled to refresh the route snapshot, keep
 * the GPS-lost and speed-limit notifications in step with it, and play at most one owed voice
 * prompt per call. Route, sensor and message callbacks set the prompt flags and id arrays that
 * tick() drains, push or pop screens, show dialogs or stop navigation through the host. attach
 * must run first, because every other method reads host, navigator, routeGuide or gpsTracker.
 * reset() clears the session flags and removes the queued "ID_NAV_" notifications. onPause and
 * onDemoStart hand the exit-dialog logic to RouteUpdateTask on the UI thread.
 */
package inca.app;

import app.core.BaseImage;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.config.ResourceConfig;
import app.data.PositionFix;
import app.traffic.Marker;
import app.place.Place;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.Notification;
import app.screen.NotificationQueue;
import app.screen.ScreenManager;
import app.curtain.Curtain;
import app.map.util.HyphenData;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import inca.app.gui.screens.navigation.OffRoadMapScreen;
import inca.app.gui.screens.navigation.RouteAlternativesScreen;
import inca.app.nav.NavNotification;
import inca.app.nav.SpeedLimitNotification;
import inca.app.nav.TrafficAlternativeNotification;
import inca.cache.TileCacheApi;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;
import inca.positioning.PositionListener;
import inca.positioning.RouteState;
import inca.positioning.RouteStyle;
import inca.positioning.SessionController;
import inca.positioning.TrafficAlternatives;
import inca.positioning.Waypoint;

// Navigation session controller: manages route lifecycle and notifications
public final class NavigationController implements CommandListener2, PositionListener {

    /**
     * Set only by attach; every callback dereferences it.
     */
    private MainApp host;
    /**
     * The host's route session; used here for overlays and invalidation, and by RouteUpdateTask to
     * clear its index.
     */
    TileCacheApi     navigator;
    SessionController routeGuide;

    /**
     * Snapshot of routeGuide.state, copied with setPaint on each connected tick and in
     * onDemoStart. getColor, getAlpha and getLineStyle are read from it.
     */
    public RouteStyle    gpsTracker;
    /**
     * Recomputed on each connected tick: true while a notification is current or the host is not
     * ready.
     */
    boolean              hasActiveAlert;

    /**
     * Lane prompt ids set by setLanePrompt, already mapped through HyphenData.getCharClass; played
     * while pendingQuery is set.
     */
    private int[]        pendingIds;
    /**
     * Prompt pair played by tick() while finishing is set, which onResume turns on.
     */
    private int[]        ids1;
    /**
     * Prompt pair played once by onReset, with no retry.
     */
    private int[]        ids2;
    /**
     * Prompt built by onSensorRead; tick() retries it while retryPending is set.
     */
    private int[]        retryIds;
    /**
     * Reused marker that applyMarker fills each tick. A new speed notice is built from it.
     */
    private Marker       gpsFix = new Marker();
    /**
     * The speed-limit notification now in the queue, or null.
     */
    private SpeedLimitNotification etaNotice;
    /**
     * The GPS-lost notification now in the queue, or null, so that only one is ever added.
     */
    private NavNotification gpsLostNotice;

    // State flags
    private boolean trafficPending = false;
    /**
     * Each flag marks a voice prompt still owed. tick() tries one per call, in the order
     * gpsLostShown, pendingQuery, trafficPending, finishing, lowNavPending, retryPending. It
     * clears a flag only when the host's play call returns true.
     */
    private boolean pendingQuery   = false;
    private boolean finishing      = false;
    private boolean gpsLostShown   = false;
    private boolean lowNavPending  = false;
    private boolean retryPending   = false;

    /**
     * Must be called before tick or any callback. It takes the route session and engine from the
     * host, starts with a fresh snapshot and resolves two prompt pairs through
     * HyphenData.getCharClass.
     */
    public final void attach(MainApp host) {
        this.host = host;

        this.navigator  = this.host.getRouteSession();
        this.routeGuide = this.host.navigationEngine;
        this.gpsTracker = new RouteStyle();
        this.ids1 = new int[] { HyphenData.getCharClass(13), HyphenData.getCharClass(14) };
        this.ids2 = new int[] { HyphenData.getCharClass(17), HyphenData.getCharClass(18) };
    }

    public final void tick() {
        if (routeGuide.isConnected()) {
            // The snapshot (the route controller's last frame) is refreshed first so that
            // signalLost and getColor() below read this tick's state.
            gpsTracker.setPaint(routeGuide.state);

            // While the engine is disabled, neither notice is added or removed, so whatever is
            // queued stays. The remaining length is still adjusted below.
            if (!routeGuide.isDisabled()) {
                if (gpsTracker.signalLost()) {
                    if (gpsLostNotice == null) {
                        System.out.println("add GPS lost notification");
                        gpsLostNotice = new NavNotification(
                            "ID_NAV_ GPS_SIGNAL_LOST",
                            0,
                            null,
                            StringPool.getString(234),
                            null,
                            true
                        );
                        // Status 100 here, while the traffic-update and updating-route notices use
                        // 10.
                        gpsLostNotice.setStatus(100);
                        // The middle duration is 0 here, while the traffic-update notice passes
                        // 5000.
                        gpsLostNotice.setDurations(
                            ResourceConfig.getInstance().getInt("DownNtfy.animDuration"),
                            0,
                            ResourceConfig.getInstance().getInt("UpNtfy.animDuration")
                        );
                        NotificationQueue.getInstance().enqueue(gpsLostNotice);
                        // Makes the prompt chain below play sound 19 until the host accepts it.
                        gpsLostShown = true;
                    }
                } else if (gpsLostNotice != null) {
                    System.out.println("remove GPS lost notification");
                    NotificationQueue.getInstance().remove(gpsLostNotice, false);
                    gpsLostNotice = null;
                    // gpsLostShown clears only through playSound(19) in the chain below.
                }

                // The speed notice stays only while the graph has a speed marker at the position
                // (applyMarker fills gpsFix) and getColor() minus
                // gpsFix.kindCode is at most 800. For example, 1500 - 900 = 600 keeps it and 1500
                // - 600 = 900 cancels it.
                if (routeGuide.primarySample.graph.applyMarker(gpsFix, gpsTracker.getColor())) {
                    if (gpsTracker.getColor() - gpsFix.kindCode <= 800) {
                        if (etaNotice == null) {
                            etaNotice = new SpeedLimitNotification(gpsFix, host);
                            NotificationQueue.getInstance().enqueue(etaNotice);
                        } else if (etaNotice.speed != gpsFix.start) {
                            etaNotice.speed = gpsFix.start;
                            etaNotice.setSpeedLimit(gpsFix.next);
                        }
                    } else {
                        // Dropped when the marker is too far behind the current value, or when no
                        // marker applies.
                        cancelEtaNotice();
                    }
                } else {
                    cancelEtaNotice();
                }
            }

            // Runs on every connected tick, whether or not guidance is disabled.
            routeGuide.primarySample.adjustRemainingLength(routeGuide.sendBuffer);
            hasActiveAlert = NotificationQueue.getInstance().getCurrent() != null || !host.isReady();
        }

        // Only one branch runs per call, so a lower flag waits until every flag above it is
        // cleared. For example, with gpsLostShown and trafficPending both set, sound 33 is not
        // tried until playSound(19) has returned true.
        if (gpsLostShown) {
            gpsLostShown = !host.playSound(19);
        } else if (pendingQuery) {
            pendingQuery = !host.playSounds(pendingIds, pendingIds.length, 0);
        } else if (trafficPending) {
            trafficPending = !host.playSound(33);
        } else if (finishing) {
            finishing = !host.playSounds(ids1, ids1.length, 0);
        } else if (lowNavPending) {
            lowNavPending = !host.playSound(22);
        } else if (retryPending) {
            retryPending = !host.playSounds(retryIds, retryIds.length, 0);
        }
    }

    /**
     * Nulling the field lets the next qualifying tick enqueue a fresh notice.
     */
    private void cancelEtaNotice() {
        if (etaNotice != null) {
            NotificationQueue.getInstance().remove(etaNotice, false);
            etaNotice = null;
        }
    }

    public final void onPause() {
        onDemoStart();
    }

    /**
     * The snapshot is refreshed synchronously so that RouteUpdateTask, running later on the UI
     * thread, sees the current line style. That task shows the exit dialog, clears the navigator
     * index and restarts the worker unless the line style is 1.
     */
    public final void onDemoStart() {
        gpsTracker.setPaint(routeGuide.state);
        MainApp.runOnUiAsync(new RouteUpdateTask(this));
    }

    public final void onReset() {
        // Played immediately and the result ignored, so a refused prompt is not retried.
        host.playSounds(ids2, ids2.length, 0);
        routeGuide.primarySample.renderRoute();
        navigator.invalidate();
    }

    public final void onResume() {
        // Queues the ids1 prompt for tick() before the route is redrawn and its worker stopped.
        finishing = true;
        routeGuide.primarySample.renderRoute();
        navigator.invalidate();
        routeGuide.primarySample.stopWorker();
    }

    /**
     * Reacts only to the primary sample. It clears the overlays, resets route mode, remaining
     * length and travel time to the READY_ constants when the waypoint options are ready and to
     * the DEFAULT_ ones otherwise, then re-adds the sample as the only overlay.
     */
    public final void onSensorAttached(RouteState gpsSample) {
        if (gpsSample == routeGuide.primarySample) {
            navigator.clearOverlays();
            if (gpsSample.waypoint.options.ready) {
                gpsSample.routeMode       = RouteState.READY_ROUTE_MODE;
                gpsSample.remainingLength = RouteState.READY_REMAINING_LENGTH;
                gpsSample.travelTime      = RouteState.READY_TRAVEL_TIME;
            } else {
                gpsSample.routeMode       = RouteState.DEFAULT_ROUTE_MODE;
                gpsSample.remainingLength = RouteState.DEFAULT_REMAINING_LENGTH;
                gpsSample.travelTime      = RouteState.DEFAULT_TRAVEL_TIME;
            }
            navigator.addOverlay(gpsSample);
        }
    }

    /**
     * With a pending message holder, the described code is passed to it and navigation keeps
     * running. Without one, navigation stops and the text is shown in a simple dialog.
     */
    public final void onMessage(byte type, String detail) {
        String desc = Waypoint.describeCode(type, detail);
        if (host.pendingMessage != null) {
            host.pendingMessage.onFileRemoved(desc);
        } else {
            host.stopNavigation(true);
            DialogContainer.createSimple(desc, false);
        }
    }

    /**
     * With no pending message holder, nothing happens.
     */
    public final void onStreamClosed() {
        if (host.pendingMessage != null) {
            host.pendingMessage.onFileAdded(
                StringPool.getString(164)
            );
        }
    }

    /**
     * Builds a retry prompt only for status 0 on the primary sample while its waypoint is
     * unresolved. routeFlag 2 gives {15, 16}; otherwise {15, 16, 12} with the last id replaced: 0
     * gives 29, 1 gives 30 and 3 to 5 give 31, while other flags keep 12. For example, routeFlag 1
     * yields {15, 16, 30} before mapping. The prompt is tried at once, and retryPending holds it
     * for tick() only if the host refuses.
     */
    public final void onSensorRead(RouteState s, int status) {
        if (status == 0 && s == routeGuide.primarySample
                && !s.waypoint.isResolved()) {
            if (s.routeFlag == 2) {
                retryIds = new int[] { 15, 16 };
            } else {
                retryIds = new int[] { 15, 16, 12 };
                int last = retryIds.length - 1;
                switch (s.routeFlag) {
                    case 0: retryIds[last] = 29; break;
                    case 1: retryIds[last] = 30; break;
                    case 3: case 4: case 5:
                            retryIds[last] = 31; break;
                }
            }
            for (int i = 0; i < retryIds.length; i++) {
                retryIds[i] = HyphenData.getCharClass(retryIds[i]);
            }
            retryPending = !host.playSounds(retryIds, retryIds.length, 0);
        }
    }

    /**
     * Ignored when the waypoint kind is 1. renderMode 1 clears lastMessage, 2 fills string 275
     * with string 277 and any other value with string 278. Navigation then stops.
     */
    public final void onTick(int renderMode) {
        if (routeGuide.primarySample.waypoint.kind != 1) {
            if (renderMode != 1) {
                String side = renderMode == 2
                    ? StringPool.getString(277)
                    : StringPool.getString(278);
                host.lastMessage = StringPool.getStringReplaced(
                    275, "<side>", side
                );
            } else {
                host.lastMessage = "";
            }
            // An advertised destination reports that it was navigated to
            PacketHandler.getInstance().verifyAva(
                routeGuide.primarySample.waypoint.destination,
                PacketData.kindD
            );
            host.stopNavigation(true);
        }
    }

    /**
     * A pending warning takes precedence. It is shown with an OK item whose command 1001 makes
     * onAction stop navigation, while any other command from the dialog brings the flow back here.
     */
    private void showExitDialog() {
        String warning = routeGuide.primarySample.takeWarningText();
        if (warning != null) {
            String msg = warning;
            ActionItem ok = new ActionItem(
                StringPool.getString(27),
                1001
            );
            ok.setListener(this);
            DialogContainer dlg = new DialogContainer(msg, DialogContainer.FOOTER_IMAGE, ok);
            dlg.setListener(this);
            dlg.attachToScreen();
            return;
        }

        // needsRoute holds when the waypoint options are not ready and the kind is not 2. It
        // selects screen 129, otherwise 130.
        boolean needsRoute = !routeGuide.primarySample.waypoint.options.ready
            && routeGuide.primarySample.waypoint.kind != 2;
        int targetScreen;
        if (needsRoute) {
            targetScreen = 129;
        } else {
            targetScreen = 130;
        }
        // Line style 2 puts screen 129 on top, by popping back to an existing one or by clearing
        // the stack and pushing a new one, and then opens the off-road route. Line style 1 stops
        // navigation with a message. Any other style returns to the target screen, or starts a new
        // one on an empty stack.
        if (needsRoute && gpsTracker.getLineStyle() == 2) {
            if (!ScreenManager.popToScreen(129, false)) {
                ScreenManager.popAll();
                ScreenManager.pushScreen(host.createScreen(129));
            }
            showRouteDialog();
        } else if (needsRoute && gpsTracker.getLineStyle() == 1) {
            showRouteBlocked();
        } else {
            if (!ScreenManager.popToScreen(targetScreen, true)) {
                ScreenManager.popAll();
                host.createScreen(targetScreen).onStart();
            }
        }
    }

    public final void showRouteBlocked() {
        // Navigation is stopped before the message dialog is created.
        host.stopNavigation(true);
        DialogContainer.createSimple(
            StringPool.getString(276), false
        );
    }

    public final void showRouteDialog() {
        // Owes sound 22 to tick(), then opens screen 146 on a place built from the host's current
        // nav fix, passing the send buffer's accuracy.
        lowNavPending = true;
        PositionFix loc = host.gpsReceiver.getNavFix(true);
        Place wp = new Place(loc);
        OffRoadMapScreen offMap =
            (OffRoadMapScreen) host.createScreen(146);
        offMap.showOffRoadRoute(wp, routeGuide.sendBuffer.accuracy);
    }

    public final void onFix(TrafficAlternatives traffic) {
        // The current screen is popped before the alternatives screen 142 is created and given the
        // traffic data.
        ScreenManager.popScreen(false);
        RouteAlternativesScreen altScreen =
            (RouteAlternativesScreen) host.createScreen(142);
        altScreen.setTooltip(traffic);
    }

    public final void onSensorDetached(RouteState sensor) {
        AppScreen top = (AppScreen) ScreenManager.getCurrentScreen();
        // Forwards the selection only when the top screen is 142; the cast requires the top screen
        // to be an AppScreen.
        if (top.screenIndex == 142) {
            ((RouteAlternativesScreen) top).onRouteSelected(sensor);
        }
    }

    /**
     * Non-null traffic takes precedence over active, and active over hasUpdate; with none of them
     * set, nothing happens.
     */
    public final void onFixUpdate(boolean active, TrafficAlternatives traffic,
                                   boolean hasUpdate) {
        if (traffic != null) {
            NotificationQueue.getInstance().enqueue(
                new TrafficAlternativeNotification(host, traffic)
            );
        } else if (active) {
            showUpdatingRoute();
        } else if (hasUpdate) {
            // The ETA is gpsTracker.getAlpha() plus the travel time the primary sample computes
            // from getColor(), formatted as text into string 233.
            String eta = StringPool.getStringReplaced(
                233,
                "<ETA>",
                TextFormatter.formatTime(
                    gpsTracker.getAlpha()
                        + routeGuide.primarySample.computeTravelTime(
                              gpsTracker.getColor()),
                    false,
                    (byte) 2
                )
            );
            String caption = StringPool.getString(232);
            BaseImage icon = ImageLoader.loadImage("/i/nav/alert/alertnotify_traffic.png");
            Notification updateNotice = new NavNotification(
                "ID_NAV_TRAFFIC_UPDATE", 0, icon, caption, eta, false);
            updateNotice.setDurations(
                ResourceConfig.getInstance().getInt("DownNtfy.animDuration"),
                5000,
                ResourceConfig.getInstance().getInt("UpNtfy.animDuration")
            );
            updateNotice.setStatus(10);
            NotificationQueue.getInstance().enqueue(updateNotice);
            // Owes sound 33 to tick() for this notice.
            trafficPending = true;
        }
    }

    /**
     * Drops the references to both notices as well as the flags, so a later tick creates new ones
     * instead of removing stale ones.
     */
    public final void reset() {
        hasActiveAlert = false;
        finishing      = false;
        pendingQuery   = false;
        trafficPending = false;
        gpsLostShown   = false;
        lowNavPending  = false;
        retryPending   = false;
        pendingIds     = null;
        retryIds       = null;
        etaNotice      = null;
        gpsLostNotice  = null;
        NotificationQueue.getInstance().removeByPrefix(true, "ID_NAV_", true);
    }

    /**
     * Priority 0 gives {34, 35}, 1 gives {36, 37}, 2 gives {36, 12} and any other value {12, 12}.
     * The ids are mapped through HyphenData.getCharClass and replace any prompt not yet played;
     * tick() plays them on a later call.
     */
    public final void setLanePrompt(int priority) {
        int id2; int id1;
        if (priority == 0) {
            id1 = 34; id2 = 35;
        } else if (priority == 1) {
            id1 = 36; id2 = 37;
        } else if (priority == 2) {
            id1 = 36; id2 = 12;
        } else {
            id2 = 12; id1 = 12;
        }

        int[] combosIds = new int[] { id1, id2 };
        for (int i = 0; i < combosIds.length; i++) {
            combosIds[i] = HyphenData.getCharClass(combosIds[i]);
        }
        pendingIds   = combosIds;
        pendingQuery = true;
    }

    /**
     * Drops a lane prompt that tick() has not yet played.
     */
    public final void clearLanePrompt() {
        pendingQuery = false;
        pendingIds   = null;
    }

    public final void showUpdatingRoute() {
        NavNotification notice = new NavNotification(
            "ID_NAV_UPDATING_ROUTE",
            0,
            null,
            StringPool.getString(227),
            null,
            false
        );
        // No setDurations call here, unlike the other notices in this class.
        notice.setStatus(10);
        NotificationQueue.getInstance().enqueue(notice);
        // Lane prompt 2 is played along with the updating-route notice.
        setLanePrompt(2);
    }

    public final void onAction(ActionEvent cmd) {
        // Any overlay is hidden first, whichever command arrived.
        if (ScreenManager.hasOverlay()) {
            ScreenManager.hideOverlay();
        }
        int id = cmd.getCommand().getId();
        if (id == 1001) {
            host.stopNavigation(true);
        } else {
            showExitDialog();
        }
        // Consumed in both branches, after handling.
        cmd.consume();
    }

    // Lets RouteUpdateTask run the private exit dialog logic
    static void showExitDialogFor(NavigationController controller) {
        controller.showExitDialog();
    }
}
