package inca.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.BaseImage;
import app.core2.HttpConnection2;
import app.core2.TimerThread;
import app.map.PlaceKey;
import app.map.Tile;
import app.map.util.GeoMath;
import app.net.HttpLink;
import app.network.RequestDispatcher;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StandInServer;
import testutil.Emu;

/**
 * The map's tile cache against the stand-in server: the tiles a 240x320 view shows at a zoom are
 * asked for (request 18), arrive, and draw; a tile evicted from the view is drawn again from its data.
 */
public class TileCacheTest {
    static final int ZOOM = 2;
    /** What MapCanvas asks for: the base image and the places (its lastRenderFlags). */
    static final int MASK = 0x10001;

    static StandInServer server;
    static HttpConnection2 link;
    static final BlockingQueue<Tile> ready = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        Emu.init();
        server = new StandInServer(0, null);
        server.start();
        link = (HttpConnection2) Proxy.newProxyInstance(HttpConnection2.class.getClassLoader(),
                new Class[] {HttpConnection2.class}, (p, m, a) -> {
                    if (m.getName().equals("open")) return new HttpLink((String) a[0], (Integer) a[1], (Boolean) a[2]);
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return r == byte.class ? (Object) (byte) 0 : null;
                });
        RequestDispatcher dispatcher = RequestDispatcher.initialize(null, link, "http://127.0.0.1:" + server.port(), 2, 4, true, false, false);
        java.lang.reflect.Field keepAlive = RequestDispatcher.class.getDeclaredField("keepAlive");
        keepAlive.setAccessible(true);
        keepAlive.set(dispatcher, false);               // no display: callbacks run on the workers
        RequestDispatcher.defaultPriority = -1;
        TimerThread.start(0);
    }

    /** A new process-wide cache (one per process: this test's) over the store, null for none. */
    static TileCacheApi newCache(app.ui.Renderer store) {
        TileCache.instance = null;
        TileCacheApi cache = TileCache.create(store, link);
        // the window MapCanvas keeps: its grid of tiles
        cache.setListener(new TileListener() {
            public void onTileReady(Tile tile) { ready.add(tile); }
            public void onClear() {}
        }, 30);
        ready.clear();
        return cache;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The grid MapCanvas lays over a 240x320 view centred on the town at ZOOM: 5 by 6 tiles. */
    static final long CENTRE = GeoMath.latLonToPacked(52093100, 5118200); // Harbour Fish Restaurant

    static PlaceKey[] visibleTiles() {
        long centre = CENTRE;
        int cols = (240 + 63) / 64 + 1;
        int rows = (320 + 63) / 64 + 1;
        int left = GeoMath.shiftForZoom((long) (GeoMath.unpackX(centre) - (120 << ZOOM)), ZOOM);
        int top = GeoMath.shiftForZoom((long) (GeoMath.unpackY(centre) - (160 << ZOOM)), ZOOM);
        PlaceKey[] keys = new PlaceKey[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                keys[r * cols + c] = new PlaceKey(left + c, top + r, (short) ZOOM);
            }
        }
        return keys;
    }

    static Set<PlaceKey> await(int n) throws InterruptedException {
        Set<PlaceKey> got = new HashSet<>();
        for (Tile t; got.size() < n && (t = ready.poll(10, TimeUnit.SECONDS)) != null; ) got.add(new PlaceKey(t.tileX, t.tileY, t.zoom));
        return got;
    }

    /** Draws the tile's base layer as MapCanvas does and counts the colours on it. */
    static int colours(Tile t) {
        BaseImage img = BaseImage.create(64, 64, 0xFFFFFFFF);
        t.updateLayers();
        t.drawLayer(0, img.getGraphics(), t.origin);
        Set<Integer> seen = new HashSet<>();
        for (int p : img.getRGB()) seen.add(p);
        return seen.size();
    }

    @Test
    public void visibleTilesAreAskedOfTheServerArriveAndDraw_andAnEvictedTileIsDrawnAgainFromItsData() throws Exception {
        TileCacheApi cache = newCache(null);
        PlaceKey[] keys = visibleTiles();
        for (PlaceKey k : keys) cache.fetch(k, MASK, false, 0);
        Set<PlaceKey> got = await(keys.length);
        assertEquals(keys.length, got.size());
        int drawn = 0;
        for (PlaceKey k : keys) {
            Tile t = cache.getEntry(k);
            assertNotNull(t.layerData[0]);
            if (colours(t) > 1) drawn++;
        }
        assertTrue("tiles with streets drawn: " + drawn, drawn > 0);

        // Evicted (it left the view), the tile drops its image but keeps its data and stays
        // cached: fetched again it is drawn from that data, with no new request.
        Tile town = cache.getEntry(new PlaceKey(GeoMath.shiftForZoom((long) GeoMath.unpackX(CENTRE), ZOOM),
                GeoMath.shiftForZoom((long) GeoMath.unpackY(CENTRE), ZOOM), (short) ZOOM));
        assertTrue(colours(town) > 1);
        cache.evict(town);
        assertNull(town.layerImages[0]);
        ready.clear();
        assertTrue(cache.fetch(town, MASK, false, 0) == town);
        assertNotNull(town.layerImages[0]);
        assertTrue(colours(town) > 1);
        assertNull(ready.poll(1, TimeUnit.SECONDS));
    }

    /**
     * With a window as large as the 159 tiles the cache keeps, a tile over it is evicted once its
     * requests are done: the count drops below 160 (the eviction does not spin on zero).
     */
    @Test
    public void aCacheOneTileOverALargeWindowEvictsBelow160() throws Exception {
        TileCacheApi cache = newCache(null);
        cache.setListener(new TileListener() {
            public void onTileReady(Tile tile) { ready.add(tile); }
            public void onClear() {}
        }, 159);
        int x = GeoMath.shiftForZoom((long) GeoMath.unpackX(CENTRE), ZOOM) - 6;
        int y = GeoMath.shiftForZoom((long) GeoMath.unpackY(CENTRE), ZOOM) - 6;
        for (int i = 0; i < 161; i++) cache.fetch(new PlaceKey(x + i % 13, y + i / 13, (short) ZOOM), MASK, false, 0);
        java.lang.reflect.Field f = TileCache.class.getDeclaredField("tiles");
        f.setAccessible(true);
        java.util.Hashtable tiles = (java.util.Hashtable) f.get(cache);
        for (int i = 0; i < 300 && tiles.size() >= 160; i++) Thread.sleep(100);
        assertTrue("tiles " + tiles.size(), tiles.size() < 160);
        while (ready.poll(2, TimeUnit.SECONDS) != null) { }   // its last replies, before the next test
    }

    /** A fresh TileStorage singleton, as at the next start of the program. */
    static inca.app.settings.TileStorage startStorage(inca.app.MainApp app) throws Exception {
        for (String name : new String[] {"instance", "initialized"}) {
            java.lang.reflect.Field f = inca.app.settings.TileStorage.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("instance") ? null : (Object) false);
        }
        return inca.app.settings.TileStorage.getInstance(app);
    }

    @Test
    public void tilesWrittenThroughTileStorageAreReadBackAfterARestart_notAskedAgain() throws Exception {
        // the phone's file system (MicroEmulator keeps it under user.home) in a folder of this test
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("fs").toString());
        app.storage.MapFileStore files = new app.storage.MapFileStore();
        files.initialize("file:///root1/");             // as BaseMidlet.getTracker does
        inca.app.MainApp app = new inca.app.MainApp((app.core2.Config) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {app.core2.Config.class}, (p, m, a) -> m.getName().equals("getTracker") ? files : null));
        inca.app.settings.TileStorage.flushThreshold = 1;  // a bundle is written at the next wake
        inca.app.settings.TileStorage storage = startStorage(app);
        TileCacheApi first = newCache(storage);
        PlaceKey key = new PlaceKey(GeoMath.shiftForZoom((long) GeoMath.unpackX(CENTRE), ZOOM),
                GeoMath.shiftForZoom((long) GeoMath.unpackY(CENTRE), ZOOM), (short) ZOOM);
        first.fetch(key, MASK, false, 0);
        assertEquals(1, await(1).size());
        // woken, the writer writes the tile's bundle and the index
        for (int i = 0; i < 50 && files.totalSize(new java.util.Hashtable(), new app.map.CacheNode[2]) <= 0; i++) {
            storage.close();
            Thread.sleep(100);
        }

        TileCacheApi second = newCache(startStorage(app));   // the next start: nothing in memory
        Tile tile = second.fetch(key, MASK, false, 0);
        assertNotNull(tile.layerData[0]);
        assertTrue(colours(tile) > 1);
        assertNull(ready.poll(1, TimeUnit.SECONDS));
    }
}
