/*
 * Runs one positioning and guidance cycle at a time and turns each scored fix into a route style
 * frame that is published to the session's shared state. Each runCycle scores the latest fix into
 * session.sendBuffer while holding the session's lock, smooths scalePercent, and then steps the
 * phase machine in session.phase: phase 2 sets up the buffers, the map view and the sink's start
 * point; phase 3 writes the first frame; phase 4 writes a frame every cycle; phase 5 reports a
 * status and, in demo mode, restarts. Frames come from writeFrame when the fix can be matched
 * against a route, or from writeState when it cannot. writeFrame keeps three node lists (active,
 * pending and spare) and swaps them by reference, and resetQueues rescales them after each swap.
 * searchPath is a static best-first search that does not use any instance state.
 */
package inca.positioning;

import app.map.model.RenderListener;
import app.routes.Instruction;
import app.routes.PathResult;
import app.routes.RoutePlanner;
import app.map.timing.Scheduler;
import app.model.ScanState;
import app.model.Tracker;
import app.traffic.Record;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;
import app.map.util.RouteGuide;
import app.map.util.StringPool;
import app.nav.RouteGuidance;
import app.render.TileView;
import app.routes.RouteLabelBuilder;
import app.core.BaseImage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as the RenderListener of the TileView it creates in phase 2, so the view's index and range
 * callbacks write back into session fields.
 */
public class RouteController implements RenderListener {
    private SessionController session;
    private Scheduler scheduler;
    /**
     * Set from session.owner in the constructor, so it is the same object that writeFrame reaches
     * through session.owner.isDemoMode.
     */
    private PositionEngine connection;

    /**
     * Created once, on the first pass through phase 2. Later restarts from phase 5 reuse it with
     * its earlier listener and size.
     */
    TileView mapper;
    /**
     * Scores each fix into session.sendBuffer and receives the start point and radii in phase 2.
     */
    Tracker bufferSink;

    /**
     * Frames are drawn from activeSet. A new plan is built into pendingSet, and a look-ahead plan
     * is built into spareSet. The three lists are swapped by reference and are never copied.
     */
    private PathResult activeSet;
    private PathResult pendingSet;
    private PathResult spareSet;

    /**
     * Synthetic fix built from the last node of the active list, used only to plan the look-ahead
     * spare list.
     */
    private ScanState stateInfo;

    /**
     * Count of the last fix whose route title was built. It is -1 after construction and 0 after
     * phase 2, so a title is rebuilt only when the fix count changes.
     */
    private int lastRequestId;
    /**
     * Cost of the last active kind-2 node seen in the node pass. It is -1 after resetQueues, and
     * the look-ahead plan needs a value above 100.
     */
    private int cursorIndex;
    /**
     * Consecutive kind-2 fixes seen by writeState. writeFrame clears it, as it does idleCount and
     * errorCount.
     */
    private int repeatCount;
    private int idleCount;
    private int errorCount;
    /**
     * Consecutive failed searches (state -3) in writeFrame. Any other search result, and every
     * writeState call, resets it.
     */
    private int retryCount;
    private long waitStart;
    /**
     * Holds the draw's start time first and then, after the draw, its duration in milliseconds.
     */
    private long elapsedMs;

    /**
     * Reused by findRouteIndex when the route title is built, so no Route is allocated per fix.
     */
    private Route messageBuffer;
    /**
     * Scratch target for every saveState lookup in writeFrame. Each lookup overwrites the previous
     * result.
     */
    private TimingState tempHolder;

    /**
     * Frame under construction, passed to writeFrame and writeState as out. It is replaced and
     * reset in phase 2.
     */
    private RouteStyle writer;

    /**
     * Set after a non-transition draw that takes over 1500 ms and cleared when onIndexSelected
     * flagged an interruption. It decides whether the next draws use the transition mode.
     */
    private boolean throttled;
    private boolean interrupted;
    /**
     * Package-visible request that forces writeFrame to replan even while the active list still
     * matches. It is cleared as soon as that replan starts.
     */
    boolean resetRequested;
    /**
     * Set by resetQueues and cleared when a kind-64 node applies its paint. If it is still set
     * after the node pass, the paint is cleared.
     */
    private boolean needsRefresh;
    /**
     * Hysteresis state for the overrun line style. See the end of writeFrame for how it turns on
     * and off.
     */
    private boolean overflowFlag;
    /**
     * True once writeFrame has run since phase 2. writeState case 3 uses it to decide whether its
     * notice frame counts as confirmed.
     */
    private boolean sawHeader;
    /**
     * Set when writeState case 3 shows the reconnect notice. It stays set until phase 2 clears it,
     * so the notice shows once per start.
     */
    private boolean pendingFlag;
    private boolean pendingSend;
    /**
     * Makes phase 5 call onTick only once per entry. Phase 3 clears it when a new run begins.
     */
    private boolean retryPending;

    /**
     * Smoothed value from the fix's homeMnc. It is used in parts per ten thousand to scale node
     * factors and distances: factor 20000 at scalePercent 50 scales to 100.
     */
    int scalePercent;

    /**
     * timeoutMs and deadlineMs are the elapsed thresholds of the overrun hysteresis. deadlineMs is
     * always 500 or 250 above timeoutMs.
     */
    private int timeoutMs;
    private int deadlineMs;
    /**
     * Counts reconnect notices issued before any matched frame. Only fixes with a nonzero homeMnc,
     * or a ready waypoint, are counted.
     */
    private int pendingCount;
    /**
     * Delay handed to scheduler.delay before a kind-2 node is applied with avoidTolls set outside
     * demo mode.
     */
    private int maxWaitMs;

    /**
     * Sets session.phase to 0. The switch in runCycle sends phase 0 to its default, so cycles only
     * score fixes and smooth scalePercent until the phase becomes 2.
     */
    public RouteController(SessionController session, Scheduler scheduler) {
        pendingSend = false;
        retryPending = false;
        maxWaitMs = 2000;
        resetRequested = false;
        this.session = session;
        this.connection = session.owner;
        this.session.phase = 0;
        lastRequestId = -1;
        repeatCount = 0;
        retryCount = 0;
        this.bufferSink = new RouteGuidance();
        this.scheduler = scheduler;
    }

    /**
     * No range check: the value goes to scheduler.delay unchanged.
     */
    public final void setMaxWaitMs(int ms) {
        maxWaitMs = ms;
    }

    /**
     * Any exception from attach is dropped, so the caller gets no signal that attaching failed.
     */
    final void flushOutput() {
        try {
            bufferSink.attach(
                    session.primarySample.session,
                    session.primarySample.guide);
        } catch (Exception e) {
            // Suppressed
        }
    }

    /**
     * Any index other than 2 sets interrupted. The next phase-4 draw then clears throttled and
     * draws without a transition.
     */
    public final void onIndexSelected(int index) {
        if (index != 2) {
            interrupted = true;
        }
    }

    /**
     * The whole cycle is wrapped in a Throwable catch. A failure at any step ends the cycle
     * quietly with the fields as far as they got, for example with the phase unchanged.
     */
    protected final void runCycle() {
        int changed;
        try {
            // Scoring and the phase step run under this lock. The draw below runs after the lock
            // is released.
            synchronized (session.primarySample.session) {
                // Writes the scored fix into session.sendBuffer. Every phase step below reads only
                // that buffer.
                bufferSink.score(
                        connection.getLatestFix(),
                        session.cache,
                        session.sendBuffer);
                // Smoothing runs only for fix kinds 1 and 4. It is skipped while both homeMnc and
                // scalePercent are zero, which keeps the value at 0.
                if ((session.sendBuffer.kind == 1
                        || session.sendBuffer.kind == 4)
                        && (session.sendBuffer.homeMnc != 0
                        || scalePercent != 0)) {
                    // Moves a quarter of the way toward homeMnc with integer division. With
                    // homeMnc 100 and scalePercent 40: (100 + 120) * 10 + 5 = 2205, divided by 10
                    // gives 220, divided by 4 gives 55. With homeMnc 0 the value decays 3 → 2 → 1
                    // → 0.
                    scalePercent =
                            ((session.sendBuffer.homeMnc + scalePercent * 3) * 10
                                    + 5) / 10 / 4;
                }
                // Zero means the frame was written and must be published. writeState sets it to 1
                // while the fix kind is unconfirmed.
                changed = 0;
                switch (session.phase) {
                    default:
                        break;
                    // Setup runs only when the session has data and the connection does not need a
                    // reset. Otherwise the phase stays 2 and setup is retried on the next cycle.
                    case 2:
                        if (session.hasData()
                                && !connection.needsReset()) {
                            session.startTracking();
                            repeatCount = 0;
                            idleCount = 0;
                            errorCount = 0;
                            retryCount = 0;
                            // Fresh buffers on every start, so nothing from the previous run leaks
                            // into the new frames or lists.
                            messageBuffer = new Route();
                            tempHolder = new TimingState();
                            activeSet = new PathResult();
                            pendingSet = new PathResult();
                            spareSet = new PathResult();
                            stateInfo = new ScanState();
                            cursorIndex = -1;
                            writer = new RouteStyle();
                            sawHeader = false;
                            pendingFlag = false;
                            // Set to 0 rather than -1, so a first fix whose count is 0 builds no
                            // title.
                            lastRequestId = 0;
                            resetList(activeSet);
                            resetList(pendingSet);
                            resetList(spareSet);
                            writer.reset();
                            overflowFlag = false;
                            if (mapper == null) {
                                mapper = new TileView();
                                mapper.attach(
                                        session.primarySample.session,
                                        session.primarySample.guide,
                                        session.scheduler);
                                mapper.setMirrored(session.active);
                                mapper.setListener(this);
                                mapper.resize(
                                        session.level,
                                        session.quality);
                            }
                            connection.awaitDemoFix();
                            int startX = 0;
                            int startY = 0;
                            // For origin categories other than 11 and 12, the start point comes
                            // from the session's current entry: a point along its route at the
                            // session offset, snapped onto the guide's path. Categories 11 and 12
                            // use the origin's latitude and longitude directly.
                            if (session.primarySample.waypoint.origin.category != 12
                                    && session.primarySample.waypoint
                                    .origin.category != 11) {
                                Route rt;
                                int entryIdx =
                                        session.primarySample.session.getIndex();
                                rt = new Route();
                                // If attachRoute does not return 1, or the snap throws, the start
                                // stays (0, 0).
                                if (1 == session.primarySample.session
                                        .attachRoute(entryIdx, rt)) {
                                    int[] pos = RouteGuide.pointAlongPath(
                                            rt, entryIdx > 0,
                                            session.primarySample.session
                                                    .getOffset());
                                    // Receives the snapped point, with x at index 0 and y at index
                                    // 1.
                                    int[] out = new int[2];
                                    try {
                                        session.primarySample.guide
                                                .snapToPathReversed(
                                                        pos[0], pos[1], out);
                                        startX = out[0];
                                        startY = out[1];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                startX = session.primarySample.waypoint
                                        .origin.latitude;
                                startY = session.primarySample.waypoint
                                        .origin.longitude;
                            }
                            SendOptions opts =
                                    session.primarySample.waypoint.options;
                            boolean optimized =
                                    session.primarySample.waypoint
                                            .isResolved();
                            // Hands the start point, the three radii and the toll option to the
                            // guidance sink before any frame is written.
                            bufferSink.configure(
                                    startX, startY,
                                    opts.corridorRadius,
                                    opts.originRadius,
                                    opts.destinationRadius,
                                    optimized,
                                    opts.avoidTolls);
                            // Cleared here so that only phase 3 can trigger onDemoStart.
                            pendingSend = false;
                            session.phase = 3;
                        }
                        break;
                    case 3:
                        // Phase 3 waits for as long as the scored fix has kind 5.
                        if (session.sendBuffer.kind != 5) {
                            // The first frame is built from scratch, with every flag cleared.
                            writer.setAllFlags(false);
                            waitStart = 0L;
                            if (session.canSend()) {
                                mapper.redraw();
                                // Passes sendIds as true, so on the first frame a failed search
                                // marks the style at once instead of waiting for retries.
                                writeFrame(writer,
                                        session.sendBuffer, true, true);
                            } else {
                                // allowMulti is true here, so kinds 2 and 3 need no repeats. A
                                // false result keeps the phase at 3 and the step runs again next
                                // cycle.
                                changed = writeState(writer,
                                        session.sendBuffer, true)
                                        ? 0 : 1;
                            }
                            // The writeFrame branch leaves changed at 0, so its frame is published
                            // even when writeFrame returned early.
                            if (changed == 0) {
                                writeLocation(
                                        session.sendBuffer, writer);
                                writeExtra(writer);
                                // pendingSend makes the draw below skip the transition and makes
                                // callback.onDemoStart (the guidance screen) run once at the end
                                // of this cycle.
                                pendingSend = true;
                                retryPending = false;
                                session.phase = 4;
                            }
                        }
                        break;
                    case 4:
                        // Visibility and selection are cleared before each frame because
                        // writeState sets them for error and kind-5 fixes. They therefore last
                        // only one frame.
                        writer.setAllFlags(false);
                        writer.visible = false;
                        writer.selected = false;
                        if (session.canSend()) {
                            // sendIds is false, so a failed search leaves the style untouched for
                            // three cycles before it is marked.
                            writeFrame(writer, session.sendBuffer,
                                    true, false);
                        } else {
                            // allowMulti is false, so kind-2 fixes must repeat before the frame
                            // changes.
                            changed = writeState(writer,
                                    session.sendBuffer, false)
                                    ? 0 : 1;
                        }
                        if (changed == 0) {
                            writeLocation(
                                    session.sendBuffer, writer);
                            writeExtra(writer);
                        }
                        // the itinerary drops the manoeuvres passed and counts down to the next
                        if (session.sendBuffer.kind == 1 || session.sendBuffer.kind == 4) {
                            GuidanceThread.adjustRouteSpeed(session.primarySample, session.sendBuffer.signal);
                        }
                        break;
                    case 5:
                        if (!retryPending) {
                            retryPending = true;
                            // The status code is derived from the fix count and is reported once
                            // through onTick.
                            int code =
                                    session.primarySample.session
                                            .getStatus(
                                                    session.sendBuffer
                                                            .count);
                            session.callback.onTick(code);
                        }
                        // In demo mode this thread sleeps 10 s inside the synchronized block.
                        // After that, if the phase is still 5, it sets the session depth to
                        // Integer.MAX_VALUE and restarts setup in phase 2.
                        if (connection.isDemoMode()) {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                // Suppressed
                            }
                            if (session.phase == 5) {
                                session.primarySample.session
                                        .setDepth(Integer.MAX_VALUE);
                                session.phase = 2;
                            }
                        }
                        break;
                }
            }
            // Drawing happens only in phase 4 and only when tolls are not avoided.
            if (session.phase == 4
                    && !session.primarySample.waypoint
                    .options.avoidTolls) {
                elapsedMs =
                        (System.currentTimeMillis());
                if (interrupted) {
                    throttled = false;
                } else if (0L > 600L) {
                    throttled = true;
                }
                // The cycle that first publishes a frame (pendingSend) always draws without a
                // transition.
                boolean transition = throttled;
                if (pendingSend) {
                    transition = false;
                }
                // While the shared state's mode is 2 the draw is skipped. interrupted is still
                // cleared and the timing is still measured.
                boolean busy =
                        session.state.getMode()
                                == 2;
                if (!busy) {
                    // A pending size change is applied before the draw and is then marked as done.
                    if (session.dirty) {
                        mapper.adjustSize(session.level,
                                session.quality);
                        session.dirty = false;
                    }
                    mapper.draw(session.sendBuffer,
                            false, transition);
                }
                interrupted = false;
                elapsedMs =
                        (System.currentTimeMillis()) - elapsedMs;
                // A non-transition draw that takes longer than 1500 ms, for example 1600 ms,
                // switches later draws to transition mode until an index selection interrupts.
                if (!transition
                        && elapsedMs > 1500L) {
                    throttled = true;
                }
            }
            // If an exception skips this block, pendingSend stays set and the guidance screen is
            // shown on a later cycle.
            if (pendingSend) {
                pendingSend = false;
                // Called after the session lock has been released, once for each frame that phase
                // 3 publishes.
                session.callback.onDemoStart();
            }
        } catch (Throwable err) {
            // Suppressed
        }
    }

    /**
     * Matches the current fix against the active node list, swapping in
     * the spare list or running a new search when it no longer fits,
     * then applies the nodes in range to the style.
     *
     * @param out        style to update
     * @param event      current fix
     * @param allowMulti unused
     * @param sendIds    if false, a failed search is retried up to four
     *                   times before the style is marked as failed
     */
    private void writeFrame(
            RouteStyle out, ScanState event,
            boolean allowMulti, boolean sendIds) {
        // A matched frame ends any confirmation sequence in writeState, so its counters restart.
        // sawHeader records that a matched frame was seen.
        sawHeader = true;
        pendingCount = 0;
        repeatCount = 0;
        repeatCount = 0;
        idleCount = 0;
        errorCount = 0;
        // Keeps a copy of the fix in session.lastBuffer and moves the session's position to the
        // fix's signal.
        session.lastBuffer.copyFrom(event);
        session.primarySample.session.setPosition(event.signal);
        // The title and timeouts are rebuilt only when the fix count changes. If findRouteIndex
        // fails, the title becomes null and the timeouts keep their previous values.
        if (lastRequestId != event.count) {
            lastRequestId = event.count;
            String routeName = null;
            Record trafficEdge = null;
            if (session.primarySample.session
                    .findRouteIndex(
                            lastRequestId, messageBuffer) == 1) {
                // The traffic entry is looked up only when the picked segment's id is 1. Entry 2
                // is dropped when its dataIndex is -1.
                Record trailEdge = RouteLabelBuilder.pickSegment(messageBuffer);
                if (trailEdge != null && trailEdge.id == 1) {
                    trafficEdge = messageBuffer.findEntry(2);
                    if (trafficEdge != null &&
                            trafficEdge.dataIndex == -1) {
                        trafficEdge = null;
                    }
                }
                routeName = RouteLabelBuilder.buildRouteLabel(
                        trailEdge, trafficEdge, null);
                // Routes in phase 3 or lower get timeout 2500 with metric 0, or 3500 otherwise,
                // and a deadline 500 higher (for example 2500 and 3000). Later phases get 750 and
                // 1000.
                if (messageBuffer.phase <= 3) {
                    timeoutMs = session.primarySample.waypoint
                            .options.metric
                            == 0 ? 2500 : 3500;
                    deadlineMs =
                            timeoutMs + 500;
                } else {
                    timeoutMs = 750;
                    deadlineMs =
                            timeoutMs + 250;
                }
            }
            out.setTitle(routeName);
        }
        RoutePlanner matcher = session.primarySample.matcher;
        int state = 0;
        // When the fix leaves the active list, the spare look-ahead list is tried first because
        // swapping it in is cheap. Only after that is a full plan run.
        boolean mismatch = !matcher.matches(event, activeSet);
        if (mismatch || resetRequested) {
            // A forced reset skips the spare list and always replans.
            if (matcher.matches(event, spareSet) && !resetRequested) {
                PathResult swap = activeSet;
                activeSet = spareSet;
                spareSet = swap;
                // The swapped-in list is rescaled, and the pending and spare lists are cleared, so
                // a new look-ahead is planned later.
                resetQueues();
                state = 1;
            } else {
                if (resetRequested) {
                    resetRequested = false;
                }
                // The plan is built into a cleared pending list, from the current fix and the old
                // active list.
                resetList(pendingSet);
                state = matcher
                        .plan(
                                event, activeSet,
                                pendingSet,
                                session.primarySample.waypoint
                                        .options.metric
                                        == 0,
                                !session.primarySample.waypoint
                                        .options.avoidTolls,
                                0x6F,
                                session.primarySample.waypoint
                                        .options.avoidTolls);
                // Only a result of 1 installs the new plan. Other results leave the lists as they
                // were and reach the checks below.
                if (state == 1) {
                    if (mismatch) {
                        // When the fix left an empty list, resources are released if the fix's own
                        // state is found and not paused. Otherwise they are released when the last
                        // node's mode and the last request's mode are both found and differ.
                        if (activeSet.nodeCount == 0) {
                            if (session.primarySample.session
                                    .saveState(
                                            event.count, tempHolder)
                                    == 1 && !tempHolder
                                    .paused) {
                                session.releaseResources();
                            }
                        } else if (activeSet.nodeCount > 0
                                && session.primarySample.session
                                .saveState(
                                        activeSet.nodes[activeSet.nodeCount - 1],
                                        tempHolder) == 1) {
                            int lastMode = tempHolder.mode;
                            if (lastRequestId != lastMode
                                    && session.primarySample.session
                                    .saveState(
                                            lastRequestId,
                                            tempHolder) == 1
                                    && tempHolder.mode != lastMode) {
                                session.releaseResources();
                            }
                        }
                    }
                    // The old active list becomes the pending list and is cleared by resetQueues.
                    PathResult swap = activeSet;
                    activeSet = pendingSet;
                    pendingSet = swap;
                    resetQueues();
                }
            }
        }
        // With sendIds false, retryCount climbs 1, 2 and 3 with the style untouched, and the
        // fourth consecutive failure marks it. The count is not reset here, so later failures keep
        // marking the style until a search succeeds.
        if (state == -3) {
            if (!sendIds && ++retryCount < 4) {
                return;
            }
            out.setWidth(-1);
            out.setCaption(null);
            out.setPaint((BaseImage) null);
            out.setSegment(0, -1);
            out.setTimestamp(0L);
            out.setLineStyle((byte) 3);
            out.setColor(event.signal);
            out.setAlpha(event.rssi);
            return;
        }
        // Any result other than -3 ends the failure streak. State -4 leaves the style as the phase
        // step prepared it, while -1 and -2 skip the node pass and the style updates below.
        retryCount = 0;
        if (state == -4) {
            return;
        }
        if (state != -1 && state != -2) {
            PathResult sortedNodes = activeSet;
            boolean dashed = false;
            // Nodes are visited in list order, and an earlier node's result (deactivation, dash
            // flag, phase 5) affects the nodes after it.
            for (int n = 0; n < sortedNodes.instructionCount; n++) {
                Instruction node = sortedNodes.instructions[n];
                if (node.active) {
                    boolean inRange = false;
                    // Stays at Integer.MAX_VALUE unless both bounds pass. A kind-2 node that is
                    // out of range therefore sets cursorIndex to MAX_VALUE.
                    int cost = Integer.MAX_VALUE;
                    int upper = node.startLimit;
                    // Kind-2 bounds are shifted by the scaled factor. A bound at the MAX_VALUE or
                    // MIN_VALUE sentinel is left as it is, so it stays open. With factor 20000 and
                    // scalePercent 50, a startLimit of 900 becomes 1000.
                    if (node.startLimit < Integer.MAX_VALUE && node.type == 2) {
                        upper += node.factor * scalePercent / 10000;
                    }
                    if (event.signal <= upper) {
                        int lower = node.minPos;
                        if (node.minPos > Integer.MIN_VALUE && node.type == 2) {
                            lower += node.factor * scalePercent / 10000;
                        }
                        // Besides the bounds, the node's end (computeCost) must not yet be behind
                        // the fix's signal.
                        if (event.signal >= lower
                                && (cost = computeCost(node)) >= event.signal) {
                            inRange = true;
                        }
                    }
                    if (node.type == 2) {
                        cursorIndex = cost;
                    }
                    if (inRange) {
                        boolean consumed = true;
                        // Paint comes from the entry node.mode of route node.level when all three
                        // lookups succeed, and is null otherwise. Applying it clears needsRefresh,
                        // so the paint is kept after the pass.
                        if (node.type == 64) {
                            needsRefresh = false;
                            BaseImage info = null;
                            Route dRoute = new Route();
                            int dId;
                            Record seg;
                            if ((dId = node.level) != 0
                                    && session.primarySample.session
                                    .findRouteIndex(dId, dRoute) == 1
                                    && (seg = dRoute.findEntry(node.mode)) != null
                                    && seg.extraOffset != -1) {
                                info = seg.readInfo();
                            }
                            writer.setPaint(info);
                        } else if (node.type == 1) {
                            writer.setCaption(node.text);
                        } else if (node.type == 2) {
                            int limit;
                            if (node.type == 2) {
                                limit = event.signal - node.factor *
                                        scalePercent / 10000;
                            } else {
                                limit = event.signal;
                            }
                            // Resolves overlap between this kind-2 node and every other active
                            // kind-2 node that reaches past the limit. If this node's lateral is
                            // not greater, it is deactivated when the subType matches and skipped
                            // for this pass when it does not. If its lateral is greater, an
                            // overlapping node with the same subType is deactivated and the scan
                            // goes on.
                            for (int i = 0; i < sortedNodes.instructionCount; i++) {
                                Instruction other = sortedNodes.instructions[i];
                                if (other.active && other.type == node.type
                                        && other != node
                                        && computeCost(other) >= limit) {
                                    boolean sameGroup = node.subType == other.subType;
                                    if (node.lateral <= other.lateral) {
                                        if (sameGroup) {
                                            node.active = false;
                                            break;
                                        }
                                        node.skip = true;
                                        break;
                                    }
                                    if (sameGroup) {
                                        other.active = false;
                                    }
                                }
                            }
                            // A skipped node stays active and is tried again on the next frame.
                            if (node.skip) {
                                consumed = false;
                                node.skip = false;
                            } else if (node.active) {
                                // If the scheduler is connected, the node is validated and the
                                // frame marked changed. If it is not connected, the node stays
                                // active unless a delay was just requested, in which case it is
                                // consumed anyway.
                                boolean delayed = false;
                                if (session.primarySample
                                        .waypoint.options
                                        .avoidTolls &&
                                        !session.owner.isDemoMode()) {
                                    scheduler.delay(
                                            maxWaitMs);
                                    delayed = true;
                                }
                                if (session.scheduler
                                        .isConnected()) {
                                    session.scheduler
                                            .isValid(
                                                    node.buffer,
                                                    node.pos,
                                                    node.factor);
                                    writer.markChanged();
                                } else if (!delayed) {
                                    consumed = false;
                                }
                            }
                        } else if (node.type == 4) {
                            // The node's marks become the map brush, and the guide's key at the
                            // marks' route point becomes the paint.
                            mapper.setBrush(node.marks);
                            writer.setPaint(session.primarySample
                                    .guide
                                    .getPointKey(node.marks.routeX,
                                            node.marks.routeY, null));
                        } else if (node.type == 8) {
                            writer.setSegment(node.spaceWidth,
                                    node.spaceCode);
                            // Lets a later kind-8 node that is out of range supply the dash phase.
                            dashed = true;
                        } else if (node.type == 32) {
                            // Ends the route: further down this method the style is zeroed, and
                            // runCycle handles phase 5 on its next pass.
                            session.phase = 5;
                        }

                        if (consumed) {
                            node.active = false;
                            // earlier nodes of the same kind with a higher base are dropped
                            for (int i = 0; i < sortedNodes.instructionCount
                                    && sortedNodes.instructions[i] != node; i++) {
                                if (sortedNodes.instructions[i].type == node.type
                                        && sortedNodes.instructions[i].position > node.position) {
                                    sortedNodes.instructions[i].active = false;
                                }
                            }
                        }
                    } else if (dashed && node.type == 8
                            && writer.getDashPhase() == -1) {
                        writer.setDashPhase(node.spaceWidth);
                    }
                }
            }
            // No kind-64 node applied a paint since the last rescale, so the stale paint is
            // cleared.
            if (needsRefresh) {
                needsRefresh = false;
                writer.setPaint((BaseImage) null);
            }
            // The look-ahead is planned only when the spare list is empty, the kind-2 cursor is
            // past 100, and the fix is more than 100 from both ends of the active list. With
            // startCost 1000, endCost 1500 and signal 1200, both gaps are over 100, so planning
            // runs.
            if (spareSet.instructionCount <= 0 && cursorIndex > 100
                    && event.signal - activeSet.startCost > 100
                    && activeSet.endCost - event.signal > 100) {
                int signal = -1;
                int cellId = -1;
                int found = session.primarySample.session.saveState(
                        activeSet.nodes[activeSet.nodeCount - 1], tempHolder);
                if (found == 1) {
                    // The synthetic fix starts at the last node. If its limit is set and differs
                    // from the computed distance, cellId is limit + 1. If the node's mode is 0,
                    // cellId is the limit. Otherwise it starts at cell 0 of the state its mode
                    // refers to. In each case the signal is the remaining speed.
                    if (activeSet.limit != -1
                            && activeSet.limit != RouteLabelBuilder.computeDistance(
                            session.primarySample.session, tempHolder)) {
                        cellId = activeSet.limit + 1;
                        signal = tempHolder.speed - cellId;
                    } else if (tempHolder.mode == 0) {
                        cellId = activeSet.limit;
                        signal = tempHolder.speed - cellId;
                    } else if ((found = session.primarySample.session
                            .saveState(tempHolder.mode, tempHolder)) == 1) {
                        cellId = 0;
                        signal = tempHolder.speed;
                    }
                }
                // If no state was found, stateInfo keeps its previous values for the plan below.
                if (found == 1) {
                    stateInfo.kind = 1;
                    stateInfo.count = tempHolder.index;
                    stateInfo.cellId = cellId;
                    stateInfo.signal = signal;
                }
                if (session.primarySample
                        .matcher
                        .plan(
                                stateInfo,
                                activeSet,
                                spareSet,
                                session
                                        .primarySample
                                        .waypoint
                                        .options
                                        .metric
                                        == 0,
                                !session
                                        .primarySample
                                        .waypoint
                                        .options
                                        .avoidTolls,
                                0x6F,
                                session
                                        .primarySample
                                        .waypoint
                                        .options
                                        .avoidTolls) != 1) {
                    // A failed look-ahead leaves the spare list empty, so it is tried again on the
                    // next matched fix.
                    resetList(spareSet);
                }
            }
            // take the dash phase from the first kind-8 node of the pending, then the spare list
            if (writer.getDashPhase() == -1) {
                boolean phaseSet = false;
                for (int i = 0; i < pendingSet.instructionCount; i++) {
                    if (pendingSet.instructions[i].type == 8) {
                        writer.setDashPhase(pendingSet.instructions[i].spaceWidth);
                        phaseSet = true;
                        break;
                    }
                }
                if (!phaseSet) {
                    for (int i = 0; i < spareSet.instructionCount; i++) {
                        if (spareSet.instructions[i].type == 8) {
                            writer.setDashPhase(spareSet.instructions[i].spaceWidth);
                            phaseSet = true;
                            break;
                        }
                    }
                    if (!phaseSet) {
                        writer.setDashPhase(-1);
                    }
                }
            }
            // Normal line style, unless the overrun check below raises it to 3.
            out.setLineStyle((byte) 0);
            if (session.phase == 5) {
                out.setColor(0);
                out.setWidth(0);
                out.setAlpha(0);
                return;
            }
            out.setColor(event.signal);
            int elapsed;
            // elapsed is the fix's distance into the active list. A negative distance is clamped
            // to 0, and the width is then touched only when dirty bit 0x10 is already set.
            if ((elapsed = event.signal - activeSet.startCost) >= 0) {
                out.setWidth(elapsed);
            } else {
                elapsed = elapsed < 0 ? 0 : elapsed;
                if ((out.getDirtyFlags() & 0x10) > 0) {
                    out.setWidth(1);
                    out.setWidth(0);
                }
            }
            out.setAlpha(event.rssi);
            // Overrun turns on when elapsed passes deadlineMs, or timeoutMs once it is already on,
            // or on arrival. It turns off only at or below timeoutMs. With 2500 and 3000: 3100
            // turns it on, 2700 keeps it, and 2400 clears it.
            if (overflowFlag && elapsed > timeoutMs
                    || !overflowFlag && elapsed > deadlineMs
                    || activeSet.arrived) {
                overflowFlag = true;
                out.setLineStyle((byte) 3);
            }
            if (overflowFlag && elapsed <= timeoutMs
                    && !activeSet.arrived) {
                overflowFlag = false;
            }
        }
    }

    /**
     * Applies the style for fixes without a route match.
     *
     * @param out        style to update
     * @param state      current fix
     * @param allowMulti if true, kinds 2 and 3 are applied without waiting
     *                   for repeated fixes
     * @return false while the fix kind is still being confirmed or the
     *         retry notice is pending, true otherwise
     */
    private boolean writeState(
            RouteStyle out, ScanState state, boolean allowMulti) {
        // Any unmatched fix ends a streak of failed searches.
        retryCount = 0;
        // Without allowMulti, a kind-2 fix changes the frame only on the fifth in a row. Kind-6
        // fixes between them do not break the streak.
        if (state.kind == 2 && !allowMulti) {
            if (++repeatCount < 5) {
                return false;
            }
        } else if (state.kind != 6) {
            repeatCount = 0;
        }
        if (state.kind == 3 && !allowMulti) {
            if (++idleCount <= 0) {
                return false;
            }
        } else if (state.kind != 6) {
            idleCount = 0;
        }
        // The post-increment returns false while errorCount is 0 to 4, so the sixth consecutive
        // kind-6 fix resets the style and makes it visible. Later ones keep doing so.
        if (state.kind == 6) {
            if (errorCount++ <= 4) {
                return false;
            }
            out.reset();
            out.visible = true;
        } else {
            errorCount = 0;
        }
        switch (state.kind) {
            case 2:
                // Off the road, the routes asked on the road are no longer counted: back on a
                // road, the car is guided again as after a first departure.
                pendingCount = 0;
                out.setLineStyle((byte) 2);
                out.setColor(0xFFFFFFFF);
                out.setAlpha(0xFFFFFFFF);
                out.setSegment(-1, -1);
                out.setTimestamp(0L);
                out.setTitle("");

                out.setWidth(state.lon);
                int diff;
                // The angle is wrapped once into 0..359. With lat 10 and homeMcc 350: 10 - 350 =
                // -340, and adding 360 gives 20.
                if ((diff = state.lat
                        - state.homeMcc) < 0) {
                    diff += 360;
                }
                out.setOpacity(diff);

                out.setCaption(null);
                break;
            case 3:
                // Falls back to a plain line-style-1 frame once the notice has been shown, or when
                // no matched frame has been seen and three counted notices have passed. Otherwise
                // it issues the reconnect notice.
                if (pendingFlag ||
                        !(sawHeader || pendingCount < 3)) {
                    out.setLineStyle((byte) 1);
                    out.setColor(0xFFFFFFFF);
                    out.setAlpha(0xFFFFFFFF);
                    out.setSegment(-1, -1);
                    out.setTimestamp(0L);
                    out.setTitle("");

                    out.setWidth(state.lon);
                    int angle;
                    if ((angle = state.lat
                            - state.homeMcc) < 0) {
                        angle += 360;
                    }
                    out.setOpacity(angle);

                    out.setCaption(null);
                } else {
                    pendingFlag = true;
                    session.retryConnect(true);
                    session.callback.onResume();
                    out.setLineStyle((byte) 0);
                    out.setColor(0xFFFFFFFF);
                    out.setAlpha(0xFFFFFFFF);
                    out.setSegment(-1, -1);
                    out.setTimestamp(0L);
                    out.setTitle("");

                    out.setWidth(-1);
                    out.setCaption(StringPool.getString(165));
                    // Without a header seen yet, the notice frame counts as unconfirmed and
                    // returns false. A car (not a walk) standing still (speed 0) is not counted
                    // towards giving up: at the corner where its route starts, the road it waits
                    // on is not told from the route's until it moves.
                    if (!sawHeader) {
                        if (state.homeMnc != 0
                                || session.primarySample.waypoint.options.ready) {
                            pendingCount++;
                        }
                        return false;
                    }
                    // With a matched frame already seen, the notice frame is confirmed and the
                    // counter restarts.
                    pendingCount = 0;
                }
                break;
            case 5:
                out.selected = true;
                break;
            default:
                break;
        }
        // Every confirmed unmatched fix empties the active list, so the next matched fix starts
        // from an empty list.
        resetList(activeSet);
        return true;
    }

    /**
     * Recomputes the scheduled weight and limit of each kind-2 node after
     * the active list changed, and clears the pending and spare lists.
     */
    private void resetQueues() {
        overflowFlag = false;
        PathResult list = activeSet;
        for (int i = 0; i < list.instructionCount; i++) {
            if (list.instructions[i].type == 2) {
                int lengthSum = 0;
                // factor becomes the sum of the scheduler codes of the node's first pos buffer
                // entries, and that sum is also added to a set distance. For entries with codes 30
                // and 50, factor is 80 and a distance of 100 becomes 180.
                for (int j = 0; j < list.instructions[i].pos; j++) {
                    int idx = list.instructions[i].buffer[j];
                    lengthSum += session.scheduler.getCode(idx);
                }
                list.instructions[i].factor = lengthSum;
                if (list.instructions[i].distance != -1) {
                    list.instructions[i].distance += lengthSum;
                }
            }
        }
        // Forces the paint to be cleared after the next node pass unless a kind-64 node supplies
        // one.
        needsRefresh = true;
        cursorIndex = -1;
        resetList(pendingSet);
        resetList(spareSet);
    }

    /**
     * Returns the larger of two costs: the position plus, for kind 2 with a factor, the scaled
     * factor; and, when a distance is set, the scaled distance plus extra. With position 500,
     * factor 20000, scalePercent 50 and distance 10000 with extra 20: 600 against 70, so the
     * result is 600.
     */
    private int computeCost(Instruction e) {
        int nextHop = 0;
        if (e.type == 2
                && e.factor != -1) {
            nextHop = scalePercent * e.factor / 10000;
        }
        int totalCost =
                e.position + nextHop;
        int path = 0;
        if (e.distance != -1) {
            path = e.distance * scalePercent / 10000 + e.extra;
        }
        if (totalCost > path) {
            return totalCost;
        }
        return path;
    }

    /**
     * Copies the fix's values and the latest fix's signal to the style.
     *
     * @param event current fix
     * @param out   style to update
     */
    private void writeLocation(
            ScanState event, RouteStyle out) {
        out.setZIndex(event.homeMcc);
        out.setDashLength(event.homeMnc);
        // Accuracy is read from the connection's latest fix, which can be newer than the event
        // passed in.
        out.setStrokeWidth(
                connection.getLatestFix().accuracy);
    }

    private static void resetList(PathResult q) {
        q.clear();
        // Clears every slot in the instructions array, not just the counted ones, so stale entries
        // beyond the count are also reset.
        for (int i = 0; i < q.instructions.length; i++) {
            q.instructions[i].clear();
        }
    }

    /**
     * The frame is published to the shared state under that state's lock.
     */
    private void writeExtra(RouteStyle out) {
        synchronized (session.state) {
            session.state.setPaint(out);
        }
    }

    // ================================================================
    // RenderListener
    // ================================================================

    @Override
    public final void onIndexChanged(int index) {
        session.queryFlags = index;
    }

    @Override
    public final void onRangeSet(
            int wifiStart, int gsmStart, int batteryLevel) {
        // The first argument goes to cellIndex, the second to wifiIndex and the third to gsmIndex.
        session.cellIndex = wifiStart;
        session.wifiIndex = gsmStart;
        session.gsmIndex = batteryLevel;
    }

    /**
     * Leaves session, scheduler and the lists null, and maxWaitMs and lastRequestId at 0, rather
     * than the other constructor's 2000 and -1.
     */
    public RouteController() {}

    /**
     * Best-first search from startLabel (and, unless ignoreStartOffset is
     * set, from -startLabel) to goalLabel, giving up after 16 rounds.
     *
     * @param session           the session supplying adjacency data
     * @param startLabel        source node identifier
     * @param startOffset       initial offset for the source
     * @param goalLabel         destination node identifier
     * @param goalOffset        offset for the destination
     * @param heuristicSet      unused
     * @param ignoreStartOffset if true, only the forward direction is searched
     * @return the result; its node is null if the goal was not reached
     */
    public static PathCursor searchPath(
            Session session,
            int startLabel, int startOffset,
            int goalLabel, int goalOffset,
            int heuristicSet,
            boolean ignoreStartOffset) {
        // Lookups in both tables rely on LinkKey's equals and hashCode.
        Hashtable open = new Hashtable(),
                closed = new Hashtable();
        LinkKey scratch =
                new LinkKey();
        LinkKey current;
        // Filled by fillIds, which returns how many entries are valid. Entries equal to 0 are
        // skipped.
        int[] neighbors = new int[33];
        int iter = 0;
        boolean done = false;
        // A negative start offset is treated as 0.
        if (startOffset < 0) {
            startOffset = 0;
        }
        current = new LinkKey();
        current.init(
                startLabel, -startOffset, null);
        open.put(current, current);
        // The reverse seed gets offset -(entry index - startOffset) when the entry index is
        // larger, and -startOffset otherwise. With an entry index of 100 and startOffset 30, the
        // seeds are -30 forward and -70 reverse, so the reverse one is expanded first.
        if (!ignoreStartOffset) {
            LinkKey rev = new LinkKey();
            int depth;
            if ((depth = session.getEntryIndex(startLabel))
                        > startOffset) {
                depth -= startOffset;
            } else {
                depth = startOffset;
            }
            rev.init(
                    -startLabel, -depth, null);
            open.put(rev, rev);
        }
        boolean found = false;
        current = null;
        while (
                !done && !found) {
            iter++;
            current = null;
            // A linear scan picks the open key with the lowest offset. On a tie, the key seen
            // first in enumeration order wins.
            Enumeration en =
                    open.keys();
            while (en
                    .hasMoreElements()) {
                LinkKey k = (LinkKey) en.nextElement();
                if (current != null
                        && current.offset <= k.offset) {
                    continue;
                }
                current = k;
            }
            if (current != null) {
                open.remove(current);
                closed.put(current, current);
                // With ignoreStartOffset false, reaching the goal label with either sign ends the
                // search.
                if (current
                        .nodeId == goalLabel
                        || (!ignoreStartOffset && current
                        .nodeId == -goalLabel)) {
                    found = true;
                    continue;
                }
                int n =
                        session.fillIds(current.nodeId, neighbors);
                // Computed once per expanded node as its offset plus its entry index, and shared
                // by all of its successors.
                int depth = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    int succ;
                    if ((succ = neighbors[i]) == 0) {
                        continue;
                    }
                    if (depth == Integer.MIN_VALUE) {
                        depth = current.offset + session.getEntryIndex(current.nodeId);
                    }
                    // scratch serves only for the lookups. A new key is allocated only when a
                    // successor is not yet in the open table.
                    scratch.init(succ, depth, current);
                    if (!closed.containsKey(scratch)) {
                        LinkKey existing;
                        if ((existing = (LinkKey) open.get(scratch)) !=
                                    null) {
                            // An open successor takes the new offset and predecessor only when its
                            // offset improves.
                            if (existing.offset > scratch.offset) {
                                existing.init(scratch.nodeId, scratch.offset, scratch.next);
                            }
                        } else {
                            LinkKey cloned = new LinkKey();
                            cloned.init(scratch.nodeId, scratch.offset, scratch.next);
                            open.put(cloned, cloned);
                        }
                    }
                }
            } else {
                done = true;
            }
            // Each round expands at most one node, so at most 16 nodes are expanded.
            if (iter > 15) {
                done = true;
            }
        }
        int effOff = goalOffset;
        if (!found) {
            current = null;
        } else if (current.nodeId == -goalLabel) {
            int depth;
            if ((depth = session.getEntryIndex(-goalLabel))
                            <= goalOffset) {
                effOff = goalOffset;
            } else {
                effOff = depth - goalOffset;
            }
        }
        PathCursor result =
                new PathCursor
                        (current, effOff);
        open.clear();
        closed.clear();
        // Resetting scratch drops its link to the last node it was compared against.
        scratch.init(0, 0, null);
        return result;
    }
}
