/*
 * Tracks a vehicle along a road network by turning each position fix into a road-relative result.
 * score first filters the fix against the previous good fix, checking accuracy, reported speed
 * against speed derived from movement, and the rate of heading and speed change. When the fix is
 * unusable it dead-reckons along the previously chosen road; otherwise it searches nearby road
 * candidates, scores them and picks a target. Shared search state lives in static Engine fields:
 * attach must run before configure, configure before score, and start or stop clear that state.
 * Instance fields carry the previous target and result from one score call to the next.
 */
package app.nav;

import app.data.PositionFix;
import app.map.util.GeoMath;
import app.map.util.RouteGuide;
import app.map.util.Trig;
import app.model.ScanState;
import app.model.Tracker;
import app.traffic.BaseState;
import app.traffic.Route;
import app.traffic.Session;
import app.traffic.TimingState;

/**
 * RouteGuidance implements the guidance/tracking algorithm used to
 * estimate position on a map, process GPS fixes and maintain route/heading state.
 */
public final class RouteGuidance implements Tracker {

    /* Candidate associated with current best score. */
    private Candidate target = null;
    /* Candidate with the best score when the route bonus is left out. */
    private Candidate bestTarget = null;
    /* Target selected by previous iteration. */
    private Candidate previousTarget = null;
    /* Result of the previous iteration. */
    private ScanState status = null;
    /* Fix time of the previous iteration. */
    private int lastOffset = -1;
    /* A short buffer used for path data. */
    private TimingState pathBuffer = null;
    /* A short buffer used for path data. */
    private Route scratchPath = null;
    /* Current iteration number. */
    private int updateCount = 0;
    /* False when the road search of this iteration failed. */
    private boolean active = true;
    /* True once the tracker has been configured. */
    private boolean started = false;
    /* Path marker of the last selected target; delays the next full search. */
    private int lastSpeed = 0;
    private int elapsedTime = 0;
    private int elapsedDistance = 0;
    private int[] lastPosition = new int[2];

    public RouteGuidance() {
        super();
        new StringBuffer(80);
    }

    /**
     * Attaches the road data session and the route geometry.
     */
    public final void attach(Session session, RouteGuide routeGuide) {
        // The locator must be set before start is called, because start synchronizes on it.
        Engine.locator = session;
        // The slot table is the query object reused for every bounding-box road search (setBounds,
        // setRange, findTable).
        Engine.gpsData = session.getSlots();
        Engine.mapData = routeGuide;
    }

    /**
     * Configures algorithm parameters.
     */
    public final void configure(int lat, int lon, int cycle, int stage, int retries, boolean suppressSnap, boolean invert) {
        // Reconfiguring a running tracker first clears the old search state through start.
        if (started) start();
        // Fresh scratch objects that saveState and attachRoute fill on later calls; start sets
        // them to null, so score needs configure to run again afterwards.
        pathBuffer = new TimingState();
        scratchPath = new Route();
        Engine.initPools();
        Engine.setReverse(invert);
        Engine.cycle = cycle;
        Engine.stage = stage;
        Engine.retries = retries;
        // Integer.MIN_VALUE in either coordinate means no initial position, so ready stays false
        // and the initial-position filter in score is skipped.
        if (lat != Integer.MIN_VALUE && lon != Integer.MIN_VALUE && !suppressSnap) {
            Engine.ready = true;
            try {
                // The snapped initial point is kept in Engine.position; score compares it with the
                // current origin to decide whether ready still holds. An exception leaves ready
                // true with whatever position was already there.
                Engine.mapData.snapToPath(lat, lon, Engine.position);
            } catch (Exception e) {
                /* Ignore */
            }
        } else {
            Engine.ready = false;
        }
        // Clearing both reference points makes score recompute them from the locator the next time
        // it evaluates the pause rule.
        Engine.lastX = null;
        Engine.lastY = null;
        resetCounters();
        // score returns kind 7 without searching until this flag is set.
        started = true;
    }

    /** Stops tracking and clears the search state. */
    public final void start() {
        // Throws NullPointerException if attach has not set the locator yet.
        synchronized (Engine.locator) {
            started = false;
            Engine.resetAll();
            previousTarget = null;
            lastPosition = null;
            bestTarget = null;
            target = null;
            pathBuffer = null;
            scratchPath = null;
            lastSpeed = 0;
            // Kind 7 is excluded by both reuse checks in score, so the stored result cannot be
            // replayed after a stop.
            if (status != null) status.kind = 7;
            // A lastOffset of -1 makes score use lastIndex instead of a measured interval when it
            // derives speed from road offsets.
            lastOffset = -1;
            resetCounters();
        }
    }

    private void resetCounters() {
        // Only start, configure and the no-previous-target search path reset these two counters.
        elapsedTime = 0;
        elapsedDistance = 0;
    }

    /**
     * Returns distance times 10000 divided by the time difference, for example distance 15 over
     * 1000 time units gives 150. Returns 0 when the distance is negative or time does not advance.
     * The product stays within int only for distances up to 214748.
     */
    private static int computeSpeed(PositionFix pos1, PositionFix pos2) {
        int rc = 0;
        int distance = 0;
        int dt = 0;
        distance = GeoMath.distanceApprox(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude);
        if (distance >= 0) {
            dt = (int) (pos2.timestamp - pos1.timestamp);
            if (dt > 0) rc = 10 * 1000 * distance / dt;
        }
        return rc;
    }

    /**
     * Assesses position data and determines actual location.
     */
    public final int score(PositionFix gpsData, PositionFix fix, ScanState result) {
        // Runs once per fix. It filters the fix, updates Engine.tracker and Engine.trackerB, then
        // fills result and returns its kind. Kind 7 means not started, 6 means nothing to follow,
        // 5 means the search failed, 4 means a dead-reckoned or repeated position, 3 means paused,
        // 2 means no target, and 1 means a road target was found.
        boolean ok;
        int dt;
        int mod360a;
        int mod360b;
        int pvdop;
        int cvdop;
        int dr;
        int p;
        int q;
        int k;
        int i;
        PositionFix data = gpsData;
        RouteGuidance gs = this;
        // tick counts consecutive calls with fix age 0 or 2; once it passes 20, dead reckoning
        // stops.
        if (data.fixAge == 0 || data.fixAge == 2) {
            Engine.tick++;
        } else Engine.tick = 0;
        // Poor fixes become age 3: accuracy above 51, or altitude between 1 and 4. Age-3 fixes
        // still update trackerB but never start a road search.
        if (data.fixAge == 1 && (data.accuracy > 51 || (data.altitude > 0 && data.altitude < 5))) data.fixAge = 3;
        // fixQuality is compared here with the speed derived from the last good fix. If the
        // reported value exceeds 1.5 times the derived one, for example 160 against 100 (320 >
        // 300), the fix is downgraded.
        if (data.fixAge == 1 && Engine.trackerB.fixAge == 1 && data.fixQuality > 0) {
            dr = computeSpeed(Engine.trackerB, data);
            if (dr > 0) {
                if ((2 * data.fixQuality) > (3 * dr)) data.fixAge = 3;
            }
        }
        // A negative heading means the speed value cannot be used either, so it is zeroed.
        if (data.heading < 0) data.fixQuality = 0;
        // Ages 5 and 6 are folded into 3, so later checks only need to test for 3.
        if (data.fixAge == 6 || data.fixAge == 5) data.fixAge = 3;
        // Rate checks between two consecutive accepted fixes: any failure downgrades the new fix
        // to age 3.
        if (data.fixAge == 1 && Engine.trackerB.fixAge == 1) {
            PositionFix pos1 = Engine.trackerB;
            PositionFix pos2 = data;
            ok = true;
            // A fix with no heading fails the rate check outright.
            if (pos2.heading == Integer.MIN_VALUE) {
                ok = false;
            } else {
                // If the previous fix has no heading or has a negative speed, the comparison is
                // skipped and the fix passes.
                if (pos1.heading != Integer.MIN_VALUE && pos1.fixQuality >= 0) {
                    dt = timeGap(pos1, pos2);
                    if (dt != 0) {
                        // The heading change is folded into 0..180. For example, 350 to 10 gives
                        // -340, then 20 after adding 360, which stays 20.
                        mod360a = pos2.heading - pos1.heading;
                        while (mod360a < 0) mod360a += 360;
                        if (mod360a > 180) mod360a = 360 - mod360a;
                        // timeGap returns at least 1000, so this never divides by zero. A turn of
                        // 20 degrees over 2000 gives 10, which is tested against limitB.
                        mod360b = (1000 * mod360a) / dt;
                        if (mod360b > Engine.limitB) {
                            ok = false;
                        } else {
                            pvdop = (1000 * (pos2.fixQuality - pos1.fixQuality)) / dt;
                            if (pvdop < 0) pvdop = -pvdop;
                            if (pvdop > Engine.limitA) ok = false;
                        }
                    }
                }
            }
            if (!ok) data.fixAge = 3;
        }
        // The speed ceiling depends on the previous state: offsetL while Engine.enabled is set,
        // offsetM otherwise.
        if (data.fixAge == 1) {
            PositionFix fix1 = data;
            if (Engine.enabled) {
                if (fix1.fixQuality <= Engine.offsetL) ok = true;
                else ok = false;
            } else {
                if (fix1.fixQuality <= Engine.offsetM) ok = true;
                else ok = false;
            }
            if (ok) {
                Engine.prevHeading = 0;
                // Stuck-position detection: the previous tracker fix must itself have been age 1
                // or 4 for the heading to be kept.
                if (Engine.tracker.fixAge == 1 || Engine.tracker.fixAge == 4) {
                    boolean moved;
                    boolean checkB;
                    // moved is true when the position differs from the last result's fix. checkB
                    // is true when the position equals trackerB but with a new timestamp. Both
                    // must hold while already enabled for generation to grow.
                    moved = (gs.status != null && (data.latitude != gs.status.fixLatitude || data.longitude != gs.status.fixLongitude)) ? true : false;
                    checkB = (data.latitude == Engine.trackerB.latitude && data.longitude == Engine.trackerB.longitude && data.timestamp != Engine.trackerB.timestamp) ? true : false;
                    if (Engine.enabled && moved && checkB) {
                        Engine.generation++;
                    } else {
                        Engine.generation = 1;
                    }
                    // On the third repeat in a row (generation 1, 2, then 3), enabled is cleared
                    // and the reported speed is replaced by the speed between tracker and
                    // trackerB, capped at limitA.
                    if (Engine.generation >= 3) {
                        Engine.enabled = false;
                        data.fixQuality = computeSpeed(Engine.tracker, Engine.trackerB);
                        if (data.fixQuality > Engine.limitA) data.fixQuality = Engine.limitA;
                    } else Engine.enabled = true;
                } else {
                    // After a non-usable previous fix, the heading of this fix is discarded.
                    data.heading = Integer.MIN_VALUE;
                }
            } else {
                // A speed above the ceiling clears enabled, so the next fix is checked against
                // offsetM.
                Engine.enabled = false;
            }
        }
        // trackerB keeps the last fix of age 1 or 3 and is the reference for the speed and rate
        // checks above.
        if (data.fixAge == 1 || data.fixAge == 3) {
            Engine.trackerB.copyFrom(data);
        }
        // The time since the previous tracker fix (at least 1000) must be taken before tracker is
        // overwritten. Dead reckoning and the lookahead scale by it.
        Engine.lastIndex = timeGap(Engine.tracker, data);
        Engine.tracker.copyFrom(data);
        // The caller's fix gets the raw data only for accepted fixes; for kinds 1 and 4 it is
        // later replaced by the snapped road position.
        if (gpsData.fixAge == 1) fix.copyFrom(gpsData);
        if (Engine.tracker.fixAge == 1) {
            // The heading is taken only at speed bias or above. In reverse mode a slow fix sets
            // heading -1, which turns off the angle penalty check.
            Engine.debug = Engine.tracker.fixQuality >= Engine.bias;
            if (Engine.debug && Engine.tracker.heading != Integer.MIN_VALUE) {
                Engine.heading = Engine.tracker.heading;
            } else if (Engine.reverse) Engine.heading = -1;
            // prevHeading holds the fix's fixQuality. The dead-reckoning step, the lookahead and
            // reported speeds use it as a speed.
            Engine.prevHeading = Engine.tracker.fixQuality;
        }
        // The filters above run even before configure, so trackers stay current while score
        // returns 7.
        if (!started) {
            result.kind = 7;
            return 7;
        }
        // active may be cleared later in this call when a candidate cannot be allocated or the
        // road snap fails.
        active = true;
        target = null;
        try {
            // Engine.origin is the current fix in map coordinates and is used by every distance
            // test below. On an exception it keeps the previous call's value.
            Engine.mapData.snapToPath(Engine.tracker.latitude, Engine.tracker.longitude, Engine.origin);
        } catch (Exception e) {
            /* Ignore */
        }
        // Without an accepted fix, the position is advanced along the previous target's roads by
        // speed times elapsed time.
        if (Engine.tracker.fixAge != 1) {
            /* No usable fix: keep moving along the previous target's path. */
            boolean moving = (Engine.tracker.fixAge == 4 && Engine.prevHeading < 100) || Engine.tracker.fixAge == 0 || Engine.tracker.fixAge == 2;
            boolean followed = false;
            // Breaking out of follow skips the followed flag, so the result becomes kind 6, or
            // kind 5 when active was cleared. Breaking out of advance still counts as followed.
            follow: {
                advance: {
                    // In reverse mode the previous usable result is repeated as kind 4 with zero
                    // speed instead of advancing.
                    if (Engine.reverse && gs.previousTarget != null && gs.status != null && gs.status.kind != 6 && gs.status.kind != 7
                            && gs.status.kind != 3 && gs.status.kind != 5) {
                        result.copyFrom(gs.status);
                        result.kind = 4;
                        result.homeMnc = 0;
                        gs.target = gs.previousTarget;
                    } else {
                        // Following needs a previous target on a locked route, a non-negative
                        // speed, and no more than 20 consecutive no-fix calls.
                        if (gs.previousTarget == null || Engine.prevHeading < 0 || !gs.previousTarget.route.locked || Engine.tick > 20) {
                            break follow;
                        }
                        // A previous kind other than 4 or 6 means following starts now, so the
                        // follow counters reset. primaryRoute records whether the starting road's
                        // path kind is 1.
                        if (gs.status.kind != 4 && gs.status.kind != 6) {
                            Engine.failCount = 0;
                            Engine.timestamp = 0L;
                            Engine.endReached = false;
                            Engine.primaryRoute = ((BaseState) gs.previousTarget.path).kind == 1;
                            Engine.retryCount = 0;
                        }
                        // After 10 dead-end failures, following stops unless it started on a
                        // primary road.
                        if ((Engine.failCount >= 10 || Engine.timestamp >= Long.MAX_VALUE) && !Engine.primaryRoute) {
                            break follow;
                        }
                        // Once the end was reached, the position stays frozen at the previous
                        // result.
                        if (Engine.endReached) {
                            result.copyFrom(gs.status);
                            result.kind = 4;
                            result.homeMnc = 0;
                            gs.target = gs.previousTarget;
                        } else {
                            Engine.timestamp += (long) Engine.lastIndex;
                            Candidate current = gs.previousTarget;
                            int segment = gs.previousTarget.bestIndex;
                            int segLength = GeoMath.distanceMeters(current.path.ids[segment], current.path.offsets[segment],
                                    current.path.ids[segment + 1], current.path.offsets[segment + 1]);
                            // Distance travelled since the last call is speed times time divided
                            // by 10000. For example, 150 over 2000 gives 30.
                            int step = Engine.prevHeading * Engine.lastIndex / 10000;
                            int along;
                            // A positive route index travels from point segment toward segment +
                            // 1, so the distance covered in the segment is measured from point
                            // segment. A negative index travels the other way and measures from
                            // segment + 1.
                            if (current.route.index > 0) {
                                along = GeoMath.distanceMeters(gs.status.mcc, gs.status.mnc, current.path.ids[segment], current.path.offsets[segment]);
                            } else {
                                along = GeoMath.distanceMeters(gs.status.mcc, gs.status.mnc, current.path.ids[segment + 1], current.path.offsets[segment + 1]);
                            }
                            // remainder is the distance into the current segment after the step.
                            // passed is the route offset at the segment's start, derived from the
                            // last reported offset.
                            int remainder = step + along;
                            int passed = gs.status.cellId - along;
                            boolean atEnd = false;
                            // Whole segments are consumed until the remainder fits. For example,
                            // along 25 plus step 30 gives 55; against a 40-long segment that
                            // leaves 15 in the next segment. The loop update re-measures segLength
                            // for the new segment.
                            for (; remainder > segLength && !atEnd; segLength = GeoMath.distanceMeters(current.path.ids[segment], current.path.offsets[segment],
                                    current.path.ids[segment + 1], current.path.offsets[segment + 1])) {
                                remainder -= segLength;
                                passed += segLength;
                                boolean lastSegment = false;
                                if (current.route.index > 0) {
                                    // pos counts points, so pos - 2 is the index of the last
                                    // segment.
                                    if (segment < ((Route) current.path).pos - 2) {
                                        segment++;
                                    } else {
                                        lastSegment = true;
                                    }
                                } else if (segment > 0) {
                                    segment--;
                                } else {
                                    lastSegment = true;
                                }
                                if (lastSegment) {
                                    /* A primary road with exactly two primary links continues; anything else counts as an end. */
                                    boolean terminal = true;
                                    int linked = 0;
                                    // The two links are counted from the route's saved link list;
                                    // only links whose path kind is 1 count.
                                    if (Engine.locator.attachRoute(current.route.index, gs.scratchPath) == 1 && ((BaseState) gs.scratchPath).kind == 1
                                            && Engine.locator.saveState(current.route.index, gs.pathBuffer) == 1) {
                                        for (int link = 0; link < gs.pathBuffer.size; link++) {
                                            if (Engine.locator.attachRoute(gs.pathBuffer.ids[link], gs.scratchPath) == 1 && ((BaseState) gs.scratchPath).kind == 1) {
                                                linked++;
                                            }
                                        }
                                        if (linked == 2) terminal = false;
                                    }
                                    // At a true dead end while moving, the first two attempts hold
                                    // the previous result as kind 4. Rolling the tracker clock
                                    // back by lastIndex makes the next call's time gap include
                                    // this interval.
                                    if (terminal && moving) {
                                        if (++Engine.retryCount <= 2) {
                                            result.copyFrom(gs.status);
                                            result.kind = 4;
                                            result.homeMnc = 0;
                                            gs.target = gs.previousTarget;
                                            Engine.tracker.speedAccuracy -= Engine.lastIndex;
                                            Engine.tracker.timestamp -= (long) Engine.lastIndex;
                                            break advance;
                                        }
                                        // The third attempt gives up on holding still and counts
                                        // one failure.
                                        Engine.retryCount = 0;
                                        Engine.failCount++;
                                    }
                                    // After 10 failures off a primary road, the position stops at
                                    // the road end.
                                    if (Engine.failCount >= 10 && !Engine.primaryRoute) {
                                        atEnd = true;
                                        Engine.endReached = true;
                                    } else {
                                        int slot;
                                        // The continuation is the child whose route index equals
                                        // the current route's mode. Otherwise it is looked up in
                                        // Engine's lists, and allocated as a last resort.
                                        for (slot = 0; slot < current.children.length
                                                && (current.children[slot] == null || current.children[slot].route.index != current.route.mode); slot++) {}
                                        Candidate next;
                                        if (slot < current.children.length) {
                                            next = current.children[slot];
                                        } else if ((next = Engine.findCandidate(current.route.mode)) == null) {
                                            next = Candidate.obtain(current.route.mode);
                                            // If allocation fails and the locator has no entry for
                                            // the current route, the follow fails and active is
                                            // cleared. If the entry exists, the walk restarts on
                                            // the same road.
                                            boolean known = Engine.locator.hasEntry(current.route.index);
                                            if (next == null) {
                                                if (!known) {
                                                    gs.active = false;
                                                    break follow;
                                                }
                                            } else {
                                                current.addChild(next, true);
                                            }
                                        } else {
                                            current.addChild(next, false);
                                        }
                                        // Following that started on a primary road ends where the
                                        // continuation's path kind is not 1.
                                        if (Engine.primaryRoute && next != null && ((BaseState) next.path).kind != 1) {
                                            atEnd = true;
                                            Engine.endReached = true;
                                        } else {
                                            if (next != null) current = next;
                                            // A new road is entered at its first segment when
                                            // travelling forward, and at its last segment when
                                            // travelling in reverse.
                                            if (current.route.index > 0) {
                                                segment = 0;
                                            } else {
                                                segment = ((Route) current.path).pos - 2;
                                            }
                                            passed = 0;
                                        }
                                    }
                                }
                            }
                            // The reached candidate and segment become the new target, so the next
                            // no-fix call continues from here.
                            gs.target = current;
                            gs.target.bestIndex = segment;
                            result.kind = 4;
                            result.count = gs.target.route.index;
                            result.valid = true;
                            if (!atEnd) {
                                result.cellId = remainder + passed;
                                int x1 = current.path.ids[segment];
                                int y1 = current.path.offsets[segment];
                                int x2 = current.path.ids[segment + 1];
                                int y2 = current.path.offsets[segment + 1];
                                // fraction is the position within the segment in 1/10000 steps.
                                // For example, remainder 15 on a 60-long segment gives 2500, a
                                // quarter of the way along.
                                int fraction = remainder * 10000 / segLength;
                                if (gs.target.route.index > 0) {
                                    // The bearing and the interpolation both follow the travel
                                    // direction given by the sign of the route index.
                                    result.homeMcc = GeoMath.bearingBetween(x1, y1, x2, y2);
                                    result.mcc = x1 + fraction * (x2 - x1) / 10000;
                                    result.mnc = y1 + fraction * (y2 - y1) / 10000;
                                } else {
                                    result.homeMcc = GeoMath.bearingBetween(x2, y2, x1, y1);
                                    result.mcc = x2 + fraction * (x1 - x2) / 10000;
                                    result.mnc = y2 + fraction * (y1 - y2) / 10000;
                                }
                                // The reported speed during dead reckoning is the last accepted
                                // speed.
                                result.homeMnc = Engine.prevHeading;
                            } else {
                                // At the end, the result sits on the road's last point in travel
                                // direction, the offset is the full road offset, and the speed is
                                // 0.
                                result.cellId = current.offset;
                                if (gs.target.route.index > 0) {
                                    int last = ((Route) current.path).pos - 2;
                                    result.homeMcc = GeoMath.bearingBetween(current.path.ids[last], current.path.offsets[last],
                                            current.path.ids[last + 1], current.path.offsets[last + 1]);
                                    result.mcc = current.path.ids[last + 1];
                                    result.mnc = current.path.offsets[last + 1];
                                } else {
                                    result.homeMcc = GeoMath.bearingBetween(current.path.ids[1], current.path.offsets[1],
                                            current.path.ids[0], current.path.offsets[0]);
                                    result.mcc = current.path.ids[0];
                                    result.mnc = current.path.offsets[0];
                                }
                                result.homeMnc = 0;
                            }
                        }
                    }
                }
                followed = true;
            }
            // Nothing was followed: kind 6 normally, kind 5 when a candidate allocation failed.
            if (!followed) {
                if (gs.active) {
                    result.kind = 6;
                } else {
                    result.kind = 5;
                }
            }
        } else {
            // While enabled is set (speed within the ceiling and no stuck override), the previous
            // usable result is repeated with zero speed and no new search.
            if (Engine.enabled && gs.status != null && gs.status.kind != 6 && gs.status.kind != 7 && gs.status.kind != 3 && gs.status.kind != 5) {
                result.copyFrom(gs.status);
                result.homeMnc = 0;
                if (gpsData.fixAge == 1 && (result.kind == 1 || result.kind == 4)) {
                    Engine.mapData.snapToPathReversed(result.mcc, result.mnc, Engine.scratch);
                    fix.latitude = Engine.scratch[0];
                    fix.longitude = Engine.scratch[1];
                    fix.heading = result.homeMcc;
                    fix.fixQuality = result.homeMnc;
                }
                return result.kind;
            }
            // Same 70-unit radius, squared, that isNearPath and expandNode use.
            Engine.maxRadius = 70 * 70;
            // ready survives only while the last result was not kind 1, the origin is within 100
            // units of the initial position (squared 10000), and speed is below 150. Once false it
            // stays false until configure.
            if (Engine.ready) {
                long appDelay = GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1], Engine.position[0], Engine.position[1]);
                Engine.ready =
                    ((gs.status == null) || (gs.status.kind != 1)) && (appDelay < 10000L) && (Engine.prevHeading < 150);
            }
            // misses is speed / 10; it caps how far expandNode explores roads off the current
            // area.
            Engine.misses = Engine.tracker.fixQuality / 10;
            // With no previous target a fresh search starts. It runs only if the locator is open
            // or its position has moved at least 50 past the last target's route speed value.
            if (gs.previousTarget == null) {
                gs.resetCounters();
                Engine.mapData.snapToPath(Engine.tracker.latitude, Engine.tracker.longitude, Engine.origin);
                ok = false;
                if (Engine.locator.isOpen() || Engine.locator.getPosition() >= gs.lastSpeed + 50) {
                    Engine.clearLists();
                    gs.target = null;
                    gs.previousTarget = null;
                    // Searches a 140-unit box centred on the origin.
                    i = Engine.origin[0] - 70;
                    k = Engine.origin[1] - 70;
                    Engine.gpsData.setBounds(i, k, i + 140, k + 140);
                    Engine.gpsData.setRange(1, 2);
                    Engine.locator.findTable(Engine.gpsData);
                    if (Engine.gpsData.size > 0) {
                        p = 5;
                        if (p > Engine.gpsData.size) p = Engine.gpsData.size;
                        int[] indexList = new int[p];
                        Candidate candidate;
                        /* Take up to five nearest roads, closest first. */
                        for (i = 0; i < indexList.length; i++) {
                            // Each pass picks the smallest remaining flag value, up to five roads
                            // in total.
                            dr = Integer.MAX_VALUE;
                            p = -1;
                            for (int m = 0; m < Engine.gpsData.size; m++) {
                                if (dr > Engine.gpsData.flags[m]) {
                                    dr = Engine.gpsData.flags[m];
                                    p = m;
                                }
                            }
                            if (p != -1) {
                                indexList[i] = Engine.gpsData.keys[p];
                                // Marking the taken entry with MAX_VALUE keeps the next pass from
                                // choosing it again.
                                Engine.gpsData.flags[p] = Integer.MAX_VALUE;
                            }
                        }
                        // Every road is tried in both directions, as its index and its negation.
                        for (i = 0; i < indexList.length; i++) {
                            candidate = Candidate.obtain(indexList[i]);
                            if (candidate != null && candidate.route.active) {
                                enqueueNode(candidate);
                                ok = true;
                            }
                            candidate = Candidate.obtain(-indexList[i]);
                            if (candidate != null && candidate.route.active) {
                                enqueueNode(candidate);
                                ok = true;
                            }
                        }
                    }
                    // An open locator keeps the tracker active even when no candidate was found.
                    if (ok || Engine.locator.isOpen()) ok = true;
                    else ok = false;
                } else ok = false;
                gs.active = ok;
            }
            if (gs.active) {
                // The new updateCount lets expandNode visit each candidate only once per call.
                gs.updateCount++;
                // All candidates are reset; only the previous target is then reseeded as the
                // carrier of the vehicle.
                for (i = 0; i <= Engine.cacheTop; i++) {
                    Engine.cache[i].onBorder = false;
                    Engine.cache[i].hasVehicle = false;
                    Engine.cache[i].remaining = Integer.MAX_VALUE;
                }
                for (i = 0; i <= Engine.activeTop; i++) {
                    Engine.active[i].onBorder = false;
                    Engine.active[i].hasVehicle = false;
                    Engine.active[i].remaining = Integer.MAX_VALUE;
                }
                // remaining starts at minus the current offset, so a child gets remaining = offset
                // - cellId. For example, offset 200 and cellId 150 leave 50 to reach it.
                if (gs.previousTarget != null) {
                    gs.previousTarget.onBorder = true;
                    gs.previousTarget.hasVehicle = true;
                    gs.previousTarget.remaining = -gs.status.cellId;
                }
                // Candidates still near the path are expanded in place. The others are expanded
                // off-path and then removed by moving the last entry into their slot.
                for (i = 0; i <= Engine.cacheTop; i++) {
                    if (Engine.cache[i] == null) continue;
                    if (gs.isNearPath(Engine.cache[i].path)) gs.expandNode(Engine.cache[i], true, 0);
                    else {
                        gs.expandNode(Engine.cache[i], false, 0);
                        p = i;
                        if (p >= 0 && p < Engine.cache.length) {
                            Candidate removed = Engine.cache[p];
                            Engine.cache[p] = Engine.cache[Engine.cacheTop];
                            Engine.cache[Engine.cacheTop] = null;
                            Engine.cacheTop--;
                            // Children are detached only when no list holds the removed candidate
                            // any longer.
                            removed.refCount--;
                            if (removed.refCount <= 0) for (k = 0; k < removed.children.length; k++)
                                if (removed.children[k] != null) removed.removeChild(k);
                            removed.recycle();
                        }
                        // The slot now holds the moved entry, so it is visited again.
                        i--;
                    }
                }
                if (gs.active) {
                    // The lookahead is the expected travel distance for this interval plus 10.
                    Engine.lookahead = ((Engine.prevHeading * Engine.lastIndex) / 10000) + 10;
                    gs.target = null;
                    // A candidate needs a score above 1000 to be chosen. target takes the highest
                    // raw score; bestTarget takes the highest score after removing the vehicle
                    // bonus.
                    cvdop = 1000;
                    pvdop = 1000;
                    for (i = 0; i <= Engine.cacheTop; i++) {
                        Candidate candidate = Engine.cache[i];
                        candidate.computeScore();
                        if (candidate.bestScore > cvdop) {
                            cvdop = candidate.bestScore;
                            gs.target = candidate;
                        }
                        dr = candidate.bestScore - (candidate.hasVehicle ? Engine.bonus : 0);
                        if (dr > pvdop) {
                            pvdop = dr;
                            gs.bestTarget = candidate;
                        }
                    }
                    for (i = 0; i <= Engine.activeTop; i++) {
                        Candidate candidate = Engine.active[i];
                        candidate.computeScore();
                        if (candidate.bestScore > cvdop) {
                            cvdop = candidate.bestScore;
                            gs.target = candidate;
                        }
                        dr = candidate.bestScore - (candidate.hasVehicle ? Engine.bonus : 0);
                        if (dr > pvdop) {
                            pvdop = dr;
                            gs.bestTarget = candidate;
                        }
                    }
                    // While the initial position still applies, the chosen target is kept only if
                    // angle penalty > 9500 with distance penalty > 6000, or distance penalty >
                    // 8000 alone.
                    if (gs.target != null && Engine.ready) {
                        k = 0;
                        if (Engine.heading >= 0) k = Candidate.anglePenalty(GeoMath.angleDelta(gs.target.bestPos, Engine.heading));
                        p = Candidate.distancePenalty(GeoMath.pointSegmentDistance(Engine.origin[0], Engine.origin[1],
                            gs.target.path.ids[gs.target.bestIndex], gs.target.path.offsets[gs.target.bestIndex],
                            gs.target.path.ids[gs.target.bestIndex + 1], gs.target.path.offsets[gs.target.bestIndex + 1]));
                        // The first two branches are empty on purpose: they keep the target, and
                        // only the final else drops it.
                        if (k > 9500 && p > 6000) {
                        } else if (p > 8000) {
                        } else gs.target = null;
                    }
                    // Extra checks before leaving a locked previous target for a different one.
                    if (gs.target != null && gs.previousTarget != null && gs.previousTarget.route.locked && gs.target != gs.previousTarget) {
                        select: {
                            // Within 25 of the previous road's end, the previous target is kept if
                            // one of its children evaluates true and it still outscores the new
                            // target.
                            if (gs.status.cellId > gs.previousTarget.offset - 25) {
                                Candidate candidate = gs.previousTarget;
                                ok = false;
                                for (i = 0; i < candidate.children.length; i++) {
                                    if (candidate.children[i] == null) continue;
                                    if (candidate.evaluate(candidate.children[i])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (ok && gs.previousTarget.bestScore > gs.target.bestScore) {
                                    gs.target = gs.previousTarget;
                                    break select;
                                }
                            }
                            // discardNew marks a new target that is a direct child of the previous
                            // one. intTarget is the child on the previous route's mode
                            // continuation.
                            boolean discardNew = false;
                            Candidate newTarget = null;
                            Candidate intTarget = null;
                            for (k = 0; k < gs.previousTarget.children.length; k++) {
                                if (gs.previousTarget.children[k] != null) {
                                    if (gs.previousTarget.children[k] == gs.target) discardNew = true;
                                    if (gs.previousTarget.children[k].route.index == gs.previousTarget.route.mode)
                                        intTarget = gs.previousTarget.children[k];
                                }
                            }
                            // When the new target is a child but not the continuation, the better
                            // of previous and continuation replaces it if that score plus 500
                            // exceeds the new target's.
                            if (intTarget != null && intTarget != gs.target) {
                                if (discardNew) {
                                    gs.previousTarget.evaluate(intTarget);
                                    if (gs.previousTarget.bestScore > intTarget.bestScore) newTarget = gs.previousTarget;
                                    else newTarget = intTarget;
                                    if ((newTarget.bestScore + 500) > gs.target.bestScore) gs.target = newTarget;
                                } else if (gs.status.cellId > gs.previousTarget.offset - 25) {
                                    if (gs.previousTarget.evaluate(intTarget) && gs.previousTarget.bestScore > gs.target.bestScore) {
                                        gs.target = gs.previousTarget;
                                    } else {
                                        newTarget = intTarget;
                                        intTarget = Engine.findCandidate(intTarget.route.mode);
                                        while (newTarget != null) {
                                            if (
                                                (newTarget.bestScore + 500) <= gs.target.bestScore
                                                    && (intTarget == null || !newTarget.evaluate(intTarget) || newTarget.bestScore <= gs.target.bestScore)
                                            ) {
                                                newTarget = intTarget;
                                                if (intTarget != null) intTarget = Engine.findCandidate(intTarget.route.mode);
                                            } else {
                                                gs.target = newTarget;
                                                newTarget = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // In reverse mode the locator must return positive values for both directions
                    // of the target's road. i is the origin's projected offset along the target.
                    if (Engine.reverse && gs.target != null) {
                        k = gs.target.route.index;
                        p = Engine.locator.getRoute(k);
                        q = Engine.locator.getRoute(-k);
                        if (p > 0 && q > 0) {
                            RouteGuide.projectOntoSegment(Engine.origin[0], Engine.origin[1], gs.target.path, gs.target.bestIndex, gs.target.route.index > 0, Engine.scratch);
                            i = Engine.scratch[2];
                            /* Switch to the opposite direction when it leaves less of the road behind. */
                            if ((p - i) > (q - (gs.target.offset - i))) {
                                Candidate newTarget = Engine.findCandidate(-k);
                                if (newTarget == null) {
                                    newTarget = Candidate.obtain(-k);
                                    if (newTarget != null) enqueueNode(newTarget);
                                }
                                if (newTarget != null) {
                                    // The opposite direction takes over with a score one higher,
                                    // the same segment and a bearing turned 180 degrees.
                                    newTarget.bestScore = gs.target.bestScore + 1;
                                    newTarget.bestIndex = gs.target.bestIndex;
                                    newTarget.bestPos = ((gs.target.bestPos + 180) % 360);
                                    // bestTarget follows the switch so the hit counter below still
                                    // sees a match.
                                    if (gs.bestTarget == gs.target) gs.bestTarget = newTarget;
                                    gs.target = newTarget;
                                }
                            }
                        }
                    }
                    if (gs.target != null) {
                        // hits is fixed at 10 in reverse mode. Otherwise it moves toward 10 while
                        // the vehicle-carrying target also wins without the bonus, moves down when
                        // it does not, and resets to 5 without a vehicle.
                        if (Engine.reverse) {
                            Engine.hits = 10;
                        } else {
                            if (gs.target.hasVehicle) {
                                if (gs.target == gs.bestTarget) {
                                    if (Engine.hits < 10) Engine.hits++;
                                } else {
                                    if (Engine.hits > 0) Engine.hits--;
                                }
                            } else {
                                Engine.hits = 5;
                            }
                        }
                        // bonus is hits times 1000, scaled by threshold percent. For example, hits
                        // 7 and threshold 50 give 7000 and then 3500.
                        Engine.bonus = (Engine.hits * 10000) / 10;
                        Engine.bonus = (Engine.bonus * Engine.threshold) / 100;
                    }
                }
            }
            if (gs.active) {
                boolean pause;
                // Pause rule: with a target, pause when its route is unlocked and unknown to the
                // locator. Without one, an existing pause holds; otherwise a road node within
                // cycle ends the pause.
                if (gs.target != null) {
                    if (!gs.target.route.locked && !Engine.locator.hasEntry(gs.target.route.index)) pause = true;
                    else pause = false;
                } else {
                    if (Engine.paused) {
                        pause = true;
                    } else {
                        // A non-zero key means a road node lies within cycle units.
                        dr = findNearestNode(Engine.origin[0], Engine.origin[1], Engine.cycle);
                        if (dr != 0) {
                            pause = false;
                        } else {
                            // The two reference points are computed once from the locator and
                            // reused until configure clears them.
                            if (Engine.lastX == null) {
                                k = Engine.locator.getIndex();
                                dr = (k > 0 ? k : -k);
                                if (Engine.locator.attachRoute(dr, gs.scratchPath) == 1) {
                                    int[] pair = RouteGuide.pointAlongPath(gs.scratchPath, (k > 0), Engine.locator.getOffset());
                                    if (pair != null) {
                                        Engine.lastX = new int[2];
                                        Engine.lastX[0] = pair[0];
                                        Engine.lastX[1] = pair[1];
                                    }
                                }
                            }
                            if (Engine.lastY == null) {
                                dr = Engine.locator.getTotal();
                                if (Engine.locator.attachRoute(dr, gs.scratchPath) == 1) {
                                    int[] pair = RouteGuide.pointAlongPath(gs.scratchPath, (dr > 0), Engine.locator.getStride());
                                    if (pair != null) {
                                        Engine.lastY = new int[2];
                                        Engine.lastY[0] = pair[0];
                                        Engine.lastY[1] = pair[1];
                                    }
                                }
                            }
                            long distX = 0L;
                            long distY = 0L;
                            if (Engine.lastX != null) distX = GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1], Engine.lastX[0], Engine.lastX[1]);
                            if (Engine.lastY != null) distY = GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1], Engine.lastY[0], Engine.lastY[1]);
                            // With no node nearby, pause when the origin is farther than stage
                            // from the first reference point and farther than retries from the
                            // second; a missing point counts as far.
                            pause = (Engine.lastX == null || distX > (Engine.stage * Engine.stage))
                                && (Engine.lastY == null || distY > (Engine.retries * Engine.retries));
                        }
                    }
                }
                Engine.paused = pause;
                // Without a usable target the position is snapped straight to a road. The first
                // attempt searches the largest of the three radii around the origin; once locked,
                // it searches within 100 of the last snapped point.
                if (gs.target == null || (gs.target != null && gs.target.route.paused) || Engine.paused) {
                    if (!Engine.locked) {
                        k = Math.max(Engine.cycle, Math.max(Engine.stage, Engine.retries));
                        if (gs.trySnapToRoad(Engine.origin[0], Engine.origin[1], k)) {
                            Engine.locked = true;
                            gs.active = true;
                        } else {
                            gs.active = false;
                        }
                    } else {
                        if (gs.trySnapToRoad(Engine.lastFix[0], Engine.lastFix[1], 100)) {
                            gs.active = true;
                        } else {
                            gs.active = false;
                        }
                    }
                } else Engine.locked = false;
            }
            // Kind precedence: a failed search (5) wins over a pause (3), then found (1), then no
            // target (2).
            if (!gs.active) result.kind = 5;
            else if (Engine.paused) result.kind = 3;
            else if (gs.target != null) result.kind = 1;
            else result.kind = 2;
            if (gs.target != null) {
                result.count = gs.target.route.index;
                result.homeMcc = gs.target.bestPos;
                result.valid = gs.target.hasVehicle;
                // scratch receives the projected point and its offset along the route.
                RouteGuide.projectOntoSegment(Engine.origin[0], Engine.origin[1], gs.target.path, gs.target.bestIndex, gs.target.route.index > 0, Engine.scratch);
                result.mcc = Engine.scratch[0];
                result.mnc = Engine.scratch[1];
                result.cellId = Engine.scratch[2];
                result.fixLongitude = Engine.tracker.longitude;
                result.fixLatitude = Engine.tracker.latitude;
                result.accuracy = Engine.tracker.accuracy;
                if (Engine.reverse) {
                    // Half of the route's delay value is subtracted from the straight-line
                    // distance between the origin and the projected point.
                    dt = Route.delayFor(Engine.locator.getTag(result.count)) >> 1;
                    i = Engine.origin[0] - result.mcc;
                    k = Engine.origin[1] - result.mnc;
                    i = Trig.sqrt(i * i + k * k) - dt;
                    result.stale = false;
                    // Hysteresis: below minSpeed the result is stale, above minSpeed + speedWeight
                    // it is not, and between the two the previous stale value carries over.
                    if (i < Engine.minSpeed) result.stale = true;
                    else if (i < Engine.minSpeed + Engine.speedWeight) {
                        if (gs.status != null) result.stale = gs.status.stale;
                    }
                    if (!result.stale) {
                        // Near either end (within maxSpeed) of a road whose saved link list has
                        // more than two entries, a close position is also marked stale.
                        if (result.cellId + Engine.maxSpeed > Engine.locator.getEntryIndex(result.count)) {
                            if (Engine.locator.saveState(result.count, gs.pathBuffer) == 1 && gs.pathBuffer.size > 2 && i < Engine.maxSpeed) {
                                result.stale = true;
                            }
                        } else if (result.cellId < Engine.maxSpeed && Engine.locator.saveState(-result.count, gs.pathBuffer) == 1
                                && gs.pathBuffer.size > 2 && i < Engine.maxSpeed) {
                            result.stale = true;
                        }
                    }
                }
                // On the same road with increasing offset, speed is measured as offset change
                // times 10000 over the interval. For example, 30 over 2000 gives 150. The
                // speedAccuracy difference is used when the previous one is valid and smaller.
                if (gs.previousTarget != null && gs.status != null && gs.target.route.index == gs.previousTarget.route.index && result.cellId > gs.status.cellId) {
                    dt = Engine.lastIndex;
                    if (gs.lastOffset > 0 && gs.lastOffset < Engine.tracker.speedAccuracy) {
                        dt = Engine.tracker.speedAccuracy - gs.lastOffset;
                    }
                    result.homeMnc = (result.cellId - gs.status.cellId) * 10000 / dt;
                } else {
                    result.homeMnc = Engine.prevHeading;
                }
                if (Engine.hits > 0 && gs.target == gs.bestTarget) {}
            } else {
                // Without a target the raw origin, heading and speed are reported, with offset -1.
                result.count = 0;
                result.homeMcc = Engine.heading;
                result.homeMnc = Engine.prevHeading;
                result.mcc = Engine.origin[0];
                result.mnc = Engine.origin[1];
                result.cellId = -1;
            }
        }
        // Kinds 3 and 2 report direction and distance toward a point offsetLimit + 50 along the
        // road found by trySnapToRoad: lat receives a bearing and lon a distance.
        if (result.kind != 1 && result.kind != 4) {
            if (result.kind == 3 || result.kind == 2) {
                Engine.locator.attachRoute(Engine.bestPos, gs.scratchPath);
                int[] r;
                r = RouteGuide.pointAlongPath(gs.scratchPath, Engine.bestPos > 0, Engine.offsetLimit + 50);
                // The bearing starts from the projected point when a target exists, and from the
                // origin otherwise.
                if (gs.target == null) result.lat = GeoMath.bearingBetween(Engine.origin[0], Engine.origin[1], r[0], r[1]);
                else result.lat = GeoMath.bearingBetween(result.mcc, result.mnc, r[0], r[1]);
                result.lon = GeoMath.distanceMeters(Engine.origin[0], Engine.origin[1], r[0], r[1]);
                result.altitude = 0;
                result.speedAccuracy = Engine.bestPos > 0 ? Engine.bestPos : -Engine.bestPos;
            }
        } else if (Engine.locator.hasEntry(gs.target.route.index)) {
            result.signal = gs.target.route.speed - result.cellId;
            if (gs.target.route.speed != 0) result.rssi = (gs.target.route.delayLimit * result.signal) / gs.target.route.speed;
        } else if (gs.target.route.locked) {
            result.signal = gs.target.route.speed - result.cellId;
            if (Engine.locator.saveState(gs.target.route.mode, gs.pathBuffer) == 1) {
                // For a locked route the locator does not list, rssi is interpolated from this
                // route's delayLimit toward its continuation's by progress along the road.
                result.rssi = gs.target.route.delayLimit - (((gs.target.route.delayLimit - gs.pathBuffer.delayLimit) * result.cellId) / gs.target.offset);
            } else result.rssi = gs.target.route.delayLimit;
        }
        // Saved for the next call: the follow branch, target switching and speed measurement all
        // read these.
        gs.previousTarget = gs.target;
        if (gs.target != null) gs.lastSpeed = gs.target.route.speed;
        if (gs.status == null) gs.status = new ScanState();
        gs.status.copyFrom(result);
        gs.lastOffset = Engine.tracker.speedAccuracy;
        // For an accepted fix with a road result, the caller's fix is replaced by the road point
        // converted back, with the result's bearing and speed.
        if (gpsData.fixAge == 1) {
            if (result.kind == 1 || result.kind == 4) {
                Engine.mapData.snapToPathReversed(result.mcc, result.mnc, Engine.scratch);
                fix.latitude = Engine.scratch[0];
                fix.longitude = Engine.scratch[1];
                fix.heading = result.homeMcc;
                fix.fixQuality = result.homeMnc;
            }
        }
        return result.kind;
    }

    /**
     * Prefers the speedAccuracy counters when both are non-negative and the new fix is not age 0,
     * and falls back to timestamps otherwise. A null first fix gives 1000, and anything below 1000
     * is raised to 1000, so 400 becomes 1000.
     */
    private static int timeGap(PositionFix pos1, PositionFix pos2) {
        int rc = 0;
        if (pos1 != null) {
            if (pos2.fixAge == 0 || pos1.speedAccuracy < 0 || pos2.speedAccuracy < 0) {
                rc = (int) (pos2.timestamp - pos1.timestamp);
            } else rc = pos2.speedAccuracy - pos1.speedAccuracy;
        } else rc = 1000;
        if (rc < 1000) rc = 1000;
        return rc;
    }

    /**
     * Recursively updates the candidate graph around the origin, at most once per candidate per
     * call. With flag set the candidate is near the path; otherwise it is off-path and dist is the
     * road distance already explored from it.
     */
    private void expandNode(Candidate candidate, boolean flag, int dist) {
        int distance = 0;
        int pointX = 0;
        int pointY = 0;
        int childRef = 0;
        Candidate parent = null;
        Candidate child = null;
        if (candidate.lastVisit == updateCount) return;
        candidate.lastVisit = updateCount;
        if (flag) {
            parent = candidate;
            if (candidate.route.index > 0) {
                // The road's end in travel direction: the last point when the index is positive,
                // the first when it is negative.
                pointX = parent.path.ids[((Route) parent.path).pos - 1];
                pointY = parent.path.offsets[((Route) parent.path).pos - 1];
            } else {
                pointX = parent.path.ids[0];
                pointY = parent.path.offsets[0];
            }
            /* Near the end of this road: follow its links. */
            if (GeoMath.squaredDistance(Engine.origin[0], Engine.origin[1], pointX, pointY) < (70 * 70)) {
                for (int i = 0; i < candidate.route.size; i++) {
                    if (candidate.route.enabled[i] == false) continue;
                    child = null;
                    if (candidate.active) {
                        // An active candidate reuses an existing child for the link and passes
                        // down its flags and its shorter remaining distance.
                        for (childRef = 0; childRef < parent.children.length; childRef++) {
                            if (parent.children[childRef] == null) continue;
                            if (parent.children[childRef].route.index == candidate.route.ids[i]) break;
                        }
                        if (childRef < parent.children.length) child = parent.children[childRef];
                        if (child != null) {
                            child.onBorder = child.onBorder || candidate.onBorder;
                            child.hasVehicle = child.hasVehicle || (candidate.hasVehicle && child.route.index == candidate.route.mode);
                            distance = candidate.remaining + candidate.offset;
                            if (candidate.onBorder && distance < child.remaining) child.remaining = distance;
                            expandNode(child, true, 0);
                            continue;
                        }
                    }
                    // A link without a child is looked up in Engine's lists or allocated. A failed
                    // allocation clears active and stops this expansion.
                    child = Engine.findCandidate(candidate.route.ids[i]);
                    if (child == null) {
                        child = Candidate.obtain(candidate.route.ids[i]);
                        if (child == null) {
                            active = false;
                            return;
                        }
                        candidate.addChild(child, true);
                        child.onBorder = candidate.onBorder;
                        child.hasVehicle = candidate.hasVehicle && child.route.index == candidate.route.mode;
                        if (candidate.onBorder) child.remaining = candidate.remaining + candidate.offset;
                        expandNode(child, true, 0);
                    } else {
                        candidate.addChild(child, false);
                        distance = candidate.remaining + candidate.offset;
                        // An existing candidate reached through the vehicle's continuation has its
                        // shorter distance pushed down its own subtree.
                        if (candidate.hasVehicle && child.route.index == candidate.route.mode && distance < child.remaining) {
                            setNodeDistance(child, distance);
                        }
                    }
                }
                candidate.active = true;
            } else {
                // Away from the road end, only existing children are revisited, and those no
                // longer near the path are detached.
                if (candidate.active) {
                    for (int i = 0; i < candidate.children.length; i++) {
                        if (candidate.children[i] == null) continue;
                        parent = candidate.children[i];
                        if (isNearPath(parent.path)) expandNode(parent, true, 0);
                        else {
                            expandNode(parent, false, 0);
                            candidate.removeChild(i);
                        }
                    }
                }
            }
        } else {
            if (candidate.active) {
                for (int i = 0; i < candidate.children.length; i++) {
                    if (candidate.children[i] == null) continue;
                    child = candidate.children[i];
                    child.onBorder = child.onBorder || candidate.onBorder;
                    child.hasVehicle = child.hasVehicle || (candidate.hasVehicle && child.route.index == candidate.route.mode);
                    // An off-path candidate's children that are near the path again join the
                    // cache.
                    if (isNearPath(child.path)) {
                        enqueueNode(child);
                        expandNode(child, true, 0);
                    } else {
                        expandNode(child, false, dist + child.offset);
                        candidate.removeChild(i);
                    }
                }
            } else {
                // An inactive off-path candidate explores its links only while the accumulated
                // distance is below misses, and recycles each child after visiting it.
                for (int i = 0; i < candidate.route.size; i++) {
                    if (candidate.route.enabled[i] == false) continue;
                    child = Engine.findCandidate(candidate.route.ids[i]);
                    if (child == null) child = Candidate.obtain(candidate.route.ids[i]);
                    if (child == null) continue;
                    if (isNearPath(child.path)) {
                        enqueueNode(child);
                        child.onBorder = candidate.onBorder;
                        child.hasVehicle = candidate.hasVehicle && child.route.index == candidate.route.mode;
                        distance = candidate.remaining + candidate.offset;
                        if (candidate.onBorder && distance < child.remaining) child.remaining = distance;
                        expandNode(child, true, 0);
                    } else if (dist < Engine.misses) {
                        int nextDist = dist + child.offset;
                        child.onBorder = candidate.onBorder;
                        child.hasVehicle = candidate.hasVehicle && child.route.index == candidate.route.mode;
                        distance = candidate.remaining + candidate.offset;
                        if (candidate.onBorder && distance < child.remaining) child.remaining = distance;
                        expandNode(child, false, nextDist);
                    }
                    child.recycle();
                }
            }
        }
    }

    /**
     * Adds a candidate to the cache unless one with the same route index is already there, and
     * removes any same-index entry from the active list. The cache list keeps no holes at its top.
     */
    private static void enqueueNode(Candidate candidate) {
        int i = 0;
        int k = 0;
        for (i = 0; i <= Engine.cacheTop; i++) {
            if (Engine.cache[i] == null) continue;
            if (Engine.cache[i].route.index == candidate.route.index) break;
        }
        if (i <= Engine.cacheTop) return;
        for (k = 0; k <= Engine.activeTop; k++) {
            if (Engine.active[k] == null) continue;
            if (Engine.active[k].route.index == candidate.route.index) break;
        }
        if (k <= Engine.activeTop) {
            Engine.active[k] = Engine.active[Engine.activeTop];
            Engine.active[Engine.activeTop] = null;
            Engine.activeTop--;
        }
        Engine.cacheTop++;
        Engine.cache[Engine.cacheTop] = candidate;
        // Counts this list's hold on the candidate; the cache-removal loop in score decrements it.
        candidate.refCount++;
    }

    /**
     * Marks the candidate reachable at distance dr. It recurses into children only while that
     * gives them a shorter distance, and only children whose route index equals the candidate's
     * own.
     */
    private void setNodeDistance(Candidate candidate, int dr) {
        candidate.onBorder = true;
        candidate.remaining = dr;
        int next = dr + candidate.offset;
        for (int i = 0; i < candidate.children.length; i++) {
            if (candidate.children[i] == null) continue;
            if (candidate.children[i].route.index != candidate.route.index) continue;
            if (next < candidate.children[i].remaining) setNodeDistance(candidate.children[i], next);
        }
    }

    /**
     * True when any segment lies within the 70-unit radius of the origin (compared squared). A
     * route with fewer than two points is never near.
     */
    private static boolean isNearPath(Route route) {
        int i = 0;
        boolean rc = false;
        for (i = 0; !rc && i < route.pos - 1; i++) {
            if (GeoMath.pointSegmentDistance(Engine.origin[0], Engine.origin[1], route.ids[i], route.offsets[i], route.ids[i + 1], route.offsets[i + 1]) < (70 * 70)) rc = true;
        }
        return rc;
    }

    /**
     * Queries a box of half-width cycle and returns the key of the closest entry whose flag is
     * below cycle squared. Returns 0 when none qualifies.
     */
    private static int findNearestNode(int latitude, int longitude, int cycle) {
        int rc = 0;
        int dmin = Integer.MAX_VALUE;
        Engine.gpsData.setBounds(latitude - cycle, longitude - cycle, latitude + cycle, longitude + cycle);
        Engine.gpsData.setRange(1, 2);
        Engine.locator.findTable(Engine.gpsData);
        cycle *= cycle;
        for (int i = 0; i < Engine.gpsData.size; i++) {
            if (Engine.gpsData.flags[i] < cycle && dmin > Engine.gpsData.flags[i]) {
                dmin = Engine.gpsData.flags[i];
                rc = Engine.gpsData.keys[i];
            }
        }
        return rc;
    }

    /**
     * Snaps to the nearest road within athend, falling back to the locator's current road when it
     * is open. On success it records the signed road in bestPos, the snapped point in lastFix and
     * the offset toward the travel end in offsetLimit.
     */
    private boolean trySnapToRoad(int t, int c, int athend) {
        boolean rc = true;
        int k = 0;
        k = findNearestNode(t, c, athend);
        if (k == 0) {
            if (Engine.locator.isOpen()) {
                k = Engine.locator.getIndex();
                k = (k > 0 ? k : -k);
            }
        }
        if (Engine.locator.saveState(k, pathBuffer) == 1) {
            // The sign of bestPos records the saved state's locked flag and decides how
            // offsetLimit is measured.
            if (pathBuffer.locked) Engine.bestPos = k;
            else Engine.bestPos = -k;
            Engine.locator.attachRoute(k, scratchPath);
            RouteGuide.projectOntoPath(Engine.origin[0], Engine.origin[1], scratchPath, true, Engine.scratch);
            Engine.lastFix[0] = Engine.scratch[0];
            Engine.lastFix[1] = Engine.scratch[1];
            if (Engine.bestPos > 0) Engine.offsetLimit = Engine.scratch[2];
            else Engine.offsetLimit = RouteGuide.pathLength(scratchPath) - Engine.scratch[2];
        } else rc = false;
        return rc;
    }

    /** Releases the shared search data. */
    public final void stop() {
        // Clears the shared Engine data only; the started flag and instance fields keep their
        // values until start or configure.
        Engine.clearTrackers();
        Engine.clearLists();
        Engine.clearPools();
    }

}
