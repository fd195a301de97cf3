/*
 * Turns each position scan into one map frame by running a small state machine in processInput,
 * and takes route events through onLoad. A scan is first compared with the last one and may be
 * skipped. Otherwise the machine smooths the heading, sizes the visible window from an adaptive
 * speed value, and marks the route roads in roadIndex. It then draws road layers, the route line,
 * the maneuver arrow, a marker, sky, icons and labels. onLoad fills the backup cursors and
 * turnRadius, which processInput later copies into the main cursors and the speed floor.
 * resetRoute and initialize return all this shared state to its starting values.
 */
package app.render;

import app.core.BaseImage;
import app.event.Event;
import app.event.EventBatch;
import app.map.model.MapObject;
import app.map.model.MapTheme;
import app.map.model.RenderListener;
import app.map.util.Trig;
import app.model.ScanState;
import app.traffic.Marker;

import java.util.Hashtable;

/**
 * Map renderer that follows a moving position. It keeps its own stage counter next to the
 * inherited state field and keeps cursor pairs for the upcoming maneuver.
 */
final class RouteNavigator extends MapRenderer {

    /**
     * Stage of the processInput loop: 0 sets up the view, 2 loads roads, 3 marks and draws, 4 adds
     * icons and the car, and any other value (9 or -1) ends the loop; -1 also marks a reset or
     * failed frame.
     */
    private int state2;
    /**
     * Progress counter: reset per call, set to 100 once drawing starts and raised after each
     * drawing pass.
     */
    private int stepCount;
    /**
     * Counts frames drawn without the redraw flag.
     */
    private int redrawCount = 0;

    /**
     * Cursor on the road where the next maneuver starts; paired with mainLimit, which marks where
     * the arrow ends. Both are filled only by copying from the backup pair.
     */
    private PolylineCursor mainTrack = new PolylineCursor();
    private PolylineCursor mainLimit = new PolylineCursor();
    /**
     * Filled by onLoad from route events; promoted to mainTrack and mainLimit when processInput
     * decides to switch.
     */
    private PolylineCursor backupTrack = new PolylineCursor();
    private PolylineCursor backupLimit = new PolylineCursor();

    /**
     * Extra lower bound for speed, taken from turnRadius when the backup cursors are promoted and
     * cleared to 0 when the main cursors are dropped.
     */
    private int minSpeed;
    /**
     * Speed floor computed in onLoad from the distance to the upcoming limit point; used only once
     * promoted into minSpeed.
     */
    private int turnRadius;

    /**
     * Receives the result of mapData.applyMarker; its length field is read as a road id and
     * kindCode as a distance offset.
     */
    private Marker sceneGraph = new Marker();

    /**
     * Heading actually shown, turned towards targetHeading by limited steps each frame; always 0
     * while navigating.
     */
    private int heading2;
    /**
     * Upper bound for speed; 500 by default, raised by 10% in heading-up mode by setTilt.
     */
    private int maxSpeed;
    /**
     * Lower bound for speed (160 by default, scaled by setTilt and capped at 320).
     */
    private int minDistance;
    /**
     * Depth of the visible window in map units. It grows or shrinks each frame and is clamped
     * between minDistance (or minSpeed) and maxSpeed; -1 after a reset.
     */
    private int speed;
    /**
     * currentPos of the previous non-navigating frame, -1 when none, so the speed change can
     * follow progress along the route.
     */
    private int lastMeasure = -1;
    /**
     * Road id from scan.count; 0 means no road is matched.
     */
    private int targetNode;
    /**
     * scan.cellId at the last drawn frame; only an increase of more than 5 forces a new frame.
     */
    private int targetX;
    /**
     * scan.signal, compared with the cursor distances and used as a cost bound for route walking
     * and the marker.
     */
    private int currentPos;
    /**
     * Raw heading from scan.homeMcc, in degrees 0 to 359, before smoothing into heading2.
     */
    private int targetHeading;
    /**
     * Map position from scan.mcc and scan.mnc; centre of rotation and where the car is shown.
     */
    private int touchX;
    private int touchY;

    /**
     * Icon pixel arrays keyed by Integer image id, so each image's pixels are fetched once and
     * then reused.
     */
    private Hashtable iconCache;
    /**
     * True once a frame has been set up or drawn; the skip test in processInput needs it, and a
     * null scan or a mode change clears it.
     */
    private boolean active;

    /**
     * False until the first non-navigating frame sets heading2; until then the heading jumps
     * straight to the target.
     */
    private boolean headingValid;
    /**
     * True when heading2 was taken unchanged from the scan. The car is then drawn with heading2
     * instead of targetHeading.
     */
    private boolean fixedHeading;
    /**
     * Starts true each frame and turns false when walking the previous route reaches targetNode,
     * meaning the car is still on that route.
     */
    private boolean onRoute;
    private boolean navigating;
    /**
     * Set when mainLimit lies inside the current view bounds, so its label is queued after the
     * road layers.
     */
    private boolean pending;

    RouteNavigator(int width, int height) {
        super(width, height);
    }

    /**
     * The tangents start at zero and receive real values only when setTilt runs. maxSpeed and
     * minDistance get their defaults before updateLayout.
     */
    void initialize() {
        super.initialize();
        mainTrack.tangentX = backupTrack.tangentX = mainTrack.tangentY = backupTrack.tangentY = 0;
        mainLimit.tangentX = backupLimit.tangentX = mainLimit.tangentY = backupLimit.tangentY = 0;
        maxSpeed = 500;
        minDistance = 160;
        updateLayout();
        iconCache = new Hashtable();
        resetRoute2();
    }

    /**
     * Returns all per-route state to its start: stages, speed, heading and cursors cleared, and
     * the back buffer repainted with the background pattern when one exists.
     */
    private void resetRoute2() {
        state2 = -1;
        stepCount = 0;
        speed = -1;
        lastMeasure = -1;
        targetNode = 0;

        if (backBuffer != null) {
            backBuffer.fillPattern(displayConfig.bgColor, ((MapObject) displayConfig).ditherColor, displayConfig.day);
        }
        mainTrack.reset();
        mainLimit.reset();
        backupTrack.reset();
        backupLimit.reset();
        active = false;
        headingValid = false;
        onRoute = true;
        navigating = false;
        failure = null;
    }

    /**
     * Applies the tilt through the parent, then recomputes the speed bounds and copies theme sizes
     * into the cursor tangents used for the arrow end. Example: with heading-up off and a 240 by
     * 320 view, minDistance becomes 160 * 320 / 240 = 213.
     */
    int setTilt(boolean flip, int percent) {
        percent = super.setTilt(flip, percent);
        MapTheme config = (MapTheme) displayConfig;

        maxSpeed = 500;
        minDistance = 160;
        mainTrack.tangentX = backupTrack.tangentX = config.secondaryWidth;
        // The track tangents are square: both take secondaryWidth.
        mainTrack.tangentY = backupTrack.tangentY = mainTrack.tangentX;
        mainLimit.tangentX = backupLimit.tangentX = config.offsetTop;
        mainLimit.tangentY = backupLimit.tangentY = config.anchor;

        // With the view tilted the visible depth shrinks to projectedY, so the floor is scaled up
        // by viewHeight / projectedY. For example 320 / 200 turns 160 into 256.
        if (headingUp) {
            maxSpeed = maxSpeed * 110 / 100;
            if (projectedY < viewHeight) {
                minDistance = minDistance * viewHeight / projectedY;
            }
        } else if (viewWidth < viewHeight) {
            minDistance = minDistance * viewHeight / viewWidth;
        }
        // Cap the scaled floor at twice its 160 default.
        if (minDistance > 320) {
            minDistance = 320;
        }
        return percent;
    }

    /**
     * Builds one frame from a scan. A null scan reuses the current mode and forces a frame. The
     * do/while stage loop runs until the default stage ends it, and any Throwable is stored in
     * failure with state and state2 set to -1. restoreHeadingUp is called after the try block, so
     * it runs whether the frame succeeded or failed.
     */
    void processInput(ScanState scan, RenderListener listener, boolean navigate, boolean redraw) {
        failure = null;
        stepCount = 0;
        if (scan == null) {
            navigate = navigating;
            active = false;
        }
        // Changing mode drops the skip test. Leaving navigation starts speed at four thirds of
        // minDistance, e.g. 160 * 4 / 3 = 213.
        if (navigating != navigate) {
            active = false;
            if (!navigate) {
                speed = (minDistance << 2) / 3;
            }
        }
        navigating = navigate;
        // Navigation frames are always drawn fully and use north-up, since heading-up is suspended
        // here and restored at the end.
        if (navigating) {
            redraw = false;
            super.suspendHeadingUp(false);
        }

        try {
            roadIndex.clear();
            int delta = 1;
            // Skip test, used only when a previous frame exists and state is 2. While navigating,
            // a move whose sum of squared differences is below 50 (e.g. 5 and 4 gives 41) is
            // skipped. Otherwise no matched road skips the frame, and on the same road it is
            // redrawn only for more than 5 units of forward progress or more than 3 degrees of
            // heading change.
            if (scan != null && active && state == 2) {
                if (navigating) {
                    int manhattan = (scan.mcc - touchX) * (scan.mcc - touchX) + (scan.mnc - touchY) * (scan.mnc - touchY);
                    if (manhattan < 50) {
                        delta = 0;
                    }
                } else if (scan.count == 0) {
                    delta = 0;
                } else if (scan.count == targetNode) {
                    int distDelta = scan.cellId - targetX;
                    int headingDelta = targetHeading - scan.homeMcc;
                    if (headingDelta < 0) {
                        headingDelta = -headingDelta;
                    }
                    // Take the shorter way around the circle: 350 versus 10 degrees differs by
                    // 340, seen as 20.
                    if (headingDelta > 180) {
                        headingDelta = 360 - headingDelta;
                    }
                    delta = distDelta > 5 || headingDelta > 3 ? 1 : 0;
                }
            }

            // nothing moved enough since the last frame: keep the current picture
            if (delta != 0) {
                this.listener = listener;
                if (!redraw) {
                    redrawCount++;
                }
                failure = null;
                // Scan values are copied into fields here because later stages and the next skip
                // test read them from the fields.
                state2 = 0;
                if (scan != null) {
                    targetNode = scan.count;
                    targetX = scan.cellId;
                    active = true;
                    currentPos = scan.signal;
                    targetHeading = scan.homeMcc;
                    touchX = scan.mcc;
                    touchY = scan.mnc;
                }
                // The painter is reset before every frame, and one timestamp is taken so each
                // stage uses the same time.
                painter.reset();
                lastTimeMillis = System.currentTimeMillis();

                boolean done;
                do {
                    done = false;
                    long timeMillis = lastTimeMillis;
                    switch (state2) {
                        case 0: {
                            if (!redraw) {
                                clearState();
                            }
                            // Heading smoothing. Example: heading2 350, target 20: the difference
                            // 330 folds to 30 and the turn flips to rightward, the step is 10 +
                            // (20 >> 1) = 20 (capped at turnRate), and 350 + 20 wraps to 10.
                            resetCounters();
                            if (navigating) {
                                heading2 = 0;
                                headingValid = false;
                            } else {
                                int newHeading = targetHeading;
                                if (headingValid) {
                                    int turnRate = TileView.defaultSize;
                                    int headingDelta = heading2 - newHeading;
                                    boolean turnLeft = true;
                                    // turnLeft means heading2 is larger than the target, so the
                                    // heading must decrease.
                                    if (headingDelta < 0) {
                                        headingDelta = -headingDelta;
                                        turnLeft = false;
                                    }
                                    if (headingDelta > 180) {
                                        headingDelta = 360 - headingDelta;
                                        turnLeft = !turnLeft;
                                    }
                                    // On kind 4 nodes the rate is based on mod, which is two
                                    // thirds of the default. One direction gets mod * 1.5, about
                                    // the default; the other gets mod * 2, a third faster. A
                                    // default of 30 gives mod 20, so 30 or 40. isClosed swaps
                                    // which direction is faster.
                                    if (mapData.getKind(targetNode) == 4) {
                                        int mod = turnRate * 2 / 3;
                                        if (mapData.isClosed()) {
                                            if (turnLeft) {
                                                turnRate = mod + (mod >> 1);
                                            } else {
                                                turnRate = mod * 2;
                                            }
                                        } else if (!turnLeft) {
                                            turnRate = mod + (mod >> 1);
                                        } else {
                                            turnRate = mod * 2;
                                        }
                                    }

                                    // Differences up to 10 degrees, or 170 and above, are not
                                    // smoothed; the heading jumps to the target.
                                    if (headingDelta > 10 && headingDelta < 170) {
                                        int headingStep = 10 + (headingDelta - 10 >> 1);
                                        if (headingStep > turnRate) {
                                            headingStep = turnRate;
                                        }
                                        newHeading = heading2;
                                        if (turnLeft) {
                                            newHeading -= headingStep;
                                            if (newHeading < 0) {
                                                newHeading += 360;
                                            }
                                        } else {
                                            newHeading += headingStep;
                                            if (newHeading >= 360) {
                                                newHeading -= 360;
                                            }
                                        }
                                    }
                                    heading2 = newHeading;
                                    fixedHeading = false;
                                } else {
                                    heading2 = newHeading;
                                    fixedHeading = true;
                                }
                                headingValid = true;
                                if (listener != null) {
                                    listener.onIndexChanged(heading2);
                                }
                            }

                            // Rotation must be set before the bounds below, since it fixes the
                            // view centre.
                            setRotation(heading2, touchX, touchY);
                            MapTheme config = (MapTheme) displayConfig;

                            // Without a matched road the speed is fixed: maxSpeed while
                            // navigating, otherwise the midpoint, e.g. (160 + 500) >> 1 = 330.
                            if (navigating || targetNode == 0) {
                                if (navigating) {
                                    speed = maxSpeed;
                                } else {
                                    speed = minDistance + maxSpeed >> 1;
                                }
                            } else {
                                // Decide whether to switch to the backup maneuver. That happens
                                // when it exists and either no main maneuver exists, or the
                                // position is less than 120 past the backup start (or before it)
                                // and the backup differs from the main maneuver.
                                boolean nearBackup = false;
                                int threshold = maxSpeed * 72 / 100;
                                int backupGap;
                                if (backupTrack.index != 0 && (mainTrack.index == 0
                                        || ((backupGap = currentPos - backupTrack.distance) < 120
                                                || backupGap < threshold && mainTrack.index == 0)
                                        && (mainTrack.index != backupTrack.index || mainTrack.distance != backupTrack.distance))) {
                                    nearBackup = true;
                                }

                                // dist2 is 2 when the position lies between the limit and the
                                // track point and within 50 before the track point. It is 1 when
                                // the position is past the track point by less than 72% of speed.
                                int dist2 = 0;
                                int slack = speed * 72 / 100;
                                if (mainTrack.index != 0) {
                                    if (currentPos <= mainTrack.distance) {
                                        if (currentPos >= mainLimit.distance && currentPos > mainTrack.distance - 50) {
                                            dist2 = 2;
                                        }
                                    } else if (currentPos - mainTrack.distance < slack) {
                                        dist2 = 1;
                                    }
                                }

                                int delta2;
                                // Near the maneuver the speed follows progress. currentPos going
                                // from 100 to 120 gives delta2 (100 - 120) * 87 / 100 = -17, and
                                // speed rises by 17; with no previous measure it drops by 25.
                                if (dist2 > 0) {
                                    if (lastMeasure >= 0) {
                                        delta2 = (lastMeasure - currentPos) * 87 / 100;
                                        speed -= delta2;
                                    } else {
                                        speed -= 25;
                                    }
                                } else if (mainTrack.index == 0) {
                                    speed += config.offsetLeft;
                                } else if (currentPos <= mainLimit.distance) {
                                    speed += config.offsetLeft;
                                    // More than 10 before the limit point, or already past the
                                    // backup start while the backup differs, the main maneuver is
                                    // replaced.
                                    if (currentPos < mainLimit.distance - 10) {
                                        nearBackup = true;
                                    } else if (backupTrack.index != mainTrack.index && mainTrack.index != 0
                                            && currentPos - speed + config.offsetLeft < backupTrack.distance) {
                                        nearBackup = true;
                                    }
                                }

                                // Promote the backup pair together with its speed floor, or drop
                                // the main pair and its floor when no backup exists.
                                if (nearBackup) {
                                    if (backupTrack.index != 0) {
                                        mainTrack.copyFrom(backupTrack);
                                        mainLimit.copyFrom(backupLimit);
                                        minSpeed = turnRadius;
                                    } else {
                                        mainTrack.reset();
                                        mainLimit.reset();
                                        minSpeed = 0;
                                    }
                                }

                                // Clamp the speed. minDistance is applied last, so it wins over a
                                // smaller minSpeed. It can also lift the speed above maxSpeed only
                                // if minDistance is larger.
                                if (speed > maxSpeed) {
                                    speed = maxSpeed;
                                } else {
                                    if (minSpeed > 0 && speed < minSpeed) {
                                        speed = minSpeed;
                                    }
                                    if (speed < minDistance) {
                                        speed = minDistance;
                                    }
                                }
                                lastMeasure = currentPos;
                            }

                            // Share of the depth shown ahead of the car: 50% while navigating, 77%
                            // scaled by pitchOffset in heading-up mode, else 77%. Example: speed
                            // 330 at 77% gives 254 ahead and 76 behind. On a 240 by 320 view the
                            // half width is 330 * 240 / 640 = 123.
                            int backShare = navigating ? 50 : headingUp ? 77 * pitchOffset / 100 : 77;
                            int ahead = speed * backShare / 100;
                            int behind = speed - ahead;
                            maxY = originY + ahead;
                            minY = originY - behind;
                            int halfWidth = speed * viewWidth / (viewHeight << 1);
                            minX = originX - halfWidth;
                            maxX = originX + halfWidth;
                            updateBounds();
                            state2 = 2;
                            break;
                        }
                        // Stage 1 does no work of its own and only moves to loading.
                        case 1:
                            state2 = 2;
                            break;
                        // Load the roads inside the bounds into roadIndex. With none found the
                        // loop jumps to the end stage and state drops to 0.
                        case 2:
                            roadIndex.setRange(2, 1);
                            counterA = mapData.findTable(roadIndex);
                            beginFrame(timeMillis);
                            if (counterA > 0) {
                                state2 = 3;
                                break;
                            }
                            state2 = 9;
                            state = 0;
                            break;
                        // Stage 3 marks the route in roadIndex when not navigating, then draws
                        // unless redraw is set. Without drawing it goes to the end stage instead
                        // of stage 4.
                        case 3: {
                            MapTheme config = (MapTheme) displayConfig;
                            stepCount = 0;
                            if (!navigating) {
                                onRoute = true;
                                // Roads whose cost is below currentPos - 100 (at least 5) end the
                                // walk, which limits how far back along the previous route it
                                // looks.
                                int labelPx = currentPos - 100;
                                if (labelPx < 5) {
                                    labelPx = 5;
                                }

                                int beforeTarget = 0;
                                int skipMid = 0;
                                int itemZ = nextIndex;
                                nextIndex = 0;
                                // follow the previous route until the target road or a dead end
                                while (itemZ != 0) {
                                    if (roadIndex.findKey(itemZ) >= 0) {
                                        if (nextIndex == 0) {
                                            nextIndex = itemZ;
                                        }
                                    } else {
                                        nextIndex = 0;
                                    }

                                    if (itemZ == targetNode) {
                                        onRoute = false;
                                        break;
                                    }

                                    if (mapData.saveState(itemZ, candidates) != 1 || candidates.speed < labelPx) {
                                        itemZ = 0;
                                    } else {
                                        if (candidates.mode == targetNode) {
                                            beforeTarget = itemZ;
                                        }
                                        itemZ = candidates.mode;
                                    }
                                }

                                // Target not found on the old route: the main maneuver no longer
                                // applies and is cleared.
                                if (onRoute) {
                                    mainTrack.reset();
                                    mainLimit.reset();
                                }

                                // Drawing of the route starts at targetNode unless an earlier
                                // loaded part of the old route leads to it.
                                if (nextIndex == 0 || onRoute) {
                                    nextIndex = targetNode;
                                }

                                pending = false;
                                if (mainLimit.index != 0 && mainLimit.posX > minX && mainLimit.posX < maxX
                                        && mainLimit.posY > minY && mainLimit.posY < maxY) {
                                    pending = true;
                                    skipMid = mainLimit.index;
                                }

                                // skipOrigin decides which route roads get bit 1048576. With no
                                // beforeTarget the bit is set from nextIndex until skipMid.
                                // Otherwise it is set from beforeTarget or targetNode onwards, and
                                // skipMid is ignored when it is one of those two roads.
                                boolean skipOrigin;
                                if (beforeTarget == 0) {
                                    skipOrigin = true;
                                } else {
                                    skipOrigin = false;
                                    if (beforeTarget == skipMid || targetNode == skipMid) {
                                        skipMid = 0;
                                    }
                                }

                                // Walk the route from nextIndex along successor links. Each loaded
                                // road gets bit 33554432, and narrow roads (width up to
                                // secondaryWidth) also get 16777216, so the layer pass skips them
                                // and only the route line draws them.
                                int node = nextIndex;
                                int entry;
                                do {
                                    entry = roadIndex.findKey(node);
                                    if (entry >= 0) {
                                        // The low four bits hold the layer, 1 to 6 as drawn below,
                                        // so roadEntry - 1 indexes the theme arrays.
                                        int roadEntry = roadIndex.flags[entry] & 15;
                                        int width = config.widths[roadEntry - 1];
                                        if (mapData.saveState(node, candidates) != 1) {
                                            entry = -1;
                                        } else {
                                            labelPx = 33554432;
                                            if (width <= config.secondaryWidth) {
                                                labelPx = 50331648;
                                            }

                                            if (skipOrigin) {
                                                if (node == skipMid) {
                                                    skipOrigin = false;
                                                }
                                            } else if (node == beforeTarget || node == targetNode) {
                                                skipOrigin = true;
                                            }

                                            if (skipOrigin) {
                                                labelPx |= 1048576;
                                            }

                                            roadIndex.addFlags(entry, labelPx);
                                            node = candidates.mode;
                                        }
                                    }
                                } while (entry >= 0);
                            }

                            ++stepCount;
                            boolean drawn;
                            if (redraw) {
                                drawn = false;
                            } else {
                                // Style, marker colours and the panner scale must be set before
                                // any road is stroked.
                                animator.setStyle(config);
                                setMarkerColor(((MapObject) config).lightColor, ((MapObject) config).darkColor);
                                panner.fit(scale, ((MapObject) config).baseHeight);
                                stepCount = 100;

                                // draw road layers from 6 down to 1; flag 16777216 marks an entry as drawn
                                int layer = 6;
                                while (layer > 0) {
                                    int style = layer - 1;
                                    painter.startPath(config.widths[style], config.fillColors[style], config.borderColors[style]);
                                    int size = roadIndex.size;
                                    // First pass per layer: each undrawn road either follows a
                                    // chain of bit-64 neighbours in the same layer, or is walked
                                    // by walkPath. Bits 16 and 32 pick forward, reversed, or a
                                    // branch node from findBranchNode as the start.
                                    for (int entry = 0; entry < size && state == 1; entry++) {
                                        int flags = roadIndex.flags[entry];
                                        if ((flags & 15) == layer && (flags & 16777216) == 0) {
                                            painter.restart(true);
                                            int key = roadIndex.keys[entry];
                                            chain:
                                            if ((flags & 64) != 0) {
                                                int road = key;
                                                roadIndex.addFlags(entry, 16777216);
                                                if (mapData.saveState(road, candidates) == 1) {
                                                    // A road with no successor is followed in reverse,
                                                    // by its negated id.
                                                    if (candidates.mode == 0) {
                                                        road = -road;
                                                        if (mapData.saveState(road, candidates) != 1) {
                                                            break chain;
                                                        }
                                                    }
                                                    do {
                                                        if (mapData.attachRoute(road, segment) == 1) {
                                                            ++counterB;
                                                            counterC += segment.pos;
                                                            segment.direction = road;
                                                            segment.rotatePoints(originX, originY, cosHeading, sinHeading, viewX, viewY);
                                                            segment.walkSegments(panner, painter);
                                                        }

                                                        road = 0;
                                                        // Only the first bit-64 neighbour in the same layer
                                                        // continues the chain. It is marked drawn even when
                                                        // its state fails to load, which ends the chain.
                                                        for (int n = 0; n < candidates.size; n++) {
                                                            int neighbor = candidates.ids[n];
                                                            int linked = roadIndex.findFlagged(neighbor, layer);
                                                            if (linked < 0 || (roadIndex.flags[linked] & 64) == 0) {
                                                                continue;
                                                            }
                                                            roadIndex.addFlags(linked, 16777216);
                                                            if (mapData.saveState(neighbor, candidates) == 1) {
                                                                road = neighbor;
                                                            }
                                                            break;
                                                        }
                                                    } while (road != 0 && state == 1);
                                                }
                                            } else if ((flags & 16) == 0) {
                                                walkPath(entry, key, layer);
                                            } else if ((flags & 32) == 0) {
                                                walkPath(entry, -key, layer);
                                            } else if ((key = findBranchNode(key, layer)) != 0) {
                                                walkPath(entry, key, layer);
                                            }
                                            // A branch search returning 0 has drawn nothing, so no
                                            // stroke is finished.
                                            if (key != 0) {
                                                painter.finishStroke();
                                            }
                                        }
                                    }

                                    // Second pass: any road of this layer still undrawn starts a
                                    // new walk, scanning forward from the last hit. The layer is
                                    // done when none remains or state leaves 1.
                                    int from = 0;
                                    while (true) {
                                        int found = -1;
                                        for (int n = from; n < roadIndex.size; n++) {
                                            int flags = roadIndex.flags[n];
                                            if ((flags & 15) == layer && (flags & 16777216) == 0) {
                                                found = n;
                                                break;
                                            }
                                        }
                                        from = found;
                                        if (found >= 0) {
                                            int key = roadIndex.keys[from];
                                            painter.restart(true);
                                            walkPath(from, key, layer);
                                            painter.finishStroke();
                                            from++;
                                        }
                                        if (from < 0 || state != 1) {
                                            layer--;
                                            break;
                                        }
                                    }
                                }

                                ++stepCount;
                                if (pending && mainLimit.index != 0) {
                                    animator.addLabel(mainLimit, 1);
                                }

                                // Route line: follows successors from nextIndex with the route
                                // colours. It stops at an unloaded road, at a failed segment or
                                // state, or on the fourth segment whose walk returns 15.
                                if (!navigating) {
                                    if (state == 1) {
                                        painter.startPath(config.secondaryWidth, config.routeFill, config.routeBorder);
                                        painter.flush(false);
                                        painter.restart(true);
                                        int remaining = 3;
                                        int road = nextIndex;
                                        // alertBudget is -2 before targetNode and flips to 2 on
                                        // reaching it. Before the target every segment may queue
                                        // labels; after it, labels stop once two segments have
                                        // added some.
                                        int alertBudget = -2;
                                        int entry;
                                        do {
                                            if (road == targetNode) {
                                                alertBudget = -alertBudget;
                                            }

                                            entry = roadIndex.findKey(road);
                                            if (entry >= 0) {
                                                if (mapData.attachRoute(road, segment) != 1) {
                                                    break;
                                                }

                                                ++counterB;
                                                counterC += segment.pos;
                                                segment.direction = road;
                                                segment.rotatePoints(originX, originY, cosHeading, sinHeading, viewX, viewY);
                                                if (segment.walkSegments(panner, painter) == 15 && --remaining < 0
                                                        || mapData.saveState(road, tempBuffer) != 1) {
                                                    break;
                                                }

                                                // A road with no successor is the end of the route
                                                // and is stored as currentNode.
                                                if (tempBuffer.mode == 0) {
                                                    currentNode = road;
                                                }

                                                if (animating && alertBudget != 0) {
                                                    boolean isDetour = segment.kind == 4;
                                                    int queueBefore = animator.getLabelCount();

                                                    for (int n = 0; n < tempBuffer.size; n++) {
                                                        int neighbor = tempBuffer.ids[n];
                                                        int linked = roadIndex.findKey(neighbor);
                                                        if (linked >= 0) {
                                                            int roadFlags = roadIndex.flags[linked];
                                                            // For a bit-64 neighbour, unless the current segment
                                                            // is of kind 4, follow its chain for up to 8 checked
                                                            // children. Other children are labelled with type 3.
                                                            // The search stops at an unloaded child or at one
                                                            // carrying the route bit 33554432.
                                                            if ((roadFlags & 64) != 0) {
                                                                if (!isDetour) {
                                                                    int followNode = neighbor;
                                                                    int budget = 8;

                                                                    while (budget > 0 && followNode != 0) {
                                                                        if (mapData.saveState(followNode, candidates) != 1) {
                                                                            budget = -1;
                                                                        }

                                                                        followNode = 0;

                                                                        for (int child = 0; budget > 0 && child < candidates.size; child++) {
                                                                            int followChild = candidates.ids[child];
                                                                            int childEntry = roadIndex.findKey(followChild);
                                                                            if (childEntry < 0) {
                                                                                budget = -1;
                                                                            } else if (followChild != neighbor && followChild != -neighbor
                                                                                    && followChild != candidates.index && followChild != -candidates.index) {
                                                                                int childFlags = roadIndex.flags[childEntry];
                                                                                if ((childFlags & 33554432) != 0) {
                                                                                    budget = -1;
                                                                                } else if ((childFlags & 64) != 0) {
                                                                                    followNode = followChild;
                                                                                } else {
                                                                                    animator.addLabelAt(followChild, 0, 3);
                                                                                }

                                                                                --budget;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // A neighbour without bit 64 gets a type 2 label
                                                                // only when the current route road has bit 1048576
                                                                // and the neighbour lacks bit 128. It must also be
                                                                // neither the next route road nor the current road
                                                                // reversed.
                                                                boolean onRouteRoad = entry >= 0 && entry < roadIndex.size
                                                                        && (roadIndex.flags[entry] & 1048576) != 0;
                                                                if (onRouteRoad && (roadFlags & 128) == 0
                                                                        && neighbor != tempBuffer.mode && neighbor != -road) {
                                                                    animator.addLabelAt(neighbor, road, 2);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (alertBudget > 0 && animator.getLabelCount() > queueBefore) {
                                                        --alertBudget;
                                                    }
                                                }

                                                road = tempBuffer.mode;
                                            }
                                        } while (entry >= 0 && state == 1);

                                        painter.finishStroke();
                                        ++stepCount;
                                    }

                                    // Maneuver arrow: uses the main pair, or the backup pair when
                                    // main is empty and the backup road is loaded. Drawing starts
                                    // at the track cursor's point, continues along successors and
                                    // ends at the limit cursor's point.
                                    if (state == 1) {
                                        PolylineCursor polyline = mainTrack;
                                        PolylineCursor eventCursor = mainLimit;
                                        if (polyline.index == 0 && roadIndex.findKey(backupTrack.index) >= 0) {
                                            polyline = backupTrack;
                                            eventCursor = backupLimit;
                                        }

                                        if (polyline.index != 0 && eventCursor.index != 0
                                                && (roadIndex.findKey(polyline.index) >= 0 || roadIndex.findKey(eventCursor.index) >= 0)) {
                                            PolylineCursor endCursor = null;
                                            int road = polyline.index;
                                            painter.startPath(config.secondaryWidth - config.thickness, config.manFill, config.manBorder);
                                            painter.flush(false);
                                            painter.restart(true);

                                            while (mapData.attachRoute(road, segment) == 1) {
                                                segment.direction = road;
                                                segment.rotatePoints(originX, originY, cosHeading, sinHeading, viewX, viewY);
                                                if (road == eventCursor.index) {
                                                    endCursor = eventCursor;
                                                }

                                                // The first segment starts at polyline.segments,
                                                // where the track cursor sits, and joins from its
                                                // leftover point. polyline is cleared after the
                                                // first point, so later segments start at 0.
                                                if (segment.pos > 1) {
                                                    int childIndex = segment.pos;
                                                    int idx;
                                                    int lastIdx;
                                                    int steps;
                                                    if (segment.direction < 0) {
                                                        steps = -1;
                                                        idx = childIndex - 1;
                                                        lastIdx = 0;
                                                    } else {
                                                        steps = 1;
                                                        idx = 0;
                                                        lastIdx = childIndex - 1;
                                                    }

                                                    int offset = 0;
                                                    if (polyline != null) {
                                                        childIndex -= polyline.segments;
                                                        idx += steps * polyline.segments;
                                                        offset = polyline.segments;
                                                    }

                                                    panner.addPoint(segment.ids[idx], segment.offsets[idx], false);

                                                    while (--childIndex > 0) {
                                                        idx += steps;
                                                        panner.addPoint(segment.ids[idx], segment.offsets[idx], true);
                                                        if (polyline != null) {
                                                            panner.addJoin(polyline.leftover, 0, true);
                                                        }

                                                        // On the limit road the arrow stops at
                                                        // endCursor.segments and joins to its leftover
                                                        // point.
                                                        if (endCursor != null && offset == endCursor.segments) {
                                                            panner.addJoin(endCursor.leftover, 0, false);
                                                            childIndex = 0;
                                                            lastIdx = idx;
                                                        }

                                                        polyline = null;
                                                        ++offset;
                                                        // A gap from the previous point begins a new stroke,
                                                        // so separate pieces are not joined.
                                                        if (!panner.isEmpty()) {
                                                            if (painter.isNewPoint(panner.curX, panner.curY)) {
                                                                painter.finishStroke();
                                                                painter.lineTo(panner.curX, panner.curY, false);
                                                            }

                                                            painter.lineTo(panner.nextX, panner.nextY, idx == lastIdx);
                                                        }
                                                    }

                                                    panner.finish();
                                                }

                                                polyline = null;
                                                if (endCursor == null) {
                                                    if (mapData.saveState(road, tempBuffer) == 1) {
                                                        road = tempBuffer.mode;
                                                    } else {
                                                        road = 0;
                                                    }
                                                } else {
                                                    road = 0;
                                                }

                                                if (road == 0) {
                                                    break;
                                                }
                                            }

                                            // When the walk stops before the limit road, the limit's own tangents are used.
                                            if (endCursor == null) {
                                                endCursor = eventCursor;
                                            }
                                            int tangentX = endCursor.tangentX;
                                            int tangentY = endCursor.tangentY;
                                            // In heading-up mode the view height is split into 32
                                            // bands. An arrow ending above band 23 gets a 25%
                                            // wider head, and one below band 29 a 25% narrower
                                            // head. With viewHeight 320 these limits are y 230 and
                                            // 290.
                                            if (headingUp) {
                                                int band = viewHeight >> 5;
                                                if (painter.lastY < band * 23) {
                                                    tangentX += tangentX >> 2;
                                                } else if (painter.lastY > band * 29) {
                                                    tangentX -= tangentX >> 2;
                                                }
                                            }

                                            painter.endPath(tangentX, tangentY);
                                        }
                                        ++stepCount;
                                    }
                                }

                                // Marker on the matched road: the cost is the smaller of
                                // currentPos and the road's own cost. applyMarker chooses the
                                // road, and the marker sits kindCode before that road's cost. It
                                // is then placed by projecting and offsetting along the road
                                // direction, and reset whenever it falls outside the view.
                                marker:
                                if (speedCameraIcon != null) {
                                    poiMarker.reset();
                                    poiMarker.tangentX = speedCameraIcon.getWidth();
                                    poiMarker.tangentY = speedCameraIcon.getHeight();
                                    int node = targetNode;
                                    int cost = currentPos;
                                    if (node != 0 && mapData.saveState(node, candidates) == 1) {
                                        if (cost > candidates.speed) {
                                            cost = candidates.speed;
                                        }

                                        if (mapData.applyMarker(sceneGraph, cost)) {
                                            int road = sceneGraph.length;
                                            if (roadIndex.findKey(road) >= 0 && mapData.saveState(road, candidates) == 1
                                                    && mapData.attachRoute(road, segment) == 1) {
                                                segment.direction = road;
                                                int kindCode = sceneGraph.kindCode;
                                                int roadCost = candidates.speed;
                                                poiMarker.locate(roadCost - kindCode, roadCost, road, segment);
                                                projectPoint(poiMarker.posX, poiMarker.posY, true);
                                                int baseX = screenX;
                                                int baseY = screenY;
                                                if (baseY > 0 && baseY < viewHeight) {
                                                    // Mode 3 is used when mapData.isClosed() is true and
                                                    // mode 2 otherwise; mode 2 also sets bit 128 on the
                                                    // marker.
                                                    int mode = mapData.isClosed() ? 3 : 2;
                                                    int length = (config.secondaryWidth >> 1) + 5;
                                                    computeScreenDirection(poiMarker.dirX, poiMarker.dirY, length, mode);
                                                    int itemX = baseX + screenX;
                                                    int itemY = baseY + screenY;
                                                    if (itemY > 0 && itemY < viewHeight) {
                                                        if (mode == 2) {
                                                            poiMarker.flags |= 128;
                                                        }

                                                        // The code then takes screenX and screenY as the
                                                        // point's position. Points within one eighth of the
                                                        // area below the horizon are dropped, e.g. horizon
                                                        // 40 and height 320 hide y up to 75.
                                                        if (headingUp) {
                                                            isOutsideView(itemX, itemY);
                                                            itemX = screenX;
                                                            itemY = screenY;
                                                            int horizonMask = viewHeight - horizonLine >> 3;
                                                            if (itemY <= horizonLine + horizonMask) {
                                                                poiMarker.reset();
                                                                break marker;
                                                            }
                                                        }

                                                        if (itemX > 0 && itemX < viewWidth) {
                                                            poiMarker.setHint(itemX, itemY);
                                                        } else {
                                                            poiMarker.reset();
                                                        }
                                                    } else {
                                                        poiMarker.reset();
                                                    }
                                                } else {
                                                    poiMarker.reset();
                                                }
                                            }
                                        }
                                    }
                                }
                                ++stepCount;

                                updateNavigationMarker(config.secondaryWidth >> 1);

                                // The sky is drawn unless sky3D equals 16711935, which turns it
                                // off.
                                if (headingUp) {
                                    int sky = config.sky3D;
                                    if (sky != 16711935) {
                                        // fill the rows above the horizon with the sky colour, then fade it out over 12 rows
                                        int[] buf = backBuffer.getPixels();
                                        // Rows 0 to max(horizonLine - 10, 1) + 1 are filled by
                                        // copying the first row down. With horizonLine 50 that is
                                        // rows 0 to 41; the 12 rows after them are faded.
                                        int rows = horizonLine - 10;
                                        if (rows <= 0) {
                                            rows = 1;
                                        }
                                        rows++;

                                        for (int x = 0; x < viewWidth; x++) {
                                            buf[x] = sky;
                                        }

                                        int y = viewWidth;
                                        for (int row = 1; row <= rows; row++) {
                                            System.arraycopy(buf, y - viewWidth, buf, y, viewWidth);
                                            y += viewWidth;
                                        }

                                        int skyRed = sky >> 16 & 255;
                                        int skyGreen = sky >> 8 & 255;
                                        int skyBlue = sky & 255;
                                        int band = 12;
                                        int alpha = 255;

                                        // Each faded row lowers the sky weight by 21, from 234
                                        // down to 3, blending it with the pixels below. >> 8
                                        // divides by 256, so full weight is slightly under the
                                        // pure colour.
                                        while (band-- > 0) {
                                            alpha -= 21;
                                            for (int x = viewWidth; x > 0; x--) {
                                                int invAlpha = 255 - alpha;
                                                int pixel = buf[y];
                                                int redIn = pixel >> 16 & 255;
                                                buf[y++] = (alpha * skyRed + invAlpha * redIn >> 8) << 16
                                                        | (alpha * skyGreen + invAlpha * (pixel >> 8 & 255) >> 8) << 8
                                                        | alpha * skyBlue + invAlpha * (pixel & 255) >> 8;
                                            }
                                        }
                                    }
                                }

                                endFrame(timeMillis);
                                drawn = true;
                            }

                            if (drawn) {
                                state2 = 4;
                                break;
                            }

                            state2 = 9;
                            break;
                        }
                        case 4: {
                            // Stage 4 runs only after a frame without failure and with loaded
                            // roads. It adds icons on full redraws, then the car or location
                            // marker, then the labels.
                            if (failure == null && roadIndex.size > 0) {
                                if (fullRedraw) {
                                    roadIndex.setRange(11, 0);
                                    if (mapData.matchTable(roadIndex) > 0) {
                                        for (int n = 0; n < roadIndex.size && state == 1; n++) {
                                            if (mapData.saveCursor(roadIndex.keys[n], previewMarker) == 1) {
                                                projectPoint(previewMarker.value, previewMarker.offset, true);
                                                int itemX = screenX;
                                                int itemY = screenY;
                                                // In heading-up mode icons up to a quarter height
                                                // above the top are still kept, since the projection
                                                // below can move them into view.
                                                if (itemY > (headingUp ? -(viewHeight >> 2) : 0) && itemY < viewHeight) {
                                                    if (headingUp) {
                                                        if (isOutsideView(itemX, itemY)) {
                                                            continue;
                                                        }
                                                        itemX = screenX;
                                                        itemY = screenY;
                                                    }

                                                    previewMarker.originX = itemX;
                                                    previewMarker.originY = itemY;
                                                    boolean loaded;
                                                    Sprite sprite = previewMarker;
                                                    BaseImage image = canvas.getImage(sprite.limit);
                                                    if (image == null) {
                                                        loaded = false;
                                                    } else {
                                                        sprite.width = image.width();
                                                        sprite.height = image.height();
                                                        Integer key = new Integer(sprite.limit);
                                                        // Pixels are fetched from the image once per image
                                                        // id and then reused from the cache.
                                                        sprite.pixels = (int[]) iconCache.get(key);
                                                        if (sprite.pixels == null) {
                                                            sprite.pixels = image.pixels();
                                                            iconCache.put(key, sprite.pixels);
                                                        }
                                                        loaded = true;
                                                    }
                                                    if (loaded) {
                                                        backBuffer.drawSprite(previewMarker);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                int boundsX0 = 0;
                                int boundsX1 = 0;
                                int boundsY0 = 0;
                                int boundsY1 = 0;
                                if (navigating) {
                                    drawLocationMarker(touchX, touchY, ((MapObject) displayConfig).baseHeight);
                                } else {
                                    // The car shows the raw scan heading unless heading2 was taken
                                    // from it unchanged, relative to the map heading. Its icon box
                                    // goes to layoutLabels, or a zero box when it is not shown.
                                    int displayHeading = fixedHeading ? heading2 : targetHeading;
                                    if (listener != null) {
                                        if (isInView(touchX, touchY)) {
                                            int relativeHeading = displayHeading - heading;
                                            listener.onRangeSet(screenX, screenY, relativeHeading);
                                            boundsX0 = screenX - carIcon.width / 2;
                                            boundsX1 = screenX + carIcon.width / 2;
                                            boundsY0 = screenY - carIcon.height / 2;
                                            boundsY1 = screenY + carIcon.height / 2;
                                        } else {
                                            listener.onRangeSet(-1, -1, -1);
                                        }
                                    }
                                }

                                if (animating) {
                                    animator.layoutLabels(boundsX0, boundsY0, boundsX1, boundsY1);
                                    animator.drawLabels();
                                }
                            }

                            active = true;
                            state2 = 9;
                            break;
                        }
                        // The end stage (9 or any other value) reports the failure, if any, and
                        // stops the loop.
                        default:
                            setFailure(failure, redraw);
                            ++stepCount;
                            done = true;
                            break;
                    }
                } while (!done);

                painter.trim();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            state2 = -1;
            failure = e;
            state = -1;
        }

        super.restoreHeadingUp();
    }

    // draws a road and keeps following the continuation picked by findClosestSegment
    private void walkPath(int index, int road, int layer) {
        int loaded = mapData.attachRoute(road, segment);
        int size = roadIndex.size;
        while (index >= 0 && index < size && loaded == 1 && state == 1) {
            roadIndex.addFlags(index, 16777216);
            ++counterB;
            counterC += segment.pos;
            int dx = 0;
            int dy = 0;
            if (segment.pos > 1) {
                // The exit direction uses the last two points going forward and the first two, in
                // reverse, going backward.
                if (road > 0) {
                    int last = segment.pos - 1;
                    dx = segment.ids[last] - segment.ids[last - 1];
                    dy = segment.offsets[last] - segment.offsets[last - 1];
                } else {
                    dx = segment.ids[0] - segment.ids[1];
                    dy = segment.offsets[0] - segment.offsets[1];
                }
            }
            segment.direction = road;
            segment.rotatePoints(originX, originY, cosHeading, sinHeading, viewX, viewY);
            segment.walkSegments(panner, painter);
            index = -1;
            if (mapData.saveState(road, candidates) == 1 && candidates.size > 0
                    && (road = findClosestSegment(layer, road, dx, dy)) != 0) {
                index = snapIndex;
            }
        }
    }

    /**
     * Builds the backup maneuver from a batch of events and derives turnRadius from how far the
     * batch point lies from the backup limit point. A null batch clears the backup pair only,
     * leaving turnRadius as it was.
     */
    void onLoad(EventBatch eventBatch) {
        if (eventBatch == null) {
            backupTrack.reset();
            backupLimit.reset();
            return;
        }

        int count = eventBatch.count;
        for (int n = 0; n < count; ++n) {
            Event event = eventBatch.events[n];
            int id = event.id;
            if (mapData.attachRoute(id, segment) != 1) {
                continue;
            }

            segment.direction = id;
            // The road cost defaults to -1 when its state cannot be loaded.
            int cost = -1;
            if (mapData.saveState(id, tempBuffer) == 1) {
                cost = tempBuffer.speed;
            }

            if (event.kind == 3) {
                backupTrack.locate(event.arg, cost, id, segment);
            }

            switch (event.type) {
                case 1:
                    // Type 1 places the limit 10 before the event value; type 2 places it at the
                    // value.
                    int shifted = event.value - 10;
                    backupLimit.locate(shifted, cost, id, segment);
                    break;
                case 2:
                    int value = event.value;
                    backupLimit.locate(value, cost, id, segment);
                    break;
                default:
                    break;
            }
        }

        int dx = eventBatch.x - backupLimit.posX;
        int dy = eventBatch.y - backupLimit.posY;
        // The distance is doubled and, when tilted, scaled like minDistance in setTilt. Above 160
        // it raises the floor in proportion, e.g. 240 gives 160 * 240 / 160 = 240, capped at 60%
        // of maxSpeed (300 for 500). At 160 or less turnRadius is left unchanged.
        int distance = Trig.sqrt(dx * dx + dy * dy) << 1;
        if (headingUp && projectedY < viewHeight) {
            distance = distance * viewHeight / projectedY;
        }
        if (distance > 160) {
            turnRadius = minDistance * distance / 160;
            int cap = maxSpeed * 3 / 5;
            if (turnRadius > cap) {
                turnRadius = cap;
            }
        }
    }

    /**
     * The parent state is reset first, then this class's own route state and cursors.
     */
    void resetRoute() {
        super.resetRoute();
        resetRoute2();
    }
}
