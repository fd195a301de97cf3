package inca.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.connection.CellSource;
import app.core.sensor.DataSource;
import app.core2.HttpConnection2;
import app.data.FixSource;
import app.data.PositionFix;
import app.core.list.RouteList;
import app.map.timing.Scheduler;
import app.map.util.HyphenData;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.network.RequestDispatcher;
import app.place.Place;
import java.lang.reflect.Proxy;
import map.tilecache.BoundingBox;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import server.StandInServer;
import testutil.Emu;

/**
 * Navigation as the program joins it: a route from A to B asked of the stand-in server through
 * SessionController, its turn instructions (GuidanceThread), GPS fixes read by PositionEngine
 * along the route, and a fix away from it.
 */
public class SessionControllerTest {
    static final double[][] ALONG = {
        {52.0900, 5.1100}, {52.0910, 5.1127}, {52.0920, 5.1153}, {52.0930, 5.1180},
        {52.0940, 5.1207}, {52.0950, 5.1233}, {52.0960, 5.1260}, {52.0975, 5.1266},
        {52.0990, 5.1272}, {52.1005, 5.1278}};

    /** Fixes handed out one at a time, stamped 10 s apart and ending now. */
    static final class Fixes implements FixSource {
        final List<double[]> points = new ArrayList<>();
        volatile int read;
        volatile int polls;

        public synchronized int compareFix(PositionFix fix) {
            double[] p = points.get(read);
            fix.latitude = (int) Math.round(p[0] * 1e6);
            fix.longitude = (int) Math.round(p[1] * 1e6);
            fix.fixAge = 1;
            fix.accuracy = 10;
            fix.heading = Integer.MIN_VALUE;
            fix.fixQuality = 100;
            fix.altitude = 9;
            fix.timestamp = System.currentTimeMillis() - 10000L * (ALONG.length - read);
            fix.speedAccuracy = (int) fix.timestamp;
            return ++read;
        }

        public synchronized int getSatellites() {
            polls++;
            return points.size();
        }

        /** Hands out one more fix and waits until the engine has run its cycle on it. */
        void feed(double[] p) throws InterruptedException {
            synchronized (this) {
                points.add(p);
            }
            int n = points.size();
            for (int i = 0; i < 200 && read < n; i++) Thread.sleep(10);
            int after = polls;
            for (int i = 0; i < 200 && polls == after; i++) Thread.sleep(10);
        }

        public void setMode(int mode) {}
        public void reset() {}
        public int getStatus() { return 0; }
        public void start() {}
    }

    /** The voice clip sequences handed to the sound player. */
    static final List<int[]> spoken = new java.util.concurrent.CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object answerOpen) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type, Scheduler.class, DataSource.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "open": return new HttpLink((String) args[0], (Integer) args[1], (Boolean) args[2]);
                        case "openRouteTracker": return answerOpen;
                        case "isAvailable": return true;
                        case "isConnected": return true;    // the sound player is ready
                        case "isValid": spoken.add(Arrays.copyOf((int[]) args[0], (Integer) args[1])); return true;
                        default:
                            Class<?> r = m.getReturnType();
                            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == byte.class ? (Object) (byte) 0 : null;
                    }
                });
    }

    static Place place(double[] p) {
        PositionFix fix = new PositionFix();
        fix.latitude = (int) Math.round(p[0] * 1e6);
        fix.longitude = (int) Math.round(p[1] * 1e6);
        return new Place(fix);
    }

    @Test
    public void routeIsFollowedFixByFixAndAFixAwayAsksForANewRoute() throws Exception {
        Emu.init();                                     // the guidance view draws on a MIDP image
        try (java.io.InputStream in = getClass().getResourceAsStream("/text.bin")) {
            java.io.ByteArrayOutputStream texts = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) texts.write(buf, 0, n);
            StringPool.load(texts.toByteArray());     // the instruction texts
        }
        try (java.io.InputStream in = getClass().getResourceAsStream("/s/sound.bin")) {
            java.io.ByteArrayOutputStream clips = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) clips.write(buf, 0, n);
            HyphenData.loadData(clips.toByteArray());  // the voice clips (SoundResource)
        }
        StandInServer server = new StandInServer(0, null);
        server.start();
        try {
            HttpConnection2 link = stub(HttpConnection2.class, null);
            RequestDispatcher dispatcher = RequestDispatcher.initialize(null, link, "http://127.0.0.1:" + server.port(), 2, 4, true, false, false);
            // no display to defer the callbacks to: they run on the worker threads
            java.lang.reflect.Field keepAlive = RequestDispatcher.class.getDeclaredField("keepAlive");
            keepAlive.setAccessible(true);
            keepAlive.set(dispatcher, false);
            RequestDispatcher.defaultPriority = -1;     // no session yet with this server
            Fixes fixes = new Fixes();
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            PositionListener listener = (PositionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {PositionListener.class}, (p, m, a) -> events.add(m.getName() + (m.getName().equals("onMessage") ? " " + a[0] + " " + a[1] : "")));
            PositionEngine engine = new PositionEngine((DataSource) stub(CellSource.class, fixes));
            SessionController nav = new SessionController(listener, link, (Scheduler) stub(CellSource.class, null), engine);
            engine.start();

            SendOptions options = new SendOptions();
            options.corridorRadius = 50;             // map-matching radii as the JAD gives them
            options.originRadius = options.destinationRadius = 300;
            assertEquals(0, nav.sendMessage(place(ALONG[0]), place(new double[] {52.107, 5.140}), options, (byte) 0, "A-B"));
            awaitEvent(events, "onSensorAttached");
            assertEquals(2, nav.phase);
            int length = nav.primarySample.getRemainingLength();
            assertTrue("length " + length, length > 3000 && length < 3300);
            // its time is the reply's, each street at its own speed (Canal Walk slower than 14 m/s)
            int time = nav.primarySample.getRemainingTime();
            assertTrue("time " + time, time > length / 14 + 30 && time < length / 8);
            // the reply's box (part 18) holds the route, not the streets off it
            for (double[] p : ALONG) assertTrue(nav.isInside((int) Math.round(p[0] * 1e6), (int) Math.round(p[1] * 1e6)));
            assertTrue(nav.isInside(52106000, 5130000));
            assertTrue(!nav.isInside(52100300, 5107000));
            // its line is cut into map tiles for the overlay, and none far off
            BoundingBox box = new BoundingBox();
            nav.primarySample.renderer.boundsOf(box);
            assertTrue(box.maxX > box.minX && box.maxY > box.minY);
            assertTrue(nav.primarySample.renderer.collectTiles(box, 0).size() > 0);
            box.minX += 1000000;
            box.maxX += 1000000;
            assertEquals(null, nav.primarySample.renderer.collectTiles(box, 0));
            // and the tile cache draws it over a map tile it crosses (Harbour Road), in slot 2
            inca.cache.TileCache.instance = null;
            inca.cache.TileCacheApi tiles = inca.cache.TileCache.create(null, link);
            tiles.addOverlay(nav.primarySample);
            long onRoute = app.map.util.GeoMath.latLonToPacked(52093000, 5118000);
            app.map.Tile tile = tiles.fetch(new app.map.PlaceKey(app.map.util.GeoMath.shiftForZoom((long) app.map.util.GeoMath.unpackX(onRoute), 0),
                    app.map.util.GeoMath.shiftForZoom((long) app.map.util.GeoMath.unpackY(onRoute), 0), (short) 0), 0x10001, false, 0);
            assertTrue(tile.layerImages[2] != null);

            // The itinerary (GuidanceThread, started as the app does when the route is shown):
            // left into Canal Walk, right into Station Avenue, the arrival.
            RouteList itinerary = nav.primarySample.updater;
            nav.primarySample.startWorker();
            for (int i = 0; i < 500 && itinerary.size() < 3; i++) Thread.sleep(10);
            assertEquals(3, itinerary.size());
            FileMetadata left = (FileMetadata) itinerary.get(0);
            assertTrue(left.path.endsWith("In 1.3km on Harbour Road, turn left onto Canal Walk"));
            FileMetadata right = (FileMetadata) itinerary.get(1);
            assertTrue(right.path.endsWith("In 1.1km on Canal Walk, turn right onto Station Avenue"));
            assertEquals("Station Avenue", ((FileMetadata) itinerary.get(2)).title);
            assertEquals(23, ((FileMetadata) itinerary.get(2)).priority);
            assertTrue(((FileMetadata) itinerary.get(2)).path.endsWith("on Station Avenue, arrive at your destination"));

            // Along Harbour Road the distance left and the distance to the turn into Canal Walk
            // shrink together, the turn is shown (left, Canal Walk) and spoken; on Canal Walk the
            // next turn is the one into Station Avenue.
            fixes.feed(ALONG[0]);
            fixes.feed(ALONG[1]);                       // the first fixes lock on to the road
            int lastLeft = length;
            int lastToTurn = -1;
            for (int i = 2; i < 6; i++) {
                fixes.feed(ALONG[i]);
                RouteStyle shown = nav.state;
                assertEquals(4, nav.phase);
                assertEquals("Harbour Road", shown.getTitle());
                assertTrue(shown.getColor() <= lastLeft && shown.getWidth() <= shown.getColor());
                if (lastToTurn >= 0) assertEquals(lastLeft - shown.getColor(), lastToTurn - shown.getWidth());
                lastLeft = shown.getColor();
                lastToTurn = shown.getWidth();
                FileMetadata next = (FileMetadata) itinerary.get(0);  // counts down to the turn
                assertEquals("Canal Walk", next.author);
                assertEquals(lastLeft - next.count, next.limit);
            }
            assertEquals(1, nav.state.getSegmentStart());
            assertEquals("Canal Walk", nav.state.getCaption());
            assertTrue(spoken.size() > 0);
            StringBuilder words = new StringBuilder();     // a prompt, then the street spelt
            for (int clip : spoken.get(0)) words.append(HyphenData.getWord(clip).replace("letter_", "")).append(' ');
            assertTrue(words.toString(), words.toString().matches("prompt_\\d+ c a n a l w a l k "));
            for (int i = 6; i < ALONG.length; i++) fixes.feed(ALONG[i]);
            assertEquals("Canal Walk", nav.state.getTitle());
            assertEquals("Station Avenue", ((FileMetadata) itinerary.get(0)).author);
            assertTrue(nav.state.getColor() < lastLeft && nav.state.getWidth() > lastToTurn);
            assertTrue(nav.primarySample.getRemainingTime() < time);
            assertEquals(0, nav.state.getLineStyle());

            // Leaving Canal Walk north-west: once the fix is away from the route, the route is
            // asked for again from where the fix is.
            events.clear();
            double[] p = null;
            for (int k = 1; k <= 8 && !events.contains("onResume"); k++) {
                fixes.feed(p = new double[] {52.1005 + 0.0008 * k, 5.1278 - 0.0005 * k});
            }
            awaitEvent(events, "onResume");
            awaitEvent(events, "onSensorAttached");
            assertEquals(1, nav.primarySample.waypoint.status);
            int from = nav.primarySample.waypoint.origin.latitude;
            assertTrue(from > 52100500 && from <= Math.round(p[0] * 1e6));
            assertEquals(2, nav.phase);
            // It starts where the position's foot on Canal Walk is, and its length counts from
            // there (the part of the street's stretch behind the foot is not in it).
            double[] south = {52.1010, 5.1280}, turn = {52.1060, 5.1300};
            double[] at = {from / 1e6, nav.primarySample.waypoint.origin.longitude / 1e6};
            double along = ((at[0] - south[0]) * (turn[0] - south[0]) + (at[1] - south[1]) * (turn[1] - south[1]) * 0.38)
                    / ((turn[0] - south[0]) * (turn[0] - south[0]) + (turn[1] - south[1]) * (turn[1] - south[1]) * 0.38);
            double expected = (1 - along) * metres(south, turn) + metres(turn, new double[] {52.1070, 5.1400});
            length = nav.primarySample.getTotalLength();
            assertTrue(length + " m, not " + expected, Math.abs(length - expected) < 30);
            // and its line starts there too, not at the south end of that stretch
            BoundingBox line = new BoundingBox();
            nav.primarySample.renderer.boundsOf(line);
            long stretchEnd = app.map.util.GeoMath.latLonToPacked(52101000, 5128000);
            int x = app.map.util.GeoMath.unpackX(stretchEnd), y = app.map.util.GeoMath.unpackY(stretchEnd);
            assertTrue(x < line.minX || x > line.maxX || y < line.minY || y > line.maxY);
            engine.requestStop();
        } finally {
            server.stop();
        }
    }

    /** Metres between two points in degrees (cos 52.1 squared is about 0.38). */
    static double metres(double[] a, double[] b) {
        return 111320 * Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) * 0.38);
    }

    static void awaitEvent(BlockingQueue<String> events, String name) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; seen.add(e)) {
            if (e.equals(name)) return;
        }
        throw new AssertionError("no " + name + " after " + seen);
    }
}
