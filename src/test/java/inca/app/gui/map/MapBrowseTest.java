package inca.app.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Display2;
import app.core.ImageComponent;
import app.core.Scheduler;
import app.core.geom.Bounds;
import app.data.PositionFix;
import app.map.PlaceKey;
import app.map.Tile;
import app.map.util.GeoMath;
import app.place.Place;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.OptionsMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import inca.cache.TileCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Browsing the main map (screen 101) of the MIDlet started headless against the stand-in server, keys pressed on the emulator's display. */
// by name: the map is browsed from the start as it opens before the menu's entries move it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapBrowseTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = testutil.Midlet.start(120000);
    }

    /** Colours on the map as it paints itself on the 240x320 screen. */
    static int colours(MapCanvas map) {
        BaseImage img = BaseImage.create(240, 320, 0xFFFFFFFF);
        map.draw(img.getGraphics(), new Bounds(0, 0, 240, 320));
        Set<Integer> seen = new HashSet<>();
        for (int p : img.getRGB()) seen.add(p);
        return seen.size();
    }

    /** Waits until every tile of the map's 5x6 grid at its zoom is in the tile cache with its image data. */
    static void awaitVisibleTiles(MapCanvas map) throws InterruptedException {
        int missing = -1;
        for (int i = 0; i < 100 && missing != 0; i++) {
            Thread.sleep(100);
            int x0 = GeoMath.shiftForZoom((long) GeoMath.unpackX(map.getCenter()), map.zoomShift);
            int y0 = GeoMath.shiftForZoom((long) GeoMath.unpackY(map.getCenter()), map.zoomShift);
            missing = 0;
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 5; c++) {
                    Tile t = TileCache.getInstance().getEntry(new PlaceKey(x0 + c, y0 + r, (short) map.zoomShift));
                    if (t == null || t.layerData[0] == null) missing++;
                }
            }
        }
        assertEquals("tiles of the view not arrived", 0, missing);
    }

    /** Runs a step on the event thread, where map actions run in the program. */
    static <T> T onEventThread(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<>(step);
        Display2.getInstance().runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void opensOnTheStartPointAndArrowsPanIt_tilesArriveAndDraw_anArrowPansByTheStep_hashAndStarZoomInAndOut_aFixIsDrawn_fireOpensThePlaceUnderTheCursor() throws Exception {
        assertEquals(101, testutil.Midlet.screen());
        MapCanvas map = app.getMapController();
        // it opened with the start radius (1 km) across the 240-pixel width: about 1 m a pixel at zoom 0
        assertEquals(4, map.zoomShift);
        // the first-run roaming notice (shown 2 s after the map) is closed by its key
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        keys(Scheduler.KEY_LEFT_SOFT);
        // without a fix it opens on the customization's start point, and an arrow pans it for good
        CustomizationLoader custom = ResourceManager.getInstance().getSettings();
        long start = GeoMath.latLonToPacked(custom.getInt("INITIAL_MAP_LATITUDE"), custom.getInt("INITIAL_MAP_LONGITUDE"));
        assertEquals(start, MapCanvas.cursorPoint.packedLocation);
        keys(AppScreen.keyRight);
        Thread.sleep(500);
        assertEquals(GeoMath.unpackX(start) + (12 << 4), GeoMath.unpackX(MapCanvas.cursorPoint.packedLocation));
        // centred on the town at zoom 2, as a map action does it
        Place town = new Place((byte) 11);
        town.latitude = 52093100;
        town.longitude = 5118200;
        town.packLocation();
        onEventThread(() -> { app.runMapAction(new MapAction(town, 2, (byte) 1)); return null; });
        assertEquals(2, map.zoomShift);
        awaitVisibleTiles(map);
        for (int i = 0; i < 30 && colours(map) <= 20; i++) Thread.sleep(100);
        assertTrue(colours(map) > 20);

        int shift = map.zoomShift;
        long before = map.getCenter();
        keys(AppScreen.keyRight);
        assertEquals(GeoMath.unpackX(before) + (12 << shift), GeoMath.unpackX(map.getCenter()));
        assertEquals(GeoMath.unpackY(before), GeoMath.unpackY(map.getCenter()));

        // '#' opens the zoom bar a step in; a second later the map takes the zoom and asks for its tiles
        keys('#');
        assertTrue(map.navPanel.isOpen());
        for (int i = 0; i < 30 && map.zoomShift == shift; i++) Thread.sleep(100);
        assertEquals(shift - 1, map.zoomShift);
        awaitVisibleTiles(map);
        keys('*');
        for (int i = 0; i < 30 && map.zoomShift != shift; i++) Thread.sleep(100);
        assertEquals(shift, map.zoomShift);

        // a position fix, as the map screen hands it on (BaseMapScreen.onBack), is drawn where it
        // lies: an image centred there (the shipped marker images are blank placeholders)
        PositionFix fix = new PositionFix();
        fix.latitude = 52094000;
        fix.longitude = 5121000;
        fix.accuracy = 10;
        onEventThread(() -> { app.setGpsFix(fix); return null; });
        long fixAt = GeoMath.latLonToPacked(fix.latitude, fix.longitude);
        Set<Long> centres = new HashSet<>();
        long spot = 0;
        // (drawn again while the zoom's last frames still move the centre)
        for (int i = 0; i < 30 && !centres.contains(spot); i++, Thread.sleep(100)) {
            spot = GeoMath.unoffsetPacked(GeoMath.unpackX(fixAt), GeoMath.unpackY(fixAt), map.zoomShift, map.getCenter());
            centres.clear();
            map.draw(new Canvas2(BaseImage.create(240, 320, 0xFFFFFFFF).getGraphics().getGraphics()) {
                public void drawImage(BaseImage img, int x, int y) {
                    centres.add(GeoMath.packXY(x + (img.getWidth() >> 1), y + (img.getHeight() >> 1)));
                }
            }, new Bounds(0, 0, 240, 320));
        }
        assertTrue(centres.contains(spot));

        // the stand-in's places come with their tiles (chunk 7): the one under the cursor (the
        // town's centre) takes the focus, and fire opens it on the destination screen
        onEventThread(() -> { app.runMapAction(new MapAction(town, 2, (byte) 1)); return null; });
        Place focused = null;
        for (int i = 0; i < 50 && ((focused = map.pickPoint(true)) == null || focused.getName() == null); i++) Thread.sleep(100);
        assertEquals("Harbour Fish Restaurant", focused.getName());
        // the zoom bar is still open from '*': the first fire closes it, the second opens the place
        keys(AppScreen.keyFire);
        for (int i = 0; i < 30 && map.navPanel.isOpen(); i++) Thread.sleep(100);
        keys(AppScreen.keyFire);
        assertEquals(116, testutil.Midlet.screen());
        assertEquals("Harbour Fish Restaurant", app.locationRepository.selectedPlace.getName());
    }

    /** Entries of the map's options menu, opened and picked with the keys, open what their labels name. */
    @Test
    public void optionsMenuEntriesOpenTheScreensTheirLabelsName() throws Exception {
        AppSettings.roamingNoticePending = false;
        String[] labels = {"Details", "Save place", "Share", "Preferences"};
        int[] screens = {140, 115, 117, 113};
        for (int i = 0; i < labels.length; i++) {
            onEventThread(() -> { ScreenManager.hideOverlay(); app.finishScreens(); return null; });
            MainMenu map = (MainMenu) ScreenManager.getCurrentScreen();
            assertEquals(101, map.screenIndex);
            keys(Scheduler.KEY_RIGHT_SOFT);
            OptionsMenu menu = map.optionsMenu;
            for (int n = 0; n < menu.getItems().size()
                    && !labels[i].equals(((ImageComponent) menu.container.getComponent(menu.getFocusIndex())).getText()); n++) {
                keys(AppScreen.keyDown);
            }
            // the open menu's right soft key is its Select
            keys(Scheduler.KEY_RIGHT_SOFT);
            assertEquals(labels[i], screens[i], testutil.Midlet.screen());
        }
        onEventThread(() -> { app.finishScreens(); return null; });
    }
}
