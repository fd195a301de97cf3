/*
 * Draws a map view into a back buffer and onto a canvas by rotating world points about an origin,
 * scaling them to fit the view and, in heading-up mode, passing them through a perspective camera.
 * Setup runs initialize after mapData and backBuffer are assigned, then setAnimationFlags (which
 * creates the label placer that clearState needs), setTilt, and setRotation followed by
 * updateBounds before any point is projected. projectPoint, isOutsideView and
 * computeScreenDirection return their results through the shared screenX and screenY fields, so
 * callers read those right after the call. state goes from 0 (cleared) to 1 (frame being built) to
 * 2 (ready) or to -1 or -2, and render draws only at 2.
 */
package app.render;

import app.core.BaseImage;
import app.core.Canvas2;
import app.event.EventBatch;
import app.map.model.MapObject;
import app.map.model.MapTheme;
import app.map.model.RenderListener;
import app.map.util.ImageLoader;
import app.map.util.Trig;
import app.traffic.SearchTable;
import app.traffic.Session;
import app.traffic.TimingState;
import app.core2.HttpConnection2;

abstract class MapRenderer {
    /**
     * Default tilt; setTilt keeps the previous value when asked for an angle below 110.
     */
    private int tiltAngle = 175;
    protected TileView route;
    protected RenderListener listener;
    protected Session mapData;
    protected HttpConnection2 canvas;
    protected FrameBuffer backBuffer;
    protected MapObject displayConfig;
    /**
     * 0 after clearState, 1 while a frame is built (resetCounters, setRotation), 2 when ready to
     * draw, -1 after an error, -2 after cancel.
     */
    protected int state;
    protected Throwable failure;
    protected Panner panner;
    protected EdgeBuilder painter;
    protected LabelPlacer animator;
    /**
     * View rectangle in world units until updateBounds, which rebases it to start at zero and
     * shifts the maxima left by 10 bits.
     */
    protected int minX;
    protected int maxX;
    protected int minY;
    protected int maxY;
    /**
     * Rotation center in world units, set by setRotation; -1 until then.
     */
    protected int originX;
    protected int originY;
    protected int heading;
    /**
     * Shared by every rotation here; products with them are rounded with +512 and shifted right by
     * 10, or by 9 where half-unit precision is kept.
     */
    protected int cosHeading;
    protected int sinHeading;
    /**
     * World position of the view's lower-left corner after updateBounds; subtracted before scaling
     * to pixels.
     */
    protected int viewX;
    protected int viewY;
    protected SearchTable roadIndex;
    /**
     * Polyline buffer filled by mapData.attachRoute; findClosestSegment and updateNavigationMarker
     * both overwrite it.
     */
    protected PointPath segment = new PointPath();
    protected TimingState tempBuffer = new TimingState();
    /**
     * Ids connected to a node end, filled by mapData.saveState in findBranchNode and read again by
     * findClosestSegment.
     */
    protected TimingState candidates = new TimingState();
    protected Sprite previewMarker;
    private PolylineCursor navMarker = new PolylineCursor();
    protected PolylineCursor poiMarker = new PolylineCursor();
    protected Sprite carIcon = null;
    protected int nextIndex;
    /**
     * Two route end nodes and their flags, filled by resetRoute; updateNavigationMarker uses flag
     * slot 0 only when currentNode equals routeNodeIds[0].
     */
    private int[] routeNodeIds;
    private int[] routeNodeFlags;
    protected int currentNode;
    /**
     * Four corners of the visible area, reused by updateBounds on every call.
     */
    private int[] polyX = new int[4];
    private int[] polyY = new int[4];
    private BaseImage destinationIcon = null;
    protected BaseImage speedCameraIcon = null;
    private Sprite locationMarker = null;
    private Sprite carBounds = null;
    /**
     * Three points each (left, tip, right) around the car position, computed by updateLayout.
     */
    private int[] labelOffsetX = new int[3];
    private int[] labelOffsetY = new int[3];
    private int[] arrowOffsetX = new int[3];
    private int[] arrowOffsetY = new int[3];
    private int labelHeight;
    private int markerColor;
    protected int pitchOffset;
    private int horizonOffset;
    private int focalLength;
    private int cameraDistance;
    private int cameraHeight;
    protected int horizonLine;
    protected int projectedY;
    private int projectedX;
    protected long lastTimeMillis;
    protected int counterA;
    protected int counterB;
    protected int counterC;
    /**
     * Pixels per world unit times 1024, chosen by updateBounds.
     */
    protected int scale;
    private int totalElapsed;
    private int frameDelta;
    private int redrawDelta;
    protected boolean headingUp = false;
    protected boolean animating = false;
    protected boolean fullRedraw = false;
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Output of the projection methods; overwritten by each such call.
     */
    protected int screenX;
    protected int screenY;
    /**
     * roadIndex slot of the segment chosen by the last findClosestSegment, or -1 when none was
     * chosen.
     */
    protected int snapIndex;
    private boolean savedHeadingUp = false;

    /**
     * Only sizes and counters are set; painter, panner and the route buffers stay unset until
     * initialize runs, and the origin of -1 marks that no rotation center exists yet.
     */
    protected MapRenderer(int width, int height) {
        this.viewHeight = height;
        this.viewWidth = width;
        this.maxX = 0;
        this.minX = 0;
        this.maxY = 0;
        this.minY = 0;
        this.nextIndex = 0;
        this.counterC = 0;
        this.counterB = 0;
        this.counterA = 0;
        this.state = 0;
        this.originX = -1;
        this.originY = -1;
    }

    /**
     * Requires mapData and backBuffer to be assigned first, since it reads the road index and
     * sizes the panner from backBuffer's maxX and maxY. The label placer is not created here;
     * setAnimationFlags does that and must run before clearState or resetRoute.
     */
    void initialize() {
        this.roadIndex = this.mapData.getSlots();
        PointPath path = new PointPath();
        this.segment = path;
        TimingState timing = new TimingState();
        this.tempBuffer = timing;
        TimingState candidateList = new TimingState();
        this.candidates = candidateList;
        EdgeBuilder edgeBuilder = new EdgeBuilder(this.backBuffer);
        this.painter = edgeBuilder;
        Panner viewPanner = new Panner(this);
        this.panner = viewPanner;
        this.panner.setViewport(this.viewHeight, 0, this.backBuffer.maxX, 0, this.backBuffer.maxY);
        Sprite sprite = new Sprite();
        this.previewMarker = sprite;
        this.routeNodeIds = new int[2];
        this.routeNodeFlags = new int[2];
        this.currentNode = 0;
        this.animating = false;
        this.fullRedraw = false;
    }

    /**
     * The first call always creates the LabelPlacer, whatever the flag; later calls that turn
     * animation off clear the placer's style instead.
     */
    final void setAnimationFlags(boolean animating, boolean fullRedraw) {
        if (this.animator == null) {
            LabelPlacer placer = new LabelPlacer(this, this.mapData, this.painter);
            this.animator = placer;
        } else if (!animating) {
            this.animator.setStyle((MapTheme) null);
        }

        this.animating = animating;
        this.fullRedraw = fullRedraw;
    }

    /**
     * Runs only when a route view is set; the location pin is loaded once, while the car icon is
     * reloaded on every call so it follows the day or night setting.
     */
    final void updateLayout() {
        if (this.route != null) {
            BaseImage src;
            if (this.route != null) {
                if (this.locationMarker == null) {
                    this.locationMarker = new Sprite();
                    src = ImageLoader.loadImage("/i/map/pins/current_location.png", false);
                    if (src != null) {
                        this.locationMarker.width = src.getWidth();
                        this.locationMarker.height = src.getHeight();
                        this.locationMarker.pixels = src.getPixels();
                    }
                }

                this.loadCarIcon(this.displayConfig == null || this.displayConfig.day);
                if (this.destinationIcon == null) {
                    this.destinationIcon = ImageLoader.loadImage("/i/nav/incar3d_destination.png", false);
                }
            }

            // dist is positive only in heading-up mode with a config and a camera farther away
            // than the config radius; it then drives the perspective shrink below.
            int dist = 0;
            if (this.headingUp && this.displayConfig != null) {
                dist = this.cameraDistance - this.displayConfig.radius;
            }

            // Without a config labels are 25 high; with one they take offsetLeft, plus 2 when no
            // perspective shrink applies.
            if (this.displayConfig == null) {
                this.labelHeight = 25;
            } else {
                this.labelHeight = this.displayConfig.offsetLeft;
                if (dist <= 0) {
                    this.labelHeight += 2;
                }
            }

            // Example without a car image: labelHeight 25 gives size 12, then (12 + 8) >> 1 = 10,
            // yOffset 5 + 2 = 7 and xOffset 14.
            int size = this.labelHeight >> 1;
            if (dist > 0) {
                // shrink with distance from the camera in perspective mode
                size = size * dist / (77 * this.viewHeight / 100 - this.horizonOffset) - 2;
            }

            int xOffset;
            int yOffset;
            // With a 40 by 32 car image the offsets become 9 and 4 + 2 = 6, a quarter of the width
            // and three sixteenths of the height.
            if (this.carIcon.width > 0 && this.carIcon.height > 0) {
                int h = this.carIcon.height;
                xOffset = (this.carIcon.width >> 2) - 1;
                yOffset = (h >> 3) + (h >> 4);
            } else {
                xOffset = size + size * 100 / 150 >> 1;
                yOffset = xOffset >> 1;
                yOffset += xOffset >> 2;
                xOffset += 4;
            }

            // Left and right points sit at (-x, y) and (x, y); the tip is raised by one and a half
            // times y, so yOffset 7 puts it at -10.
            this.labelOffsetX[0] = -xOffset;
            this.labelOffsetY[0] = yOffset;
            this.labelOffsetX[2] = xOffset;
            this.labelOffsetY[2] = yOffset;
            this.labelOffsetX[1] = 0;
            this.labelOffsetY[1] = -(yOffset + (yOffset >> 1));
            int boundsHeight;
            // Arrow offsets reuse the label offsets unless carBounds has a size, in which case
            // they become a fifth of its width and a sixth of its height.
            if (this.carBounds.width > 0 && this.carBounds.height > 0) {
                boundsHeight = this.carBounds.height;
                xOffset = this.carBounds.width / 5;
                yOffset = boundsHeight / 6;
            }

            this.arrowOffsetX[0] = -xOffset;
            this.arrowOffsetY[0] = yOffset;
            this.arrowOffsetX[2] = xOffset;
            this.arrowOffsetY[2] = yOffset;
            this.arrowOffsetX[1] = 0;
            // The shift binds after the subtraction, so yOffset 7 gives a tip at -12.
            this.arrowOffsetY[1] = -(yOffset - 1 << 1);
        }

    }

    /**
     * Both sprites are replaced with new ones; only carIcon receives image data, and when the
     * image is missing its size fields stay as a new Sprite holds them.
     */
    public final void loadCarIcon(boolean day) {
        this.carIcon = null;
        this.carBounds = null;
        this.carBounds = new Sprite();
        this.carIcon = new Sprite();

        BaseImage image;
        if (day) {
            image = ImageLoader.loadImage("/i/nav/car/90.png", false);
        } else {
            image = ImageLoader.loadImage("/i/nav/car/90n.png", false);
        }

        if (image != null) {
            this.carIcon.width = image.getWidth();
            this.carIcon.height = image.getHeight();
            this.carIcon.pixels = image.getPixels();
        }

    }

    /**
     * Rebinds painter and panner to the back buffer, so backBuffer must be set whenever the panner
     * exists; the perspective values from setTilt are not recomputed here.
     */
    public final void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.painter != null) {
            this.painter.setRasterizer(this.backBuffer);
        }

        if (this.panner != null) {
            this.panner.setViewport(this.viewHeight, 0, this.backBuffer.maxX, 0, this.backBuffer.maxY);
        }

    }

    /**
     * Saves the current mode for restoreHeadingUp; a second call before restoring would save false
     * and lose the earlier mode.
     */
    final void suspendHeadingUp(boolean suspended) {
        this.savedHeadingUp = this.headingUp;
        this.headingUp = false;
        this.painter.perspectiveEnabled = false;
    }

    final void restoreHeadingUp() {
        this.headingUp = this.savedHeadingUp;
        this.painter.perspectiveEnabled = this.headingUp;
    }

    /**
     * Derives the perspective camera in pixels from the tilt and view height and copies it into
     * the edge builder and panner. Traced for viewHeight 320, tilt 175 and no config:
     * horizonOffset 80, focalLength 91, cameraDistance 360, cameraHeight 47, horizonLine 102.
     */
    int setTilt(boolean headingUp, int angle) {
        if (angle >= 110) {
            this.tiltAngle = angle;
        }

        int baseHeight = 20;
        short radius = 0;
        if (this.displayConfig != null) {
            baseHeight = this.displayConfig.baseHeight;
            radius = this.displayConfig.radius;
        }

        this.pitchOffset = 105 + Trig.sqrt(this.tiltAngle);
        this.horizonOffset = this.viewHeight / 4;
        this.focalLength = this.viewHeight * 100 / (2 * this.tiltAngle);
        this.cameraDistance = this.viewHeight + (this.horizonOffset >> 1);
        if (this.cameraDistance < this.viewHeight + baseHeight) {
            this.cameraDistance = this.viewHeight + baseHeight;
        }

        this.cameraDistance += radius;
        this.focalLength += radius;
        // With the example values: 360 * 91 = 32760, divided by 360 - 240 = 120 gives 273, so
        // cameraHeight = 320 - 273 = 47.
        this.cameraHeight = this.viewHeight - (this.cameraDistance * this.focalLength / (this.cameraDistance - 3 * this.viewHeight / 4));
        this.horizonLine = this.viewHeight * (this.tiltAngle - 90) / 180;
        this.horizonLine += this.cameraDistance + this.horizonOffset;
        // With the example values: 320 * 85 / 180 = 151, plus 360 + 80 gives 591, and 47 + 32760 /
        // 591 = 102.
        this.horizonLine = this.cameraHeight + this.cameraDistance * this.focalLength / this.horizonLine;
        EdgeBuilder edgeBuilder = this.painter;
        int horizonOffset = this.horizonOffset;
        int focalLength = this.focalLength;
        int cameraDistance = this.cameraDistance;
        int cameraHeight = this.cameraHeight;
        // the edge builder works in 1/16 units
        edgeBuilder.originY = horizonOffset << 4;
        edgeBuilder.depthScale = focalLength << 4;
        edgeBuilder.focalLength = cameraDistance << 4;
        edgeBuilder.originX = cameraHeight << 4;
        edgeBuilder.savedPerspective = headingUp;
        edgeBuilder.perspectiveEnabled = headingUp;
        // projectedX and projectedY are the far and near widths of the visible trapezoid; for
        // viewWidth 240 they come out as 240 * 727 / 720 = 242 and 240 * 280 / 720 = 93, and
        // updateBounds uses them as width ratios.
        horizonOffset = this.cameraDistance - this.horizonOffset;
        cameraDistance = this.cameraDistance + this.viewHeight + this.cameraHeight;
        this.projectedX = this.viewWidth * cameraDistance / (this.cameraDistance << 1);
        this.projectedY = this.viewWidth * horizonOffset / (this.cameraDistance << 1);
        this.panner.setCenter(this.projectedX, this.projectedY);
        // Both copies of the mode are set so a later suspend and restore pair starts from this
        // choice; updateLayout runs last because label sizes depend on cameraDistance and
        // horizonOffset.
        this.headingUp = headingUp;
        this.savedHeadingUp = headingUp;
        this.updateLayout();
        return this.tiltAngle;
    }

    /**
     * Clears the road index, lets the subclass reload with no batch, clears marker and buffer
     * state, then records both route end nodes with their flags and picks the speed camera image
     * by which way mapData reports.
     */
    void resetRoute() {
        this.roadIndex.clear();
        this.onLoad((EventBatch) null);
        this.clearState();
        this.nextIndex = 0;
        this.routeNodeIds[1] = 0;
        this.routeNodeIds[0] = 0;
        this.currentNode = 0;
        // The earlier zeroing is overwritten here; slot 0 takes getTotal and slot 1 getSize,
        // paired with getStride and getFlags.
        this.routeNodeIds[0] = this.mapData.getTotal();
        this.routeNodeIds[1] = this.mapData.getSize();
        this.routeNodeFlags[0] = this.mapData.getStride();
        this.routeNodeFlags[1] = this.mapData.getFlags();
        String iconPath;
        if (this.mapData.isClosed()) {
            iconPath = "/i/nav/speed_camera_r.png";
        } else {
            iconPath = "/i/nav/speed_camera_l.png";
        }

        this.speedCameraIcon = ImageLoader.loadImage(iconPath, false);
    }

    /**
     * Needs the label placer and, when a back buffer exists, a non-null displayConfig for the
     * background fill.
     */
    final void clearState() {
        this.currentNode = 0;
        this.navMarker.reset();
        this.poiMarker.reset();
        this.animator.setStyle((MapTheme) null);

        if (this.backBuffer != null) {
            this.backBuffer.fillPattern(this.displayConfig.bgColor, this.displayConfig.ditherColor, this.displayConfig.day);
        }

        this.state = 0;
    }

    final void setMarkerColor(int color, int reserved) {
        this.markerColor = color;
    }

    abstract void onLoad(EventBatch data);

    /**
     * Marks a frame as in progress so cancel and setFailure act on it, and zeroes the timing
     * totals kept by beginFrame and endFrame.
     */
    final void resetCounters() {
        this.state = 1;
        this.totalElapsed = 0;
        this.redrawDelta = 0;
        this.frameDelta = 0;
        this.counterC = 0;
        this.counterB = 0;
        this.counterA = 0;
        this.roadIndex.clear();
        this.currentNode = 0;
    }

    /**
     * Normalizes the angle into 0..359, mirroring negative input: -30 gives 330, 725 gives 5, -370
     * gives 350, while -360 gives 360 because the mirror is taken after reducing to 0.
     */
    final void setRotation(int angle, int centerX, int centerY) {
        this.state = 1;
        this.heading = angle;
        if (angle < 0) {
            angle = -angle;
        }

        while(angle >= 360) {
            angle -= 360;
        }

        if (this.heading < 0) {
            this.heading = 360 - angle;
        } else {
            this.heading = angle;
        }

        int scaledAngle = this.heading * 1000000;
        // trigonometric values as fixed point scaled by 1024
        this.cosHeading = (int)((((long) Trig.sin(scaledAngle) << 10) + 1024L) / 100000000L);
        this.sinHeading = (int)((((long) Trig.cos(scaledAngle) << 10) + 1024L) / 100000000L);
        this.originX = centerX;
        this.originY = centerY;
        // The bounds start as a square baseWidth wide centered on zero; updateBounds later widens
        // it to the view's aspect ratio.
        int half = this.displayConfig.baseWidth >> 1;
        this.minX = -half;
        this.maxX = half;
        this.minY = -half;
        this.maxY = half;
    }

    /**
     * Asks mapData for the ids meeting one end of nodeId and counts those, other than the node's
     * own reverse, that roadIndex holds under filter. If none remain that end is a dead end and
     * -nodeId is returned; otherwise the other end is tried and nodeId returned. Example:
     * candidates {-5, 8, 9} for node 5 with neither 8 nor 9 indexed gives -5. The result is 0 when
     * both ends have an indexed neighbor or saveState does not return 1.
     */
    final int findBranchNode(int nodeId, int filter) {
        int result = 0;
        if (this.mapData.saveState(nodeId, this.candidates) == 1) {
            int remaining = this.candidates.size;

            for(int index = 0; index < this.candidates.size; ++index) {
                int candidate;
                if ((candidate = this.candidates.ids[index]) == -nodeId) {
                    --remaining;
                } else if (this.roadIndex.findFlagged(candidate, filter) < 0) {
                    --remaining;
                }
            }

            if (remaining == 0) {
                result = -nodeId;
            }
        }

        if (result == 0 && this.mapData.saveState(-nodeId, this.candidates) == 1) {
            int remaining = this.candidates.size;

            for(int index = 0; index < this.candidates.size; ++index) {
                int candidate;
                if ((candidate = this.candidates.ids[index]) == nodeId) {
                    --remaining;
                } else if (this.roadIndex.findFlagged(candidate, filter) < 0) {
                    --remaining;
                }
            }

            if (remaining == 0) {
                result = nodeId;
            }
        }

        return result;
    }

    /**
     * Picks from candidates, which must already be filled, the indexed segment whose first leg
     * best matches the direction (dirX, dirY); that direction must be non-zero because its squared
     * length is a divisor. Skipped are the excluded id in either direction, ids missing under
     * filter, slots with flag 64, and segments that fail to attach or have fewer than two points.
     */
    final int findClosestSegment(int filter, int excludedId, int dirX, int dirY) {
        int bestIndex = -1;
        int bestId = 0;
        this.snapIndex = -1;
        int bestScore = 4000;
        int lengthSq = dirX * dirX + dirY * dirY;
        // Each axis's share of the direction out of 32: for (3, 4) the squared length is 25, so
        // weightX = 11 and weightY = 20.
        int weightX = (dirX * dirX << 5) / lengthSq;
        int weightY = (dirY * dirY << 5) / lengthSq;
        int remaining = this.candidates.size;

        // The loop stops early once a score of 0, an exact match, is found.
        for(int index = 0; index < this.candidates.size && bestScore > 0; ++index) {
            int candidate;
            if ((candidate = this.candidates.ids[index]) != excludedId && candidate != -excludedId) {
                int slot;
                if ((slot = this.roadIndex.findFlagged(candidate, filter)) < 0) {
                    --remaining;
                } else if ((this.roadIndex.flags[slot] & 64) != 0) {
                    --remaining;
                } else if (this.mapData.attachRoute(candidate, this.segment) != 1) {
                    --remaining;
                } else if (this.segment.pos < 2) {
                    --remaining;
                } else {
                    this.segment.direction = candidate;
                    int segX;
                    int segY;
                    // A negative id means the segment is walked backwards, so its direction comes
                    // from the last two points reversed; otherwise from the first two.
                    if (candidate < 0) {
                        int last = this.segment.pos - 1;
                        segX = this.segment.ids[last - 1] - this.segment.ids[last];
                        segY = this.segment.offsets[last - 1] - this.segment.offsets[last];
                    } else {
                        segX = this.segment.ids[1] - this.segment.ids[0];
                        segY = this.segment.offsets[1] - this.segment.offsets[0];
                    }

                    int segLengthSq = segX * segX + segY * segY;
                    // smaller score means closer direction, opposite directions are penalized
                    int score = (segX * segX << 5) / segLengthSq * weightY - weightX * ((segY * segY << 5) / segLengthSq);
                    if (score < 0) {
                        score = -score;
                    }

                    if (dirX * segX + dirY * segY < 0) {
                        score += 2000;
                    }

                    if (score < bestScore) {
                        bestScore = score;
                        bestIndex = slot;
                        bestId = candidate;
                    }
                }
            } else {
                --remaining;
            }
        }

        // A weak best score above 700 is rejected when more than one usable candidate remained;
        // with a single one it is kept as long as some score beat the starting 4000.
        if (bestScore > 700 && remaining > 1) {
            bestId = 0;
        }

        // The segment buffer may hold a later candidate, so the winner is attached again to leave
        // its points in segment.
        if (bestId != 0) {
            this.snapIndex = bestIndex;
            if (bestId != this.segment.direction && this.mapData.attachRoute(bestId, this.segment) != 1) {
                bestId = 0;
            }
        }

        return bestId;
    }

    /**
     * Chooses the smaller of the two pixel-per-unit fits, pads the other axis so the rectangle
     * matches the view's aspect, then outlines the visible area in world space for the road index.
     * Spans must be non-zero. Example: a 240 by 320 view and a 100 by 100 span give fit 2457; X
     * needs no padding, and Y gains 33, 16 below and 17 above.
     */
    final void updateBounds() {
        int spanX = this.maxX - this.minX;
        int spanY = this.maxY - this.minY;
        int fit = (this.viewHeight << 10) / spanY;
        int fitX;
        if ((fitX = (this.viewWidth << 10) / spanX) < fit) {
            fit = fitX;
        }

        int extra;
        if ((extra = (this.viewWidth << 10) / fit - spanX) > 0) {
            this.minX -= extra >> 1;
            this.maxX += extra - (extra >> 1);
        }

        if ((extra = (this.viewHeight << 10) / fit - spanY) > 0) {
            this.minY -= extra >> 1;
            this.maxY += extra - (extra >> 1);
        }

        this.scale = fit;
        this.viewX = this.minX;
        this.viewY = this.minY;
        // In heading-up mode the outline is a trapezoid: its far edge lies at 120 percent of the
        // height and is scaled by projectedX, its near edge lies just below minY and is scaled by
        // projectedY.
        if (this.headingUp) {
            int midX = this.maxX + this.minX >> 1;
            int halfWidth = (this.maxX - this.minX + 200 >> 1) * this.projectedX / this.viewWidth;
            this.polyX[1] = midX - halfWidth;
            this.polyX[2] = midX + halfWidth;
            this.polyY[2] = this.polyY[1] = this.minY + (this.maxY - this.minY) * 120 / 100;
            halfWidth = (this.maxX - this.minX + 50 >> 1) * this.projectedY / this.viewWidth;
            this.polyX[0] = midX - halfWidth;
            this.polyX[3] = midX + halfWidth;
            this.polyY[3] = this.polyY[0] = this.minY - 1;
        } else {
            this.polyX[0] = this.minX - 1;
            this.polyY[0] = this.minY - 1;
            this.polyX[1] = this.minX - 1;
            this.polyY[1] = this.maxY + 1;
            this.polyX[2] = this.maxX + 1;
            this.polyY[2] = this.maxY + 1;
            this.polyX[3] = this.maxX + 1;
            this.polyY[3] = this.minY - 1;
        }

        // Rotates the corners about the origin the opposite way from projectPoint, turning the
        // screen-aligned outline back into world orientation.
        for(int corner = 0; corner < 4; ++corner) {
            int dx = this.polyX[corner] - this.originX;
            int dy = this.polyY[corner] - this.originY;

            int rotatedX = this.originX + (dx * this.cosHeading + dy * this.sinHeading + 512 >> 10);
            int rotatedY = this.originY - (dx * this.sinHeading - dy * this.cosHeading + 512 >> 10);
            this.polyX[corner] = rotatedX;
            this.polyY[corner] = rotatedY;
        }

        int boundMaxX = this.polyX[0];
        int boundMinX = this.polyX[0];
        int boundMaxY = this.polyY[0];
        int boundMinY = this.polyY[0];

        for(int corner = 1; corner < 4; ++corner) {
            int value;
            if ((value = this.polyX[corner]) < boundMinX) {
                boundMinX = value;
            } else if (value > boundMaxX) {
                boundMaxX = value;
            }

            if ((value = this.polyY[corner]) < boundMinY) {
                boundMinY = value;
            } else if (value > boundMaxY) {
                boundMaxY = value;
            }
        }

        // The axis-aligned box around the rotated outline limits which roads the index keeps.
        this.roadIndex.setBounds(boundMinX, boundMinY, boundMaxX, boundMaxY);
        // From here the bounds are relative to viewX and viewY and scaled by 1024, with both
        // minima at zero.
        this.maxX -= this.minX;
        this.minX = 0;
        this.maxY -= this.minY;
        this.minY = 0;
        this.maxX <<= 10;
        this.maxY <<= 10;
    }

    /**
     * Rotates the point about the origin, offsets it by the origin's place in the view, scales it
     * to pixels, flips y and halves both coordinates. The rotation is kept at half-unit precision
     * by shifting 9 instead of 10 bits. Example with heading 0, scale 1024 and originX - viewX =
     * 10: rotX = 21, x = 21 and screenX = 10.
     */
    final void projectPoint(int worldX, int worldY, boolean refresh) {
        long cosH = (long)this.cosHeading;
        long sinH = (long)this.sinHeading;
        long x = (this.originX - this.viewX << 10) + 512;
        long y = (this.originY - this.viewY << 10) + 512;
        long dx = (long)(worldX - this.originX);
        long dy = (long)(worldY - this.originY);
        long rotX = x + dx * cosH - dy * sinH >> 9;
        long rotY = y + dx * sinH + dy * cosH >> 9;
        x = rotX * this.scale + 512L >> 10;
        // Screen y grows downward, so the doubled result is subtracted from twice the view height
        // before halving.
        y = (long)(this.viewHeight << 1) - (rotY * this.scale + 512L >> 10);
        this.screenX = (int)(x >> 1);
        this.screenY = (int)(y >> 1);
    }

    /**
     * Turns a world direction into a screen offset length pixels long, measured against the screen
     * size of 100 world units, and maps it by orientation: 1 reverses it, 2 and 3 turn it a
     * quarter each way, any other value keeps it. The return value, taken from the unturned
     * components, is 1 when vertical dominates and screenY is positive, 0 when vertical dominates
     * otherwise, 2 when horizontal dominates and screenX is negative, and 3 when it is positive.
     */
    final int computeScreenDirection(int dx, int dy, int length, int orientation) {
        int rotX = dx * this.cosHeading - dy * this.sinHeading + 512 >> 9;
        int rotY = dx * this.sinHeading + dy * this.cosHeading + 512 >> 9;
        int scaledX = rotX * this.scale + 512 >> 10;
        int scaledY = -(rotY * this.scale + 512 >> 10);
        // A length of zero or less keeps the natural size of 100 world units on screen.
        int scaleDistance = 100 * this.scale + 512 >> 10;
        if (length <= 0) {
            length = scaleDistance;
        }

        // Example: scaledX 50 with length 30 and scaleDistance 100 gives 50 * 30 / 100 = 15,
        // halved to 7.
        rotX = (scaledX * length / scaleDistance) >> 1;
        rotY = (scaledY * length / scaleDistance) >> 1;
        switch(orientation) {
            case 1:
                this.screenX = -rotX;
                this.screenY = -rotY;
                break;
            case 2:
                this.screenX = rotY;
                this.screenY = -rotX;
                break;
            case 3:
                this.screenX = -rotY;
                this.screenY = rotX;
                break;
            default:
                this.screenX = rotX;
                this.screenY = rotY;
        }

        if (rotX < 0) {
            rotX = -rotX;
        }

        if (rotY < 0) {
            rotY = -rotY;
        }

        int direction = 0;
        if (rotY > rotX) {
            if (orientation >= 4) {
                if (orientation == 5 && this.screenY <= 0) {
                    rotX <<= 1;
                }

                if (rotY > rotX >> 1) {
                    if (this.screenY > 0) {
                        direction = 1;
                    }
                } else if (this.screenX < 0) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            } else if (this.screenY > 0) {
                direction = 1;
            }
        } else if (this.screenX < 0) {
            direction = 2;
        } else {
            direction = 3;
        }

        return direction;
    }

    /**
     * Projects a flat-map screen point through the camera from setTilt into screenX and screenY,
     * and reports whether it lands off screen or within 10 pixels of the horizon. With the setTilt
     * example, centerX 120: y = 320 gives depth 120 and screenY = 47 + 273 = 320, while y = 80
     * gives depth 360 and screenY 138, below the horizon line of 102 and so inside. Callers also
     * use it only for the projected coordinates.
     */
    final boolean isOutsideView(int x, int y) {
        int centerX = this.viewWidth + 1 >> 1;
        x -= centerX;
        int depth = this.cameraDistance - (y - this.horizonOffset);
        this.screenX = centerX + this.cameraDistance * x / depth;
        this.screenY = this.cameraHeight + this.cameraDistance * this.focalLength / depth;
        boolean outside = false;
        if (this.screenX >= 0 && this.screenX <= this.viewWidth) {
            if (this.screenY > this.viewHeight) {
                outside = true;
            } else if (this.screenY < this.horizonLine + 10) {
                outside = true;
            }
        } else {
            outside = true;
        }

        return outside;
    }

    /**
     * Uses the same rotation as projectPoint at full precision, then centers the pin sprite on the
     * result; the sprite's width replaces size when it is loaded, and screenX and screenY are left
     * at the marker box's top-left corner.
     */
    final void drawLocationMarker(int worldX, int worldY, int size) {
        int dx = worldX - this.originX;
        int dy = worldY - this.originY;
        int rotX = dx * this.cosHeading - dy * this.sinHeading;
        int rotY = dx * this.sinHeading + dy * this.cosHeading;
        worldX = (rotX + 512 >> 10) - this.viewX + this.originX + 1;
        worldY = (rotY + 512 >> 10) - this.viewY + this.originY;
        worldX = worldX * this.scale + 512 >> 10;
        worldY = this.viewHeight - (worldY * this.scale + 512 >> 10) + 1;
        if (this.headingUp) {
            this.isOutsideView(worldX, worldY);
            worldX = this.screenX;
            worldY = this.screenY;
        }

        if (this.locationMarker.pixels != null) {
            size = this.locationMarker.width;
        }

        int half = size >> 1;
        this.screenX = worldX - half;
        this.screenY = worldY - half;
        if (this.locationMarker.pixels != null) {
            this.locationMarker.originX = worldX;
            this.locationMarker.originY = worldY;
            this.backBuffer.drawSprite(this.locationMarker);
        } else {
            // no icon: draw a diamond outline instead
            this.painter.startNewPath(this.markerColor, 16711935, 0);
            this.painter.setStrokeWidth(4, false);
            int topY = worldY - half;
            int topX = worldX;
            this.painter.start(topX, topY);
            this.painter.start(topX + half, topY + half);
            int bottomY = worldY + half;
            int bottomX = worldX;
            this.painter.start(bottomX, bottomY);
            this.painter.start(bottomX - half, bottomY - half);
            this.painter.endFrame();
        }

    }

    /**
     * Places the destination icon at currentNode along the attached segment; the marker is reset
     * first, so every early return leaves it hidden.
     */
    final void updateNavigationMarker(int markerSize) {
        this.navMarker.reset();
        if (this.destinationIcon != null && this.currentNode != 0) {
            this.navMarker.tangentX = this.destinationIcon.getWidth();
            this.navMarker.tangentY = this.destinationIcon.getHeight();
            if (this.mapData.attachRoute(this.currentNode, this.segment) != 1) {
                return;
            }

            int nodeFlag;
            if (this.currentNode == this.routeNodeIds[0]) {
                nodeFlag = this.routeNodeFlags[0];
            } else {
                nodeFlag = this.routeNodeFlags[1];
            }

            this.navMarker.locate(nodeFlag, nodeFlag, this.currentNode, this.segment);
            this.projectPoint(this.navMarker.posX, this.navMarker.posY, true);
            int markerX = this.screenX;
            int markerY;
            if ((markerY = this.screenY) <= 0 || markerY >= this.viewHeight) {
                this.navMarker.reset();
                return;
            }

            if (this.headingUp) {
                this.isOutsideView(markerX, markerY);
                markerX = this.screenX;
                markerY = this.screenY;
                // The band kept clear is an eighth of the space between the horizon and the
                // bottom: with the setTilt example, (320 - 102) >> 3 = 27, so markers at y 129 or
                // above are hidden.
                int margin = this.viewHeight - this.horizonLine >> 3;
                if (markerY <= this.horizonLine + margin) {
                    this.navMarker.reset();
                    return;
                }
            }

            int offsetX = 0;
            int offsetY = 0;
            int status;
            // For node status other than 1 the icon is pushed to a side, a quarter turn one way
            // for status 2 and the other way otherwise; the push is applied only when it is mostly
            // horizontal.
            if ((status = this.mapData.getStatus(this.currentNode)) != 1 && markerSize > 0) {
                int orientation = status == 2 ? 2 : 3;
                this.computeScreenDirection(this.navMarker.dirX, this.navMarker.dirY, markerSize + 10, orientation);
                if ((this.screenX > 0 ? this.screenX : -this.screenX) >= (this.screenY > 0 ? this.screenY : -this.screenY)) {
                    offsetX = this.screenX;
                    offsetY = this.screenY;
                }
            }

            markerX += offsetX;
            markerY += offsetY;
            // Setting x to 0 makes the horizontal test below reject a marker pushed off the top or
            // bottom.
            if (markerY <= 0 || markerY >= this.viewHeight) {
                markerX = 0;
            }

            if (markerX > 0 && markerX < this.viewWidth) {
                this.navMarker.setHint(markerX, markerY);
                return;
            }

            this.navMarker.reset();
        }
    }

    /**
     * Draws only when the frame is ready. The speed camera icon is vertically centered on its hint
     * and moved left by its own width when flag 128 is set; the destination icon is centered on
     * its hint.
     */
    final void render(Canvas2 target, int offsetX, int offsetY) {
        int[] rasterData;
        if ((rasterData = this.backBuffer.getPixels()) != null && this.state == 2) {
            target.drawPixels(rasterData, 0, offsetX, offsetY, this.viewWidth, this.viewHeight, false);
            if (this.animating) {
                this.animator.paintLabels(target, offsetX, offsetY);
            }

            int bx;
            int by;
            if (this.poiMarker.index != 0) {
                bx = this.poiMarker.hintX;
                by = this.poiMarker.hintY - (this.poiMarker.tangentY >> 1);
                if ((this.poiMarker.flags & 128) != 0) {
                    bx -= this.poiMarker.tangentX;
                }

                target.drawImage(this.speedCameraIcon, offsetX + bx, offsetY + by);
            }

            if (this.navMarker.index != 0) {
                bx = this.navMarker.hintX - (this.navMarker.tangentX >> 1);
                by = this.navMarker.hintY - (this.navMarker.tangentY >> 1);
                target.drawImage(this.destinationIcon, offsetX + bx, offsetY + by);
            }

        }
    }

    /**
     * Drops the images, buffers, listener and data; drawing again requires a new mapData and
     * backBuffer and a fresh initialize.
     */
    final void releaseResources() {
        this.destinationIcon = null;
        this.speedCameraIcon = null;
        this.locationMarker = null;
        this.carBounds = null;
        this.carIcon = null;
        this.backBuffer = null;
        this.listener = null;
        this.mapData = null;
        this.route = null;
    }

    /**
     * A completed call, or any call while state is 1, marks the frame ready; only outside a frame
     * does a non-null error set -1. The listener hears the new state only when completed is false,
     * so a call after cancel with no error reports -2.
     */
    final void setFailure(Throwable error, boolean completed) {
        if (completed || this.state == 1) {
            this.state = 2;
        } else if (error != null) {
            this.state = -1;
        }

        if (this.listener != null && !completed) {
            this.listener.onIndexSelected(this.state);
        }

    }

    /**
     * beginFrame and endFrame add the time since startMillis to totalElapsed, which resetCounters
     * zeroes.
     */
    final void beginFrame(long startMillis) {
        this.lastTimeMillis = System.currentTimeMillis();
        this.frameDelta = (int)(this.lastTimeMillis - startMillis);
        this.totalElapsed += this.frameDelta;
    }

    final void endFrame(long startMillis) {
        this.lastTimeMillis = System.currentTimeMillis();
        this.redrawDelta = (int)(this.lastTimeMillis - startMillis);
        this.totalElapsed += this.redrawDelta;
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    public final int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Only a frame in progress can be cancelled; in any other state the call has no effect.
     */
    final void cancel() {
        if (this.state == 1) {
            this.state = -2;
        }

    }

    /**
     * Accepts points whose flat projection lies within the view's height and, in heading-up mode,
     * whose perspective projection is also on screen; with viewHeight 320 the flat test allows y
     * above -80.
     */
    final boolean isInView(int worldX, int worldY) {
        this.projectPoint(worldX, worldY, true);
        int x = this.screenX;
        int y = this.screenY;
        // in perspective mode points slightly above the top edge still count
        if (y > (this.headingUp ? -(this.viewHeight >> 2) : 0) && y < this.viewHeight) {
            if (this.headingUp && this.isOutsideView(x, y)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
