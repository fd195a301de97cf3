package inca.app.gui.map;

import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.font.BitmapFont;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.Display2;
import app.core.Border;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.config.ResourceConfig;
import app.core.text.BidiReorderer;

import app.ui.ArrowPaths;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.data.PositionFix;
import app.place.Place;
import app.map.model.Sprite;
import app.map.MapObject;
import app.map.PlaceKey;
import app.map.Tile;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.map.util.Margins;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.map.util.Trig;

import inca.app.MainApp;
import inca.app.gui.screens.cells.LocationAdScreen;
import inca.app.gui.screens.map2.DestinationScreen;
import inca.app.listener.StateListener;
import inca.app.listener.TickListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;
import inca.app.settings.ItemStore;
import inca.app.settings.TileStorage;
import inca.track.TileCursor;
import inca.track.TrackRecorder;
import inca.cache.TileCacheApi;
import inca.cache.TileListener;
import inca.protocol.PacketData;
import inca.protocol.PacketHandler;

import java.util.Vector;

public abstract class MapCanvas implements Border, KeyFilter, TileListener, TickListener {

    private TileCacheApi tileCache = null;
    private MainApp app;

    public long centerPoint = Long.MIN_VALUE;

    private static int tileCols = -1;
    private static int tileRows = -1;
    private Tile[] tiles = null;
    private PlaceKey[] tileGrid = null;
    private PlaceKey[] nextTileGrid = null;

    private byte panMode = -1;
    private byte displayMode = 1;
    private byte renderMode = 2;
    protected int viewWidth = -1;
    protected int viewHeight = -1;

    private int padTop = 0;
    protected int padBottom = 0;
    private int padLeft = 0;
    private int padRight = 0;

    protected static Place cursorPoint = null;
    private Place lastFix = null;
    private Place savedFix = null;
    private static Place selectedPoint = null;

    protected Component overlay = null;
    public static int zoomLevel = -1;
    private boolean tilesLoaded = false;
    public int zoomShift = 3;
    private static int scaleMeters = -1;
    private static int lastZoomShift = -1;

    private static TimerToken palette = null;

    public static int renderFlags = 65537;
    public static int lastRenderFlags = 65537;
    private boolean tilesReady = false;

    private static Thread workerThread = null;
    private Object lock = null;
    private boolean notified = false;

    private static BaseImage cursorImage = null;
    private static BaseImage currentLocationImage = null;
    private static BaseImage cellIdCenterImage = null;
    private static byte accuracyMode = 0;
    private static int[] circleLine = null;
    private int cellIdColor;
    private int cellIdStrokeColor;

    private static boolean gpsActive = false;

    private MapObject focusedItem = null;
    private MapObject highlightedItem = null;
    private MapObject pendingItem = null;

    private BaseImage compassImage = null;

    private byte gpsState = 0;

    private boolean dirty = false;
    private boolean tilesChanged = false;

    private static int idleCounter = 0;

    private static boolean idleTriggered = false;
    private static StateListener stateListener = null;
    public static MapListener mapListener = null;
    private static boolean announced = false;

    private static int idleThreshold = -1;

    public ZoomBar navPanel = null;

    private Vector routeItems = null;
    private MapObject[] routeArray = null;
    private Vector alternateItems = null;
    private MapObject[] alternateArray = null;
    private Vector pendingLabels = null;
    private Vector labels = null;

    private byte pinMode = 1;
    private boolean updatePending = false;

    private static byte pressState = 0;
    private boolean dragging = false;

    private static int zoomAnimation = 0;

    private static int[] snapshotPixels = null;

    private boolean routing;
    private boolean showSpeedLabel;
    private String speedText;
    private BitmapFont speedFont;
    private int speedColor;
    private int speedX;
    private int speedY;
    private int lastSpeed;
    private int lastUnits;

    private TimerToken gpsTimer = null;
    private TimerToken pendingTimer = null;

    private static BaseImage cursorLeftTop = ImageLoader.loadImage("/i/map/cursor_left_top.png", false);
    private static BaseImage cursorLeftBottom = ImageLoader.loadImage("/i/map/cursor_left_bottom.png", false);
    private static BaseImage cursorRightTop = ImageLoader.loadImage("/i/map/cursor_right_top.png", false);
    private static BaseImage cursorRightBottom = ImageLoader.loadImage("/i/map/cursor_right_bottom.png", false);
    private boolean keyRepeat = false;

    public static boolean forceDraw = false;
    public static boolean suppressIcons = false;
    public static boolean drawHidden = false;
    private boolean labelsReady = false;
    private static int keyStep = 0;

    private static char[] labelBuffer = null;
    private static int tileOriginX = -1;
    private static int tileOriginY = -1;
    private static int[] spiralOrder = null;
    private boolean rectActive = false;
    private int rectLeft = -1;
    private int rectTop = -1;
    private int rectRight = -1;
    private int rectBottom = -1;
    private Place pendingCenter = null;

    private void setCenterPoint(Place place) {
        if(place == null) {
            return;
        }
        place.packLocation();
        cursorPoint = new Place((byte)11);
        cursorPoint.copyFrom(place);
        Place temp = place;
        selectedPoint = place;
        tilesReady = false;
        onViewChanged();
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        this.padTop = left;
        this.padBottom = top;
        this.padLeft = right;
        padRight = bottom;
    }

    public final Place pickPoint(boolean fromPan) {
        Place result = null;
        int step = 1;

        if(focusedItem == null) {
            MapCanvas self = this;
            self.updateFocus(false);
        }

        if(focusedItem != null) {
            result = focusedItem.getTile();
        }

        if(result == null) {
            if(pendingCenter != null) {
                result = pendingCenter;
            } else if(selectedPoint != null) {
                result = selectedPoint;
                result.packLocation();
                step = 0;
            } else if(cursorPoint != null) {
                result = cursorPoint.copy();
                result.unpackLocation();
            }
        }

        if(step != 0 && result != null) {
            result.setZoomLevel(zoomShift);
        }

        if(fromPan) {
            return result;
        }

        if(result.category == 20) {
            Place copy = new Place();
            copy.copyFrom(result);
            copy.unpackLocation();
            return copy;
        }
        return result;
    }

    public final long getCenter() {
        return centerPoint;
    }

    public final void invalidateTile(Place place) {
        if(place != null) {
            Place target = place;
            selectedPoint = place;
            PlaceKey key = new PlaceKey(GeoMath.shiftForZoom((long)GeoMath.unpackX(place.packedLocation), zoomShift),
                                        GeoMath.shiftForZoom((long)GeoMath.unpackY(place.packedLocation), zoomShift), (short)zoomShift);
            Tile tile = tileCache.fetch(key, lastRenderFlags, false, zoomLevel);
            pendingItem = new MapObject((byte)113, place, tile);
            return;
        }
        pendingItem = null;
    }

    final void setZoomShift(int shift) {
        zoomShift = shift;
        tilesReady = false;
    }

    public final void setRenderMode(byte mode) {
        renderMode = mode;
        ItemStore.bumpModCount();
    }

    public final void setDisplayMode(byte mode) {
        this.displayMode = mode;
    }

    public final void setOverlay(Component component) {
        this.overlay = component;
        if(component == null && gpsTimer != null) {
            TimerThread.cancel(gpsTimer);
        }
    }

    public final void applyRenderFlags() {
        renderFlags &= ~0x20002;
        if(AppSettings.trafficEnabled) {
            renderFlags |= 0x20000;
            renderFlags |= 2;
        } else if(AppSettings.alwaysShowTrafficPolylines) {
            renderFlags |= 2;
        }
        flushRenderFlags();
    }

    public MapCanvas(MainApp app) {
        this.app = app;
        tileCache = this.app.getRouteSession();
        speedText = "";
        ResourceConfig config = ResourceConfig.getInstance();
        speedFont = (BitmapFont)config.getFont("MapAccuracy");
        speedColor = config.getColor("MapAccuracy");
        speedY = config.getInt("MapAccuracy.y");
        cellIdColor = config.getColor("MapAccuracy.cellId");
        int cellIdAlpha = config.getInt("MapAccuracy.cellId.alpha");
        cellIdColor |= cellIdAlpha << 24;
        cellIdStrokeColor = config.getColor("MapAccuracy.cellIdStroke");
        int cellIdStrokeAlpha = config.getInt("MapAccuracy.cellIdStroke.alpha");
        cellIdStrokeColor |= cellIdStrokeAlpha << 24;
        MapCanvas self = this;
        Size size = new Size(Display2.getInstance().getWidth(), Display2.getInstance().getHeight());
        self.viewWidth = size.width();
        self.viewHeight = size.height();
        tileCols = (viewWidth + 63) / 64 + 1;
        tileRows = (viewHeight + 63) / 64 + 1;
        buildSpiral(tileRows, tileCols);
        tiles = new Tile[tileCols * tileRows];
        tileGrid = new PlaceKey[tileCols * tileRows];
        nextTileGrid = new PlaceKey[tileCols * tileRows];
        for(int idx = 0; idx < tileGrid.length; idx++) {
            tileGrid[idx] = new PlaceKey();
            nextTileGrid[idx] = new PlaceKey();
        }
        MapCanvas self1 = this;
        lock = new Object();
        workerThread = new UpdateThread(self1, "MainMapWorker");
        workerThread.start();
        Tile.buildPattern(ImageLoader.loadImage("/i/map/tile_bkgrnd.png", false));
        if(cursorImage == null) {
            cursorImage = ImageLoader.loadImage("/i/map/cursor.png", false);
        }
        if(currentLocationImage == null) {
            currentLocationImage = ImageLoader.loadImage("/i/map/pins/current_location.png", false);
        }
        if(cellIdCenterImage == null) {
            cellIdCenterImage = ImageLoader.loadImage("/i/map/pins/cellid_center.png", false);
        }
        if(ResourceManager.getInstance().getSettings().getBoolean("DISPLAY_COMPASS")) {
            compassImage = ImageLoader.loadImage("/i/map/compass.png", false);
        }
        lastFix = new Place((byte)12);
        savedFix = new Place((byte)12);
        requestTiles();
    }

    public final void updateNavPanel() {
        if(navPanel != null) {
            navPanel.animate();
        }
    }

    public final void setZoom(int zoom) {
        if(zoom != -1) {
            zoomLevel = zoom;

            if(AppSettings.debugMode) {
                boolean special = zoomLevel == 41 || zoomLevel == 43 || zoomLevel == 42 || zoomLevel == 45;

                if(special) {
                    MapCanvas self = this;
                    int diff;
                    if((diff = 0x10001 ^ lastRenderFlags) != 0) {
                        if((diff & 0x20000) == 0x20000) {
                            self.tileCache.refreshAll();
                        }
                        if((diff & 2) == 2) {
                            self.tileCache.markLayerUpdate();
                        }
                        lastRenderFlags = 65537;
                    }
                } else {
                    flushRenderFlags();
                }
            }
        }
        tileCache.markDirty();
        updateOrigin();
        updateFocus(true);
        MapCanvas self = this;
        self.labelsReady = true;
        Vector vector;
        if((vector = self.app.locationRepository.takeNextBatch()) != null
                && vector.size() != 0) {

            int size = vector.size();
            self.pendingLabels = new Vector(size);
            self.labels = new Vector(size);

            for(int idx = 0; idx < size; idx++) {
                PinMarker marker = new PinMarker((Place)vector.elementAt(idx), self);
                self.pendingLabels.addElement(marker);
            }
            if(size > 0) {
                TimerThread.schedule(5, self, 500);
            }
        } else {
            self.pendingLabels = null;
            self.labels = null;
            if(mapListener != null) {
                mapListener.onItemsCleared();
            }
            self.labelsReady = false;
        }

        updatePending = false;
        requestTiles();
        if(rectActive) {
            MapCanvas self1 = this;
            if(overlay != null && self1.overlay instanceof MapPanel && self1.rectActive) {
                self1.animatePan(self1.rectLeft,
                        self1.rectRight - self1.rectLeft,
                        self1.rectTop,
                        self1.rectBottom - self1.rectTop);
            }
        }
        onViewChanged();
    }

    private void flushRenderFlags() {
        int diff;
        if((diff = renderFlags ^ lastRenderFlags) != 0) {
            tileCache.applyFlags(diff);
            lastRenderFlags = renderFlags;
        }
    }

    public final void refresh() {
        reset();
        setZoom(zoomLevel);
    }

    private void loadNextLabel() {
        MapCanvas self = this;
        int shown;
        if(self.pendingLabels != null && !self.pendingLabels.isEmpty()) {

            PinMarker marker = (PinMarker)self.pendingLabels.elementAt(0);

            marker.show(self, self.overlay);

            self.labels.addElement(marker);

            self.pendingLabels.removeElementAt(0);
            shown = 1;
        } else {
            self.pendingLabels = null;
            shown = 0;
        }

        if(shown == 0) {

            if(labelsReady && mapListener != null) {
                mapListener.onItemsCleared();
            }
            labelsReady = false;
        }
    }

    public final void reset() {
        focusedItem = null;
        highlightedItem = null;
        pendingItem = null;
        alternateItems = null;
        alternateArray = null;
        routeItems = null;
        routeArray = null;
        pressState = 0;
        if(pendingTimer != null) {
            pendingTimer = null;
        }
        releaseTiles();
    }

    public abstract void onViewChanged();

    public final void setPanMode(byte mode) {
        switch(mode) {
            case 1:
                this.panMode = 1;
                return;
            case 2:
                if(this.panMode != 2 && AppSettings.testMode) {
                    this.panMode = 2;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final byte getPanMode() {
        return panMode;
    }

    public final boolean handleKey(int keyCode) {
        boolean handled = false;
        if(keyCode == AppScreen.keyUp || keyCode == AppScreen.keyDown || keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight) {

            if(navPanel.isOpen()) {
                if(keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight) {
                    navPanel.zoomStep(keyCode == AppScreen.keyRight);
                }
            } else {
                if(pressState == 1) {
                    pressState = 0;
                }
            }

        } else if(keyCode == AppScreen.keyFire) {
            if(navPanel.isOpen()) {
                navPanel.close();
            } else {
                openItemDetails();
            }
            handled = true;
        } else if(42 == keyCode || this.app.matchesKey('*', (char)keyCode) || 42 == keyCode || this.app.matchesKey((char)keyCode, '*')) {
            onModeToggle(false);
            handled = true;
        } else if(35 == keyCode || this.app.matchesKey('#', (char)keyCode) || 35 == keyCode || this.app.matchesKey((char)keyCode, '#')) {
            onModeToggle(true);
            handled = true;
        }

        if(keyRepeat) {
            keyRepeat = false;
            handled = true;
        }
        return handled;
    }

    public abstract void onModeToggle(boolean zoomIn);

    public final boolean handleKeyUp(int keyCode, boolean isActive) {
        if(keyCode == AppScreen.keyUp || keyCode == AppScreen.keyDown || keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight) {
            if(isActive && navPanel.isOpen()) {
                if(keyCode == AppScreen.keyLeft || keyCode == AppScreen.keyRight) {
                    navPanel.setActive(isActive);
                    navPanel.zoomStep(keyCode == AppScreen.keyRight);
                    return true;
                }
            }
        } else if(keyCode == 42 || this.app.matchesKey((char)keyCode, '*') || 42 == keyCode || this.app.matchesKey((char)keyCode, '*')) {
            navPanel.setActive(isActive);
            onModeToggle(false);
            return true;
        } else if(35 == keyCode || this.app.matchesKey((char)keyCode, '#') || 35 == keyCode || this.app.matchesKey((char)keyCode, '#')) {
            navPanel.setActive(isActive);
            onModeToggle(true);
            return true;
        }

        return false;
    }

    public final void openItemDetails() {
        if(navPanel.isOpen()) {
            navPanel.close();
        }
        Place place = pickPoint(false);
        if(AppSettings.googleMapsEnabled && place.category == 18) {
            try {
                PacketData packet = PacketHandler.getInstance().pendingMessage;
                if(packet.subCount > 1) {
                    packet = packet.copyWith(place);
                }
                ((LocationAdScreen)app.createScreen(135)).showAdvert(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ScreenManager.popAll();
            setPanMode((byte) 1);
            app.locationRepository.select(place, true);
            int iconIndex = ItemStore.iconIndexFor(place);
            ((DestinationScreen)app.createScreen(116)).showMessage(iconIndex);
        }
    }

    public final boolean handlePanKey(int keyCode) {
        this.keyRepeat = false;
        boolean handled = true;
        int dx = 0;
        int dy = 0;

        if(navPanel.isActive() && navPanel.isOpen()) {
            handled = false;
        } else if(keyCode == AppScreen.keyUp) {
            dy = -12;
        } else if(keyCode == AppScreen.keyDown) {
            dy = 12;
        } else if(keyCode == AppScreen.keyLeft) {
            dx = -12;
        } else if(keyCode == AppScreen.keyRight) {
            dx = 12;
        } else {
            handled = false;
        }

        if(handled) {
            panBy(dx, dy);
        }
        return handled;
    }

    public final boolean handleKeyRepeat(int keyCode) {
        if(navPanel.isOpen()) {
            if(keyStep == 7) {
                keyStep = 0;
                return handleKey(keyCode);
            }
            keyStep++;
            return true;
        }

        boolean handled = true;
        int dx = 0;
        int dy = 0;

        if(keyCode == AppScreen.keyUp) {
            dy = -6;
        } else if(keyCode == AppScreen.keyDown) {
            dy = 6;
        } else if(keyCode == AppScreen.keyLeft) {
            dx = -6;
        } else if(keyCode == AppScreen.keyRight) {
            dx = 6;
        } else {
            handled = false;
        }

        if(handled) {
            if(!keyRepeat && mapListener != null) {
                mapListener.onMapMoved();
            }
            keyRepeat = true;
            panBy(dx, dy);
        } else {
            keyRepeat = false;
        }
        return handled;
    }


    public final void panBy(int dx, int dy) {
        if(pressState != 1) {
            pressState = 1;
        }
        // A pan leaves follow mode; a pan by nothing (the map panel's idle frames) does not.
        if(dx != 0 || dy != 0) {
            if(panMode == 2 && mapListener != null) {
                mapListener.onMapMoved();
            }
            setPanMode((byte)1);
        }
        int shiftedX = dx << zoomShift;
        int shiftedY = dy << zoomShift;
        cursorPoint.packedLocation =
                GeoMath.packPoint(GeoMath.unpackX(cursorPoint.packedLocation) + shiftedX,
                                   GeoMath.unpackY(cursorPoint.packedLocation) + shiftedY);
        cursorPoint.setPromoted(false);
        selectedPoint = null;
        updateOrigin();
        onViewChanged();
        if(navPanel.isOpen() && dy != 0) {
            navPanel.updateLabel();
        }
        updateIdle(false);
    }

    private void drawCells(Canvas2 canvas) {
        int halfW = TrackRecorder.breadcrumbs[0].getWidth() >> 1;
        int halfH = TrackRecorder.breadcrumbs[0].getHeight() >> 1;
        TileCursor cursor = tileCache.findIndexEntry(zoomShift, 0xf);

        while(!cursor.isDone()) {
            int x = cursor.getX();
            int y = cursor.getY();
            BaseImage img = cursor.isSegmentStart() ?
                    TrackRecorder.breadcrumbs[cursor.getCount()] : TrackRecorder.breadcrumbShadows[cursor.getCount()];
            long packed = GeoMath.unoffsetPacked(x, y, zoomShift, centerPoint);
            canvas.drawImage(img, GeoMath.unpackX(packed) - halfW, GeoMath.unpackY(packed) - halfH);
            cursor.advance();
        }
    }

    private void drawTiles(Canvas2 canvas) {
        if(navPanel.isOpen() && zoomAnimation != 0 && zoomAnimation < 0) {
            return;
        }

        int clipTop = canvas.getClipY();
        int clipHeight = canvas.getClipHeight();
        int layerIdx = renderMode == 1 ? 3 : 2;
        int row = 0;

        while(row < tileRows) {
            Tile tile;
            // Skip rows that are entirely outside the visible clip region
            if((tile = tiles[row * tileCols]) != null) {
                int originY;
                if((originY = GeoMath.unpackY(GeoMath.unoffsetPacked(GeoMath.unpackX(tile.origin),
                                GeoMath.unpackY(tile.origin),
                                tile.zoom, centerPoint))) + 64 < clipTop || originY > clipTop + clipHeight) {
                    row++;
                    continue;
                }
            }

            int col = 0;
            while(col < tileCols) {
                int index = row * tileCols + col;
                Tile cell;
                if((cell = tiles[index]) != null && cell.objects != null && cell.layerImages[0] != null && cell.objects != null) {
                    int ox = 0;
                    int oy = 0;
                    long packedOrigin;
                    int drawX = GeoMath.unpackX(packedOrigin = GeoMath.unoffsetPacked(
                            GeoMath.unpackX(cell.origin),
                            GeoMath.unpackY(cell.origin),
                            cell.zoom,
                            centerPoint));
                    int drawY = GeoMath.unpackY(packedOrigin);
                    canvas.translate(drawX, drawY);

                    MapObject[] layerObjects;
                    for(int layer = 0; layer < cell.objects.length; layer++) {
                        if((layer != 1 || AppSettings.trafficEnabled) && (layerObjects = (MapObject[])cell.objects[layer]) != null && layerObjects.length > 0) {
                            for(int n = 0; n < layerObjects.length; n++) {
                                int hidden = suppressIcons && (((Sprite)layerObjects[n]).kind == 116 || ((Sprite)layerObjects[n]).kind == 115) ? 1 : 0;

                                if(focusedItem != null && focusedItem.isSameObject(layerObjects[n]) &&
                                                (hidden == 0 || pendingItem != null && pendingItem.isSameObject(layerObjects[n]))) {
                                    if(drawHidden) {
                                        layerObjects[n].draw(canvas, (byte)layerIdx);
                                    }
                                } else {
                                    layerObjects[n].draw(canvas, (byte)layerIdx);
                                }
                            }
                        }
                    }

                    if(renderMode == 3) {
                        if(routeArray != null) {
                            for(int n = 0; n < routeArray.length; n++) {
                                if(routeArray[n].position.equals(cell)) {
                                    if(focusedItem != null && focusedItem.isSameObject(routeArray[n])
                                            || highlightedItem != null && highlightedItem.isSameObject(routeArray[n])) {
                                        if(drawHidden) {
                                            routeArray[n].draw(canvas, (byte)layerIdx);
                                        }
                                    } else {
                                        routeArray[n].draw(canvas, (byte)layerIdx);
                                    }
                                }
                            }
                        }
                        if(alternateArray != null) {
                            for(int n = alternateArray.length - 1; n >= 0; n--) {
                                if(alternateArray[n].position.equals(cell)) {
                                    if(focusedItem != null && focusedItem.isSameObject(alternateArray[n])
                                            || highlightedItem != null && highlightedItem.isSameObject(alternateArray[n])) {
                                        if(drawHidden) {
                                            alternateArray[n].draw(canvas, (byte)layerIdx);
                                        }
                                    } else {
                                        alternateArray[n].draw(canvas, (byte)layerIdx);
                                    }
                                }
                            }
                        }
                    }
                    canvas.translate(-drawX, -drawY);
                }
                col++;
            }
            row++;
        }

        if(!labelsReady || !labelsReady && forceDraw) {
            drawItem(canvas, (byte)layerIdx, highlightedItem);
            if(focusedItem != null && ((Sprite)focusedItem).kind != 111 || AppSettings.trafficEnabled) {
                drawItem(canvas, (byte)layerIdx, focusedItem);
            }
            drawItem(canvas, (byte)2, pendingItem);
        }
    }

    private void drawItem(Canvas2 canvas, byte context, MapObject item) {
        if(item != null) {
            PlaceKey key = item.position;
            Tile tile;
            if((tile = tileCache.getEntry(key)) != null) {
                long packed;
                int drawX = GeoMath.unpackX(packed = GeoMath.unoffsetPacked(
                        GeoMath.unpackX(tile.origin),
                        GeoMath.unpackY(tile.origin),
                        tile.zoom,
                        centerPoint));
                int drawY = GeoMath.unpackY(packed);
                canvas.translate(drawX, drawY);
                item.draw(canvas, context);
                canvas.translate(-drawX, -drawY);
            }
        }
    }

    private boolean drawCursor(Canvas2 canvas) {
        if(!tilesReady) {
            return false;
        }

        long cursorPacked;
        if(AppSettings.testMode) {
            cursorPacked = lastFix.packedLocation;
        } else {
            cursorPacked = savedFix.packedLocation;
        }
        int fixedX = viewWidth << zoomShift;
        int fixedY = viewHeight << zoomShift;
        int x = GeoMath.unpackX(cursorPacked);
        int y = GeoMath.unpackY(cursorPacked);
        if(x < GeoMath.unpackX(centerPoint) || y < GeoMath.unpackY(centerPoint) ||
                x > GeoMath.unpackX(centerPoint) + fixedX || y > GeoMath.unpackY(centerPoint) + fixedY) {
            return false;
        }

        long packedCenter = GeoMath.unoffsetPacked(x, y, zoomShift, centerPoint);
        long center = packedCenter;
        MapCanvas self = this;
        int[] circle;
        if((circle = circleLine) != null && accuracyMode != 0) {
            if(accuracyMode == 2) {
                int yy = 0;
                while(yy < self.viewHeight) {
                    canvas.drawRGB(circle, 0, 0, yy, self.viewWidth, 10, true);
                    yy += 10;
                }
                canvas.setColor(2452642);
                canvas.drawRect(0, 0, self.viewWidth, self.viewHeight);
                canvas.drawRect(1, 1, self.viewWidth - 2, self.viewHeight - 1);
            } else {
                int cx = GeoMath.unpackX(center);
                int cy = GeoMath.unpackY(center);
                int radius;
                if((radius = (scaleMeters << 1 >> self.zoomShift) / 2) < 9) {
                    radius = 9;
                }
                if(radius * 2 > self.viewWidth || radius * 2 > self.viewHeight) {
                    radius = self.viewWidth > self.viewHeight ? self.viewHeight / 2 : self.viewWidth / 2;
                }

                // Midpoint circle: each scanline is filled, its end pixel drawn in the stroke color
                int d = 1 - radius;
                int xStep = 1;
                int lineStep = radius * -2;
                int idx = 0;
                int rr = radius;

                circle[radius * 2 - 1] = self.cellIdStrokeColor;
                circle[0] = self.cellIdStrokeColor;
                canvas.drawRGB(circle, 0, cx - radius, cy, radius * 2, 1, true);

                while(idx < rr) {
                    if(d >= 0) {
                        circle[idx * 2 - 1] = self.cellIdStrokeColor;
                        canvas.drawRGB(circle, 0, cx - idx, cy + rr, idx * 2, 1, true);
                        canvas.drawRGB(circle, 0, cx - idx, cy - rr, idx * 2, 1, true);
                        circle[idx * 2 - 1] = self.cellIdColor;
                        rr--;
                        lineStep += 2;
                        d += lineStep;
                    }
                    idx++;
                    xStep += 2;
                    d += xStep;
                    circle[rr * 2 - 1] = self.cellIdStrokeColor;
                    canvas.drawRGB(circle, 0, cx - rr, cy + idx, rr * 2, 1, true);
                    canvas.drawRGB(circle, 0, cx - rr, cy - idx, rr * 2, 1, true);
                    circle[rr * 2 - 1] = self.cellIdColor;
                }
            }
        }

        if(showSpeedLabel && panMode == 2) {
            canvas.setFont(speedFont);
            canvas.setColor(speedColor);
            canvas.drawString(speedText, speedX, speedY);
        }

        BaseImage image = !gpsActive && scaleMeters <= 50 ? currentLocationImage : cellIdCenterImage;

        canvas.drawImage(image, GeoMath.unpackX(packedCenter) - (image.getWidth() >> 1),
                GeoMath.unpackY(packedCenter) - (image.getHeight() >> 1));
        return true;
    }

    public final void setSize(Size size) {
        viewWidth = size.width();
        viewHeight = size.height();
    }

    public final void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    /** The map is shown again: it listens to the tile cache again and its worker reloads the tiles. */
    public final void notifyWorker() {
        requestTiles();
        synchronized(lock) {
            notified = true;
            lock.notify();
        }
    }

    private void requestTiles() {
        int length = tiles.length;
        tileCache.setListener(this, length);
    }

    private void releaseTiles() {
        tileCache.clearListener();
    }

    public final boolean onTimer(int messageId) {
        switch(messageId) {
            case 2:
                updateTiles();
                break;
            case 5:
                loadNextLabel();
                break;
            case 6:
                resetRouting();
                break;
            default:
                break;
        }
        return false;
    }

    private void resetRouting() {
        routing = false;
        showSpeedLabel = false;
        if(overlay != null) {
            overlay.repaint();
        }
    }

    protected final void updateTiles() {
        updateOrigin();
        MapCanvas self = this;
        boolean changed = true;
        tileOriginX = GeoMath.shiftForZoom((long)GeoMath.unpackX(self.centerPoint), self.zoomShift);
        tileOriginY = GeoMath.shiftForZoom((long)GeoMath.unpackY(self.centerPoint), self.zoomShift);

        if(self.tilesReady && tileOriginX == self.tileGrid[0].tileX && tileOriginY == self.tileGrid[0].tileY && self.zoomShift == self.tileGrid[0].zoom) {
            changed = false;
        } else {
            self.tilesChanged = false;
            for(int row = 0; row < tileRows; row++) {
                for(int col = 0; col < tileCols; col++) {
                    int index = row * tileCols + col;
                    PlaceKey key;
                    (key = self.nextTileGrid[index]).setPosition(
                            tileOriginX + col,
                            tileOriginY + row,
                            (short) self.zoomShift);
                }
            }
            short zoom = self.tileGrid[0].zoom;

            // Evict tiles that are no longer part of the new grid
            for(int idx = 0; idx < self.tileGrid.length; idx++) {
                boolean found = false;
                int x = self.tileGrid[idx].tileX;
                int y = self.tileGrid[idx].tileY;

                int n = 0;
                while(n < self.nextTileGrid.length) {
                    if(self.nextTileGrid[n].isAt(x, y, zoom)) {
                        found = true;
                        break;
                    }
                    n++;
                }
                if(!found) {
                    self.tileCache.evict(self.tileGrid[idx]);
                }
            }
            PlaceKey[] swap = self.tileGrid;
            self.tileGrid = self.nextTileGrid;
            self.nextTileGrid = swap;
        }

        if(!self.tilesReady) {
            self.tilesReady = true;
        }

        if(changed || tileCache.isDirty()) {
            tileCache.clearDirty();
            loadTiles(!tilesLoaded);
            if(overlay != null) {
                overlay.repaint();
            }
        }
        MapCanvas self1 = this;
        updateFocus(false);
    }

    private void updateOrigin() {
        int left = (GeoMath.unpackX(cursorPoint.packedLocation) - (viewWidth >> 1 << zoomShift));
        int top = (viewHeight - padBottom);
        centerPoint = GeoMath.packPoint(left,
                                  GeoMath.unpackY(cursorPoint.packedLocation) - (top >> 1 << zoomShift));
    }

    private synchronized void loadTiles(boolean redraw) {
        // Tiles are visited in spiral order, starting at the centre of the view
        for(int idx = 0; idx < spiralOrder.length; idx++) {
            int slot = spiralOrder[idx];
            Tile tile;
            if((tile = tiles[slot]) != null && tilesLoaded && tile.equals(tileGrid[slot])
                    && !tile.isDirty() && !tile.mask.hasChanges() && tile.version == ItemStore.getModCount()) {
                tileCache.touch(tile);
            } else {
                tile = tileCache.fetch(tileGrid[slot], lastRenderFlags, false, zoomLevel);
                tiles[slot] = tile;
            }
            if(redraw && tile.consumeDirty()) {
                long packed = GeoMath.unoffsetPacked(GeoMath.unpackX(tile.origin), GeoMath.unpackY(tile.origin), zoomShift, centerPoint);
                if(overlay != null) {
                    int x = GeoMath.unpackX(packed);
                    int y = GeoMath.unpackY(packed);
                    if(x < 0) {
                        x = 0;
                    }
                    if(y < 0) {
                        y = 0;
                    }
                    overlay.repaint();
                }
            }
        }
        if(!tilesLoaded) {
            tilesLoaded = true;
        }
        MapCanvas self = this;
        if(tilesReady) {
            if(self.tilesLoaded) {
                int cellIndex;
                if((cellIndex = self.findTileIndex()) >= 0) {
                    Tile tile = self.tiles[cellIndex];
                    if(tile.text != null) {
                        labelBuffer = tile.text;
                    }
                }
            }
        }
    }

    public final void changeZoom(int zoom) {
        if(zoom == zoomShift) {
            return;
        }
        zoomAnimation = 0;
        dirty = true;
        MapCanvas self = this;
        for(int idx = 0; idx < self.tileGrid.length; idx++) {
            self.tileCache.evict(self.tileGrid[idx]);
        }
        self.tilesReady = false;
        self.tilesLoaded = false;
        setZoomShift(zoom);
        if(routeItems != null) {
            showRoute(cursorPoint, routeItems, (byte)0);
        }
        if(alternateItems != null) {
            showAlternates(cursorPoint, alternateItems, (byte)0);
        }
        onViewChanged();
    }

    public final void onTick() {
        MapCanvas self = this;
        self.updateFocus(false);
        if(mapListener != null) {
            mapListener.onRedraw();
            if(focusedItem != null) {
                mapListener.onFocus(focusedItem);
            }
        }
    }

    public static void onStopped() {
        if(mapListener != null) {
            mapListener.onStopped();
        }
    }

    public final void setAnimating(boolean start) {
        if(start) {
            zoomAnimation++;
            return;
        }
        zoomAnimation--;
        int steps = -zoomAnimation;
        boolean starting = start;
        MapCanvas self = this;
        if(overlay != null && steps <= 5) {
            if(snapshotPixels == null) {
                snapshotPixels = new int[self.viewWidth * self.viewHeight];
            }
            int[] pixels = new int[self.viewWidth * self.viewHeight];
            int ox = self.overlay.getX() + (self.viewWidth >> 1);
            int oy = self.overlay.getY() + (self.viewHeight >> 1);

            for(int row = 1; row < tileRows - 1; row++) {
                for(int col = 1; col < tileCols - 1; col++) {
                    int index = row * tileCols + col;
                    long packed;
                    int px = GeoMath.unpackX(packed = GeoMath.unoffsetPacked(GeoMath.unpackX(self.tiles[index].origin),
                            GeoMath.unpackY(self.tiles[index].origin),
                            self.zoomShift,
                            self.centerPoint));
                    int py = GeoMath.unpackY(packed);
                    int dx = px - ox;
                    int dy = py - oy;

                    if(self.tiles[index].layerImages[0] != null) {
                        int[] src;
                        try {
                            src = self.tiles[index].layerImages[0].getPixels();
                        } catch (Exception e) {
                            return;
                        }

                        if(!starting) {
                            int endX = self.viewWidth - px;
                            if(64 < endX) {
                                endX = 64;
                            }
                            int startX = -px;
                            if(startX < 0) {
                                startX = 0;
                            }
                            int endY = self.viewHeight - py;
                            if(64 < endY) {
                                endY = 64;
                            }
                            int startY = -py;
                            if(startY < 0) {
                                startY = 0;
                            }
                            // Sample the tile every 2^steps pixels into the shrunken frame
                            int stride = Trig.pow(2, steps);
                            for(int y = startY; y < endY; y += stride) {
                                int srcIdx = startX + (y << 6) - stride;
                                for(int x = startX; x < endX; x += stride) {
                                    srcIdx += stride;
                                    int tx = (x + dx >> steps) + ox;
                                    int ty = (y + dy >> steps) + oy;
                                    for(int sy = 0; sy < stride; sy++) {
                                        for(int sx = 0; sx < stride; sx++) {
                                            pixels[tx + ty * self.viewWidth] = src[srcIdx];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            int[] result = pixels;
            if(pixels != null) {
                System.arraycopy(result, 0, snapshotPixels, 0, result.length);
            }
        }
    }

    public final int zoomForPlace(Place place) {
        long topLeft = GeoMath.packPoint(place.boundLeft, place.boundTop);
        long bottomRight = GeoMath.packPoint(place.boundRight, place.boundBottom);
        return zoomForBounds(GeoMath.unpackY(topLeft), GeoMath.unpackY(bottomRight),
                GeoMath.unpackX(topLeft), GeoMath.unpackX(bottomRight));
    }

    public final int zoomForSize(int pixels) {
        int zoom;
        return zoomToShift(zoom = pixels / (viewWidth < viewHeight ? viewWidth : viewHeight));
    }

    public final int zoomForVector(Vector points) {
        Margins bounds = GeoMath.boundsOf(points);
        return zoomForBounds(bounds.top, bounds.bottom, bounds.left, bounds.right);
    }

    public final int zoomForBounds(int topLat, int bottomLat, int leftLon, int rightLon) {
        int w = viewWidth - (padLeft + padRight);
        int h = viewHeight - (padTop + padBottom);
        int wz = (rightLon - leftLon + (w >> 1)) / w;
        int hz = (bottomLat - topLat + (h >> 1)) / h;
        int shift;
        if((shift = wz > hz ? wz : hz) <= 0) {
            shift = 1;
        }
        return zoomToShift(shift);
    }

    private static int zoomToShift(int zoom) {
        int result;
        if(zoom > 0) {
            int power = 1;
            for(int bit = 0; bit < 17; bit++) {
                if(zoom < power) {
                    return bit;
                }
                power <<= 1;
            }
            result = 16;
        } else {
            result = 3;
        }
        return result;
    }

    public final void onGpsUpdate(PositionFix fix) {
        int mode = 0;
        int flagA = 0;
        int flagB = 0;
        byte previousState = this.gpsState;
        ++idleCounter;
        if(fix == null) {
            if(this.gpsState == 1) {
                this.gpsState = 2;
                flagA = 1;
            }
        } else {
            this.gpsState = 1;
            boolean prevActive = gpsActive;
            gpsActive = fix.source == 1;
            if(!prevActive && gpsActive) {
                setNavigating(true);
            }

            int fresh = previousState != 1 ? 1 : 0;
            int lat = fix.latitude;
            int lon = fix.longitude;
            if((mode = fresh | (this.lastFix.longitude != Integer.MIN_VALUE && this.lastFix.latitude != Integer.MIN_VALUE ? 0 : 1)) == 0) {
                int dLat;
                if((dLat = lat - this.lastFix.latitude) < 0) {
                    dLat = -dLat;
                }

                int dLon;
                if((dLon = lon - this.lastFix.longitude) < 0) {
                    dLon = -dLon;
                }

                mode = 0 | (dLat <= 2000 && dLon <= 2000 ? 0 : 1);
            }

            if(mode == 0) {
                mode |= (long)Trig.sqrt(Trig.pow(lat - this.lastFix.latitude, 2) + Trig.pow(lon - this.lastFix.longitude, 2)) *
                        (GeoMath.pixelsPerDegree >> this.zoomShift) / 1000000L > 22L ? 1 : 0;
            }

            if(mode != 0) {
                MapCanvas self = this;
                this.lastFix.latitude = lat;
                self.lastFix.longitude = lon;
                self.lastFix.packLocation(true);
                flagB = 0 | (self.panMode == 2 ? 1 : 0);
                if(previousState != 0) {
                    if(mapListener != null && !announced) {
                        mapListener.onFirstFix();
                        announced = true;
                        app.resetSearch();
                    }
                } else {
                    this.savedFix.copyFrom(this.lastFix);
                }

                flagA = 1;
            }

            int oldScale = scaleMeters;
            if((scaleMeters = fix.accuracy) != oldScale || this.zoomShift != lastZoomShift || scaleMeters >> this.zoomShift != oldScale >> lastZoomShift) {
                MapCanvas self = this;
                int rebuilt = 0;
                if(scaleMeters <= 0) {
                    accuracyMode = 0;
                } else {
                    int dia;
                    if((dia = scaleMeters << 1 >> self.zoomShift) > 1) {
                        accuracyMode = 1;
                        circleLine = new int[self.viewWidth];

                        for(int idx = 0; idx < self.viewWidth; ++idx) {
                            circleLine[idx] = self.cellIdColor;
                        }
                        rebuilt = 1;
                    }
                }

                flagA = rebuilt == 0 && flagA == 0 ? 0 : 1;
                lastZoomShift = this.zoomShift;
            }

            if(routing) {
                gpsTimer = TimerThread.schedule(6, this, 10000);
                routing = false;
                showSpeedLabel = true;
                flagA = 1;
            }

            if(showSpeedLabel) {
                int scaled = scaleMeters;
                if(AppSettings.distanceUnits != 0) {
                    scaled = TextFormatter.scaleDistance(scaled);
                }

                if(scaled >= 5) {
                    if(scaled > 10) {
                        if(scaled > 100) {
                            if(scaled > 1000) {
                                scaled = (scaled + 500) / 1000 * 1000;
                            } else {
                                scaled = (scaled + 50) / 100 * 100;
                            }
                        } else {
                            scaled = (scaled + 5) / 10 * 10;
                        }
                    }

                    if(lastSpeed != scaled || lastUnits != AppSettings.distanceUnits) {
                        lastSpeed = scaled;
                        lastUnits = AppSettings.distanceUnits;
                        String text = StringPool.getStringReplaced(445, "<val>",
                                TextFormatter.formatDistance(AppSettings.isMetric(), scaled, (byte)1, '\u0000', false));
                        BidiReorderer reorderer;
                        if((reorderer = ResourceConfig.getInstance().getReorderer()) != null) {
                            this.speedText = BidiReorderer.reorder(text);
                        } else {
                            this.speedText = text;
                        }
                        this.speedX = viewWidth - speedFont.stringWidth(this.speedText) >> 1;
                        flagA = 1;
                    }
                } else {
                    showSpeedLabel = false;
                }
            }

            if(this.panMode == 2) {
                int dx;
                if((dx = GeoMath.unpackX(cursorPoint.packedLocation) - GeoMath.unpackX(this.lastFix.packedLocation)) < 0) {
                    dx = -dx;
                }

                int dxCells = dx >> this.zoomShift;
                int dy;
                if((dy = GeoMath.unpackY(cursorPoint.packedLocation) - GeoMath.unpackY(this.lastFix.packedLocation)) < 0) {
                    dy = -dy;
                }

                int dyCells = dy >> this.zoomShift;
                flagB |= dxCells <= 64 && dyCells <= 64 ? 0 : 1;
                if(mode != 0 || flagB != 0) {
                    cursorPoint.copyFrom(this.lastFix);
                    cursorPoint.packLocation();
                }

                if(mode != 0) {
                    selectedPoint = null;
                }
            }

            if(flagB != 0) {
                onViewChanged();
            }

            if(mode != 0 && this.panMode == 1) {
                flagA = 1;
            }
        }

        if(mode != 0 && this.panMode == 2) {
            updateIdle(false);
        } else {
            updateIdle(true);
        }

        if(flagA != 0 && this.overlay != null) {
            this.overlay.repaint();
        }

    }

    public final void setNavigating(boolean navigating) {
        routing = navigating;
        if(!navigating) {
            resetRouting();
            TimerThread.cancel(gpsTimer);
        }
    }

    // Counts position updates without movement and reports when the idle threshold is reached
    private static void updateIdle(boolean idle) {
        if(stateListener == null) {
            return;
        }

        if(idle) {
            if(!idleTriggered) {
                if(idleCounter > idleThreshold) {
                    idleCounter = 0;
                    return;
                }

                if(idleThreshold > 0 && idleCounter == idleThreshold) {
                    stateListener.onStateChanged(true);
                    idleTriggered = true;
                }
            }
        } else {
            idleCounter = 0;
            if(idleTriggered) {
                stateListener.onStateChanged(false);
                idleTriggered = false;
            }
        }
    }

    /** The map is hidden or the program ends: the tile cache stops telling it of arriving tiles. */
    public final void dispose() {
        releaseTiles();
    }

    /** Drawn as a screen's background (a Border): the map at the bounds' size. */
    public final void draw(Canvas2 canvas, Bounds bounds) {
        paint(canvas, bounds);
    }

    public final void paint(Canvas2 canvas, Bounds bounds) {
        if(bounds != null) {
            this.viewWidth = bounds.width();
            viewHeight = bounds.height();
            updateOrigin();
        }

        MapCanvas self = this;
        if(!navPanel.isOpen() || zoomAnimation >= 0) {
            int allDone = 1;
            int clipTop = canvas.getClipY();
            int clipHeight = canvas.getClipHeight();
            for(int row = 0; row < tileRows; row++) {
                Tile tile;
                // Skip rows that are entirely outside the visible clip region
                if((tile = self.tiles[row * tileCols]) != null) {
                    int originY;

                    if((originY = GeoMath.unpackY(GeoMath.unoffsetPacked(GeoMath.unpackX(tile.origin),
                                GeoMath.unpackY(tile.origin),
                                tile.zoom, self.centerPoint))) + 64 < clipTop || originY > clipTop + clipHeight) {
                        continue;
                    }
                }

                for(int col = 0; col < tileCols; col++) {
                    int index = row * tileCols + col;
                    Tile cell;
                    if((cell = self.tiles[index]) != null && cell.layerImages[0] != null) {
                        boolean ready = cell.drawLayer(0, canvas, self.centerPoint);
                        allDone &= self.dirty && ready ? 1 : 0;

                        if(AppSettings.showDebugOverlay) {
                            long packed;
                            int cx = GeoMath.unpackX(packed = GeoMath.unoffsetPacked(
                                    GeoMath.unpackX(cell.origin),
                                    GeoMath.unpackY(cell.origin),
                                    self.zoomShift,
                                    self.centerPoint));
                            int cy = GeoMath.unpackY(packed);

                            canvas.setColor(0);
                            canvas.drawRect(cx, cy, 64, 64);
                            if(cell.hasExtra) {
                                canvas.setColor(52224);
                                canvas.fillRectAlpha(cx, cy, 64, 64, (byte)-126);
                            }

                            BaseFont savedFont = canvas.getFont();
                            canvas.setFont(BitmapFont.createFont("size=exsmall,style=plain"));
                            canvas.drawString("x" + cell.tileX, cx, cy);
                            canvas.drawString("y" + cell.tileY, cx, cy + 13);
                            canvas.drawString("z" + cell.zoom, cx, cy + 26);
                            canvas.setFont(savedFont);
                        }

                        for(int layer = 1; layer < 4; layer++) {
                            if(cell.layerImages[layer] != null) {
                                cell.drawLayer(layer, canvas, self.centerPoint);
                            }
                        }
                    }
                }
            }

            if(self.navPanel.isOpen() && allDone != 0) {
                self.dirty = false;
            }
        }

        if(app.navigationEngine.isConnected() && app.isNavigationActive()) {
            BaseImage pedImage;
            int halfW = (pedImage = ImageLoader.loadImage("/i/map/ped_maneuver.png", true)).getWidth() >> 1;
            int halfH = pedImage.getHeight() >> 1;
            // at the current position: the map's own position, which each fix moves
            long packed = GeoMath.unoffsetPacked(GeoMath.unpackX(self.lastFix.packedLocation),
                    GeoMath.unpackY(self.lastFix.packedLocation),
                    self.zoomShift, self.centerPoint);
            canvas.drawImage(pedImage, GeoMath.unpackX(packed) - halfW, GeoMath.unpackY(packed) - halfH);
        }

        if(this.tileCache.hasTrack()) {
            drawCells(canvas);
        }
        drawTiles(canvas);
        if(gpsState != 2) {
            drawCursor(canvas);
        }

        if(app.navigationEngine.isConnected() && self.app.isNavigationActive() && self.app.routeIndex >= 0) {
            long packed = GeoMath.unoffsetPacked(self.app.startupStep, self.app.routeStep,
                    self.zoomShift, self.centerPoint);
            int heading;
            int angle;
            // Arrow images exist per 6 degrees within a quadrant; the rest is rotation
            int iconAngle = ((angle = ((heading = self.app.routeIndex) + 360) % 360) + 3) / 6 * 6;

            BaseImage arrowBase;
            BaseImage arrow;
            int halfArrow = (arrow = (arrowBase = ImageLoader.loadImage(ArrowPaths.arrowPaths[iconAngle % 90 / 6], true)).rotate(iconAngle - iconAngle % 90)).getWidth() >> 1;
            canvas.drawImage(arrow, GeoMath.unpackX(packed) - halfArrow, GeoMath.unpackY(packed) - halfArrow);
        }

        drawLabels(canvas);

        if(this.displayMode == 2 || this.renderMode == 3) {
            if(this.panMode == 1) {
                boolean skip = false;
                if(this.navPanel.isOpen() && zoomAnimation != 0) {
                    skip = true;
                }

                if(!skip) {
                    MapObject focus = null;
                    if(self.renderMode == 3) {
                        if(self.highlightedItem != null) {
                            focus = self.highlightedItem;
                        }
                    } else if(cursorImage != null && (
                                    self.focusedItem == null || (((Sprite) self.focusedItem).kind == 111 && !AppSettings.trafficEnabled))) {

                        int x = self.viewWidth - cursorImage.getWidth() >> 1;
                        int y = self.viewHeight - cursorImage.getHeight() >> 1;
                        int clipTop = canvas.getClipY();
                        int clipHeight = canvas.getClipHeight();
                        if(y + cursorImage.getHeight() > clipTop && y < clipTop + clipHeight) {
                            canvas.drawImage(cursorImage, x, y);
                        }
                    } else if(self.focusedItem != null) {
                        if(((Sprite) self.focusedItem).kind != 111 || AppSettings.trafficEnabled) {
                            focus = self.focusedItem;
                        }
                    }

                    if(focus != null) {
                        long packed;
                        int cx = GeoMath.unpackX(packed = GeoMath.unoffsetPacked(GeoMath.unpackX(focus.worldPosition), GeoMath.unpackY(focus.worldPosition), self.zoomShift, this.centerPoint));
                        int cy = GeoMath.unpackY(packed);
                        canvas.drawImage(cursorLeftTop, cx - 4 - cursorLeftBottom.getWidth(), cy - 4 - cursorRightTop.getHeight());
                        canvas.drawImage(cursorRightTop, cx + 4, cy - 4 - cursorRightTop.getHeight());
                        canvas.drawImage(cursorLeftBottom, cx - 4 - cursorLeftBottom.getWidth(), cy + 4);
                        canvas.drawImage(cursorRightBottom, cx + 4, cy + 4);
                    }
                }
            }

            if(ResourceManager.getInstance().getSettings().getBoolean("DISPLAY_COMPASS")) {
                if(self.compassImage != null) {
                    int top = 4;
                    if(self.navPanel != null && self.navPanel.isOpen()) {
                        top = 4 + (self.navPanel.getBarSize() + self.navPanel.slideY);
                    }

                    int clipTop = canvas.getClipY();
                    int clipHeight = canvas.getClipHeight();
                    if(top + self.compassImage.getHeight() > clipTop && top < clipTop + clipHeight) {
                        canvas.drawImage(self.compassImage, self.viewWidth - self.compassImage.getWidth() - 4, top);
                    }
                }
            }
        }

        if(AppSettings.showDebugOverlay) {
            canvas.setColor(65535);
            canvas.fillRect(30, 60, 150, 80);
            canvas.setColor(0);
            BaseFont savedFont = canvas.getFont();
            canvas.setFont(BitmapFont.createFont("size=exsmall,style=plain"));
            canvas.drawString("storage stats", 30, 60);
            canvas.drawString("status=" + (this.tileCache.getPersistent() ? "on" : "off"), 30, 73);
            canvas.drawString("max=" + TileStorage.maxSize, 30, 86);
            canvas.drawString("used=" + TileStorage.getInstance((MainApp) null).getTime(), 30, 99);
            canvas.drawString("Tcount=" + TileStorage.getInstance((MainApp) null).getHeight(), 30, 112);
            canvas.drawString("STcount=" + TileStorage.getInstance((MainApp) null).getWidth(), 30, 125);
            canvas.setFont(savedFont);
        }

        if(ServerParams.enabled) {
            if(ServerParams.sessionToken != null) {
                canvas.setColor(16777215);
                canvas.fillRect(20, 40, BaseFont.getDefault().stringWidth(ServerParams.sessionToken) + 4, BaseFont.getDefault().getHeight() + 4);
                canvas.setFont(BaseFont.getDefault());
                canvas.setColor(0);
                canvas.drawString(ServerParams.sessionToken, 20, 42);
            }
        }

        if(navPanel.isOpen()) {
            if(overlay != null && zoomAnimation != 0) {
                int shift = zoomAnimation > 0 ? zoomAnimation : -zoomAnimation;

                int w = self.viewWidth >> shift;
                int h = self.viewHeight >> shift;
                int offX = self.viewWidth - w >> 1;
                int offY = self.viewHeight - h >> 1;

                if(zoomAnimation < 0) {
                    canvas.setColor(12303308);
                    canvas.fillRect(self.overlay.getX(), self.overlay.getY(), self.viewWidth, self.viewHeight);
                    canvas.drawRGB(snapshotPixels, 0, self.overlay.getX(), self.overlay.getY(), self.viewWidth, self.viewHeight, true);
                } else {
                    canvas.setColor(0);
                    canvas.drawRect(offX, offY, w, h);
                }
            }
            navPanel.paint(canvas);
        }
    }

    private void drawLabels(Canvas2 canvas) {
        if(labels == null || labels.isEmpty() || !labelsReady) {
            return;
        }

        int size = labels.size();
        for(int idx = 0; idx < size; idx++) {
            PinMarker marker = (PinMarker) labels.elementAt(idx);
            marker.paint(canvas);
        }
    }

    public final Vector showRoute(Place place, Vector points, byte mode) {
        Vector result;
        return result = layoutItems(place, points, mode, (byte)119);
    }

    public final Vector showAlternates(Place center, Vector points, byte mode) {
        this.highlightedItem = null;

        Vector result;
        return result = layoutItems(center, points, mode, (byte)118);
    }

    private Vector layoutItems(Place place, Vector points, byte mode, byte category) {
        if(place == null) {
            return null;
        }
        if(points == null || points.size() == 0) {
            return points;
        }

        setCenterPoint(place);
        points.addElement(place);
        Margins fitted = expandBounds(GeoMath.boundsOf(points), place);
        points.removeElement(place);

        if(mode == 2) {
            setZoomShift(zoomForBounds(fitted.top, fitted.bottom, fitted.left, fitted.right));
        }

        updateOrigin();
        int size = points.size();
        Vector visible = new Vector();

        for(int idx = 0; idx < size; idx++) {
            Place item;
            long packed = GeoMath.unoffsetPacked(
                    GeoMath.unpackX((item = (Place)points.elementAt(idx)).packedLocation),
                    GeoMath.unpackY(item.packedLocation),
                    zoomShift,
                    centerPoint);
            if(padLeft < GeoMath.unpackX(packed) && GeoMath.unpackX(packed) < viewWidth - padRight && padTop < GeoMath.unpackY(packed)
                   && GeoMath.unpackY(packed) < viewHeight - padBottom) {
                visible.addElement(item);
            }
        }

        if(visible.isEmpty()) {
            if(mode == 0) {
                return null;
            }

            if(mode == 1) {
                Place nearest = nearestItem(points, GeoMath.unpackX(place.packedLocation), GeoMath.unpackY(place.packedLocation));
                Vector pair;
                (pair = new Vector(2)).addElement(place);
                pair.addElement(nearest);
                Margins pairBounds;
                Margins fitted2 = expandBounds(pairBounds = GeoMath.boundsOf(pair), place);
                int oldZoom = zoomShift;
                this.setZoomShift(zoomForBounds(fitted2.top, fitted2.bottom, fitted2.left, fitted2.right));
                this.updateOrigin();
                if(oldZoom != zoomShift) {
                    visible = new Vector();

                    for(int idx = 0; idx < points.size(); ++idx) {
                        Place item;
                        long packed = GeoMath.unoffsetPacked(
                                GeoMath.unpackX((item = (Place)points.elementAt(idx)).packedLocation),
                                GeoMath.unpackY(item.packedLocation),
                                zoomShift,
                                centerPoint);
                        if(padLeft < GeoMath.unpackX(packed) && GeoMath.unpackX(packed) < viewWidth - padRight && padTop < GeoMath.unpackY(packed)
                               && GeoMath.unpackY(packed) < viewHeight - padBottom) {
                            visible.addElement(item);
                        }
                    }
                }
            }
        }

        Vector result = visible;
        buildItems(sortByScore(visible), category, zoomShift);
        onViewChanged();
        return result;
    }

    private void buildItems(Vector items, byte category, int scrollShift) {
        int size;
        MapObject[] built = new MapObject[size = items.size()];

        for(int idx = 0; idx < size; idx++) {
            Place item;
            int px = GeoMath.shiftForZoom((long) GeoMath.unpackX((item = (Place)items.elementAt(idx)).packedLocation), scrollShift);
            int py = GeoMath.shiftForZoom((long) GeoMath.unpackY(item.packedLocation), zoomShift);
            PlaceKey key = new PlaceKey(px, py, (short) zoomShift);
            built[idx] = new MapObject(category, item, key);
        }

        switch(category) {
            case 118:
                this.alternateArray = built;
                this.alternateItems = items;
                break;
            case 119:
                this.routeArray = built;
                this.routeItems = items;
                return;
            default:
                break;
        }
    }

    private static Vector sortByScore(Vector input) {
        int size = input.size();
        Vector remaining = new Vector(size);
        Vector sorted = new Vector(size);

        int i;
        for(i = 0; i < size; ++i) {
            remaining.addElement(input.elementAt(i));
        }

        for(i = 0; i < size; ++i) {
            int best = 0;
            Place bestItem = null;
            int remSize = remaining.size();

            for(int n = 0; n < remSize; ++n) {
                Place candidate;
                int score;
                if((score = GeoMath.unpackY((candidate = (Place)remaining.elementAt(n)).packedLocation)) > best) {
                    best = score;
                    bestItem = candidate;
                }
            }

            sorted.addElement(bestItem);
            remaining.removeElement(bestItem);

        }

        return sorted;
    }

    private static Margins expandBounds(Margins bounds, Place place) {
        int top = bounds.top;
        int left = bounds.left;
        int bottom = bounds.bottom;
        int right = bounds.right;
        int px = GeoMath.unpackX(place.packedLocation);
        int py;
        int dTop;
        if((dTop = (py = GeoMath.unpackY(place.packedLocation)) - top) < 0) {
            dTop = -dTop;
        }

        int dBottom;
        if((dBottom = bottom - py) < 0) {
            dBottom = -dBottom;
        }

        if(dTop > dBottom) {
            bottom = py + dTop;
        } else {
            top = py - dBottom;
        }

        int absA = Math.abs(px - left);
        int absB = Math.abs(right - px);
        if(absA > absB) {
            right = px + absA;
        } else {
            left = px - absB;
        }

        Margins result;
        return result = new Margins(top, bottom, left, right);
    }

    private static Place nearestItem(Vector items, int cx, int cy) {
        Place best = null;
        int bestDist = Integer.MAX_VALUE;
        int size = items.size();

        for(int idx = 0; idx < size; ++idx) {
            Place item = (Place)items.elementAt(idx);
            int dist;
            if((dist = GeoMath.distanceMeters(cx, cy, GeoMath.unpackX(item.packedLocation), GeoMath.unpackY(item.packedLocation))) <= bestDist) {
                best = item;
                bestDist = dist;
            }
        }

        return best;
    }

    public static void setStateListener(StateListener listener, int threshold) {
        stateListener = listener;
        idleThreshold = threshold;
        idleCounter = 0;
        idleTriggered = false;
    }

    public static void setMapListener(MapListener listener) {
        mapListener = listener;
    }

    public abstract void onTapPoint(Place place, int dx, int dy);

    public final void addItemNear(Place place) {
        if(alternateArray != null) {
            for(int idx = 0; idx < alternateArray.length; idx++) {
                if(alternateArray[idx].getTile().isSameClass(place)) {
                    highlightedItem = alternateArray[idx];
                    break;
                }
            }
        }

        if(routeArray != null) {
            for(int idx = 0; idx < routeArray.length; idx++) {
                if(routeArray[idx].getTile().isSameClass(place)) {
                    highlightedItem = routeArray[idx];
                    return;
                }
            }
        }
    }

    private void updateFocus(boolean force) {
        // While the map pans to a place (rectActive) the cursor is in transit: the place it passes,
        // or the one it leaves, is not focused; the focus is found again once the map has landed.
        if(renderMode == 3 || rectActive) {
            return;
        }
        if(tilesLoaded && tilesReady && mapListener != null) {
            MapObject previous = this.focusedItem;
            MapObject found;
            if(!keyRepeat) {
                this.focusedItem = null;
                MapObject candidate = null;

                // Widen the search radius step by step until something is hit
                search:
                for(int radiusStep = 0; radiusStep <= 10; radiusStep++) {
                    if(this.alternateArray != null) {
                        for(int n = 0; n < this.alternateArray.length; n++) {
                            candidate = nearestOf(this.alternateArray, radiusStep + 8 << this.zoomShift);
                        }
                    }

                    if(candidate == null && this.routeArray != null) {
                        for(int n = 0; n < this.routeArray.length; n++) {
                            candidate = nearestOf(this.routeArray, radiusStep + 8 << this.zoomShift);
                        }
                    }

                    if(candidate == null) {
                        int center = this.findTileIndex();

                        for(int row = 0; row < 3; row++) {
                            for(int col = 0; col < 3; col++) {
                                int slot;
                                if((slot = center + (row - 1) * tileCols + (col - 1)) < 0 || slot >= this.tiles.length) {
                                    candidate = null;
                                    break search;
                                }
                                Tile tile = this.tiles[slot];
                                MapObject[] objects;
                                for(int layer = 6; layer >= 0
                                        && (candidate = nearestOf(objects = (MapObject[])tile.objects[layer], radiusStep + 8 << this.zoomShift)) == null; layer--) {
                                }
                                if(candidate != null) {
                                    break;
                                }
                            }
                            if(candidate != null) {
                                break;
                            }
                        }
                    }

                    if(candidate != null) {
                        break;
                    }
                }
                found = candidate;
            } else {
                found = null;
            }

            this.focusedItem = found;
            if(this.focusedItem != previous || force) {
                if(previous != null && !previous.isSameObject(this.focusedItem)) {
                    mapListener.onMapMoved();
                }

                if(this.focusedItem != null && (((Sprite) this.focusedItem).kind != 111 || AppSettings.trafficEnabled)) {
                    mapListener.onFocus(this.focusedItem);
                }
            }
        }
    }

    private static MapObject nearestOf(MapObject[] objects, int radius) {
        int bestIndex = -1;
        MapObject result = null;
        if(objects != null) {
            int cx = GeoMath.unpackX(cursorPoint.packedLocation);
            int cy = GeoMath.unpackY(cursorPoint.packedLocation);

            for(int n = objects.length - 1; n >= 0; --n) {
                MapObject candidate = objects[n];
                int left = GeoMath.unpackX(candidate.worldPosition) - radius;
                int right = GeoMath.unpackX(candidate.worldPosition) + radius;
                int top = GeoMath.unpackY(candidate.worldPosition) - radius;
                int bottom = GeoMath.unpackY(candidate.worldPosition) + radius;
                boolean inside;
                if((inside = cx >= left && cx <= right && cy >= top && cy <= bottom)) {
                    bestIndex = n;
                    break;
                }
            }

            if(bestIndex >= 0) {
                result = objects[bestIndex];
            }

            return result;
        }
        return result;
    }


    private int findTileIndex() {
        int index = -1;
        int cellX = GeoMath.shiftForZoom((long) GeoMath.unpackX(cursorPoint.packedLocation), zoomShift);
        int cellY = GeoMath.shiftForZoom((long) GeoMath.unpackY(cursorPoint.packedLocation), zoomShift);

        for(int idx = 0; idx < tiles.length; idx++) {
            if(tiles[idx].tileX == cellX && tiles[idx].tileY == cellY) {
                index = idx;
                break;
            }
        }
        return index;
    }

    public final Place getLastFix(boolean copy) {
        if(copy) {
            savedFix.copyFrom(lastFix);
        }
        return lastFix.copy();
    }

    public final Margins getBounds(boolean normalized) {
        long cornerA = GeoMath.offsetPacked(viewWidth, viewHeight, zoomShift, centerPoint);
        Margins result;
        if(normalized) {
            long pa = GeoMath.normalizePacked(centerPoint);
            long pb = GeoMath.normalizePacked(cornerA);
            result = new Margins(GeoMath.unpackY(pa), GeoMath.unpackY(pb),
                    GeoMath.unpackX(pa), GeoMath.unpackX(pb));
        } else {
            result = new Margins(GeoMath.unpackY(centerPoint), GeoMath.unpackY(cornerA),
                    GeoMath.unpackX(centerPoint), GeoMath.unpackX(cornerA));
        }
        return result;
    }

    public final void onPointerPress(Place place, byte mode) {
        setPointerPress(place, mode, false);
    }

    public final void setPointerPress(Place place, byte mode, boolean deferred) {
        this.pendingCenter = place;
        this.setPanMode((byte)1);
        this.pinMode = mode;

        long target = GeoMath.unoffsetPacked(GeoMath.unpackX(place.packedLocation),
                                           GeoMath.unpackY(place.packedLocation),
                                           this.zoomShift, this.centerPoint);
        if(cursorPoint == null) {
            this.pendingPlace(place, mode);
        } else if(deferred || this.overlay == null || !(this.overlay instanceof MapPanel)) {
            this.pendingPlace(place, this.pinMode);
        } else {
            long current;
            int dx = GeoMath.unpackX(current = GeoMath.unoffsetPacked(GeoMath.unpackX(cursorPoint.packedLocation),
                        GeoMath.unpackY(cursorPoint.packedLocation),
                        this.zoomShift, this.centerPoint)) - GeoMath.unpackX(target);
            int dy = GeoMath.unpackY(current) - GeoMath.unpackY(target);
            if(dx == 0 && dy == 0) {
                this.pendingPlace(place, this.pinMode);
            } else {
                int absX = dx >= 0 ? dx : dx * -1;
                int absY = dy >= 0 ? dy : dy * -1;
                int limit = ((MapPanel)this.overlay).maxSize << 1;
                if(absX <= limit && absY <= limit) {
                    this.setPanMode((byte)1);
                    this.animatePan(GeoMath.unpackX(current), dx, GeoMath.unpackY(current), dy);
                } else {
                    this.pendingPlace(place, this.pinMode);
                }
            }
        }
    }

    private void pendingPlace(Place place, byte mode) {
        this.setPanMode(mode);
        if(place != null) {
            this.setCenterPoint(place);
        }

        this.pendingCenter = null;
    }

    private void animatePan(int x, int dx, int y, int dy) {
        if(this.overlay != null && this.overlay instanceof MapPanel) {
            this.rectLeft = x;
            this.rectTop = y;
            this.rectRight = x + dx;
            this.rectBottom = y + dy;
            this.rectActive = true;
            MapPanel mapPanel;
            (mapPanel = (MapPanel)this.overlay).moveTo(x, dx, y, dy);
            return;
        }
        this.resetRect();
    }

    public final void setRectStart(int x, int y) {
        this.rectLeft = x;
        this.rectTop = y;
    }

    /** A pan's rectangle, once its animation has ended, is cleared by landing on its place; without one there is nothing to clear. */
    public final void clearRect() {
        if(this.rectActive) {
            this.resetRect();
        }
    }

    public final void resetRect() {
        this.rectLeft = -1;
        this.rectTop = -1;
        this.rectRight = -1;
        this.rectBottom = -1;
        this.rectActive = false;
        if(this.pinMode == 2) {
            this.pendingPlace(this.getLastFix(true), this.pinMode);
        } else {
            this.pendingPlace(this.pendingCenter, this.pinMode);
        }

        pressState = 0;
        if(mapListener != null) {
            mapListener.onRectReset();
        }
    }

    // Builds the order in which grid cells are loaded: a spiral outward from the centre cell
    private static boolean buildSpiral(int rows, int cols) {
        spiralOrder = new int[rows * cols];
        int[] seen = new int[rows * cols];
        int count = 0;

        for(int idx = 0; idx < spiralOrder.length; ++idx) {
            spiralOrder[idx] = -1;
            seen[idx] = -1;
        }

        int side;
        int center = (side = rows < cols ? rows : cols) * side >> 1;
        int diff;
        if((diff = cols - rows) > 0) {
            center = cols * rows >> 1;
        }

        if(diff == 0 && side >> 1 << 1 == side) {
            center++;
        }

        if(center * 10 / cols == center / cols * 10) {
            center += cols >> 1;
        }

        int rings = side + 1 >> 1;
        int[] dirA = {-cols, -1, cols, 1};
        int[] dirB = {-1, cols, 1, -cols};

        for(int ring = 0; ring < rings; ring++) {
            if(ring == 0) {
                int cell = center;
                spiralOrder[count] = cell;
                seen[cell] = count;
                ++count;
            } else {
                int offB = 0;
                int stepLen = 1;
                int sign = 1;
                for(int seg = 0; seg < ring * 2; seg++) {
                    int len = ring;
                    for(int d = 0; d < dirA.length; d++) {
                        int cell = center + len * dirA[d] + offB * dirB[d];
                        spiralOrder[count] = cell;
                        seen[cell] = count;
                        ++count;
                    }
                    offB += sign * stepLen;
                    stepLen++;
                    sign = -sign;
                }
            }
        }

        if(diff > 0) {
            for(int idx = 0; idx < rows; idx++) {
                int cell = idx * cols;
                spiralOrder[count] = cell;
                seen[cell] = count;
                ++count;
            }
        } else if(diff < 0) {
            for(int idx = 0; idx < cols; idx++) {
                int cell = rows * (cols - 1) + idx + 1;
                spiralOrder[count] = cell;
                seen[cell] = count;
                ++count;
            }
        }

        if(count < seen.length - 1) {
            for(int idx = 0; idx < seen.length; idx++) {
                if(seen[idx] == -1) {
                    spiralOrder[count] = idx;
                    seen[idx] = count;
                    ++count;
                }
            }
        }

        if(count < seen.length - 1) {
            return false;
        }
        for(int idx = 0; idx < seen.length; idx++) {
            if(spiralOrder[idx] < 0 || seen[idx] < 0) {
                return false;
            }
        }
        return true;
    }

    public final void onTileReady(Tile tile) {
        if(tile != null) {
            if(tile.tileX >= tileOriginX && tile.tileX < tileOriginX + tileCols
                      && tile.tileY >= tileOriginY && tile.tileY < tileOriginY + tileRows) {
                tile.updateLayers();
                if(this.overlay != null) {
                    long packed;
                    int cx = GeoMath.unpackX(packed = GeoMath.unoffsetPacked(GeoMath.unpackX(tile.origin), GeoMath.unpackY(tile.origin), tile.zoom, this.centerPoint));
                    int cy = GeoMath.unpackY(packed);
                    this.overlay.repaint();
                    return;
                }
            }
        } else {
            overlay.repaint();
        }
    }

    /** The cache was cleared or its tiles changed all at once: the whole map is repainted. */
    public final void onClear() {
        if(overlay != null) {
            onTileReady(null);
        }
    }

    /** A pin finished dropping (PinMarker tells its TickListener): the next one drops. */
    public final void tick() {
        loadNextLabel();
    }

    public static String getCurrentLabel() {
        return labelBuffer != null && labelBuffer.length > 0 && labelBuffer[0] != '-' ? new String(labelBuffer) : null;
    }

    public final byte computeTileState() {
        if(!AppSettings.debugMode) {
            return 4;
        }
        int state = -1;
        boolean unknownFlag = false;

        for(int idx = 0; idx < this.tiles.length; idx++) {
            byte tileState;

            if((tileState = (byte) this.tiles[idx].loadStage) == 6) {
                return 6;
            }

            if(tileState == 7) {
                unknownFlag = true;
            } else {
                // States advance in the order 4, 3, 5, 1; later states may be reached directly
                switch(state) {
                    case -1:
                        if(tileState == 4) {
                            state = 4;
                            continue;
                        }
                    case 4:
                        if(tileState == 3) {
                            state = 3;
                            continue;
                        }
                    case 3:
                        if(tileState == 5) {
                            state = 5;
                            continue;
                        }
                    case 5:
                        if(tileState == 1) {
                            state = 1;
                            continue;
                        }
                        break;
                    case 1:
                        break;
                    default:
                        continue;
                }

                if(tileState == 7) {
                    state = 7;
                }
            }
        }

        if(unknownFlag) {
            return 7;
        }
        return (byte)state;
    }

    static Object lockOf(MapCanvas canvas) {
        return canvas.lock;
    }

    static boolean isNotified(MapCanvas canvas) {
        return canvas.notified;
    }

    static boolean clearNotified(MapCanvas canvas, boolean value) {
        canvas.notified = false;
        return false;
    }

    static void reloadTiles(MapCanvas canvas, boolean value) {
        canvas.loadTiles(true);
    }
}
