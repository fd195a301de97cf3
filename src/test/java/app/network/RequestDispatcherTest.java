package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.BaseImage;
import app.core2.CommandListener;
import app.core2.HttpConnection2;
import app.core2.HttpResponse;
import app.core2.ItemListener;
import app.core2.Message;
import app.core2.ValueListener;
import app.data.PositionFix;
import app.map.Tile;
import app.net.HttpLink;
import app.place.Place;
import app.report.LocationReport;
import inca.app.protocol.FlagRecord;
import inca.app.protocol.RoutePositionRecord;
import inca.app.protocol.RouteRecord;
import inca.app.rates.RateEntry;
import inca.app.rates.RateListener;
import inca.app.rates.RateRequest;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StandInServer;

/** The request engine against the stand-in server, started as RequestDispatcher.initialize is. */
public class RequestDispatcherTest {
    private static StandInServer server;
    private static RequestDispatcher dispatcher;

    @BeforeClass
    public static void start() throws IOException {
        server = new StandInServer(0, null);
        server.start();
        dispatcher = RequestDispatcher.initialize(null, new Link(),
                "http://127.0.0.1:" + server.port(), 2, 4, true, false, false);
        // There is no display to defer callbacks to: they run on the worker threads.
        dispatcher.keepAlive = false;
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void loginGivesSessionIdThatLaterRequestsCarry() throws Exception {
        RouteRecord login = new RouteRecord();
        login.startName = login.startAddress = login.endName = login.endAddress = "";
        login.viaName = login.routeName = login.extraInfo = "";
        login.routeDescription = "serial-1";
        Events ev = send(login);
        assertEquals(11, ev.next());
        int session = RequestDispatcher.defaultPriority;
        assertTrue(session > 0);
        assertNotNull(server.session(session));

        FlagRecord ping = new FlagRecord();
        ping.value = 1;
        assertEquals(35, send(ping).nextChunk());
        assertEquals(2, server.session(session).requests);
    }

    @Test
    public void searchReturnsTheMatchingPlacesOnly() throws Exception {
        assertEquals(list("Harbour Fish Restaurant", "Mill Pizza"), search("restaurant"));
        assertEquals(list(), search("opera house"));
    }

    @Test
    public void errorChunkReachesTheErrorPath() throws Exception {
        Place nowhere = new Place();
        nowhere.setZoomLevel(3);
        Events ev = send(new RoutePositionRecord(nowhere, null));
        assertEquals("error -10", ev.next());
        assertNull(ev.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cancelledRequestReachesNoListener() throws Exception {
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Message slow = new Message() {
            public byte getType() {
                return 99;    // the server answers an error chunk to this type
            }

            public byte getFlags() {
                return 0;
            }

            public boolean write(DataOutputStream out) throws IOException {
                writing.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return true;
            }
        };
        Events ev = send(slow);
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        dispatcher.cancel(slow, false);
        release.countDown();
        Object first = ev.events.poll(1, TimeUnit.SECONDS);
        assertTrue(first == null || "cancelled".equals(first));
        assertNull(ev.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void weatherForecastReachesTheRateListener() throws Exception {
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
        RateRequest.getInstance().requestByType(new Place(), (byte) 4, new RateListener() {
            public void onRatesLoaded(RateEntry[] rates) {
                got.add(rates.length + " " + rates[0].maxMinutes + " " + rates[0].description);
            }
        });
        assertEquals("4 180 1", got.poll(5, TimeUnit.SECONDS));
    }

    private static List<String> list(String... names) {
        List<String> l = new ArrayList<String>();
        for (String n : names) {
            l.add(n);
        }
        return l;
    }

    /** Sends a search (type 25, the layout of inca.app.model.ItemRequest) and lists the names. */
    private static List<String> search(final String query) throws Exception {
        Events ev = send(new Message() {
            public byte getType() {
                return 25;
            }

            public byte getFlags() {
                return 0;
            }

            public boolean write(DataOutputStream out) throws IOException {
                out.writeUTF("");
                out.writeByte(0);
                out.writeInt(52100000);
                out.writeInt(5120000);
                out.writeInt(5);
                out.writeByte(2);
                for (int i = 0; i < 4; i++) {
                    out.writeInt(0);
                }
                out.writeUTF("");
                out.writeUTF(query);
                out.writeInt(0);
                out.writeInt(10);
                return true;
            }
        });
        assertEquals(38, ev.nextChunk());
        // The result set: section, one layer, one group, its items each carrying a Place.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ev.data));
        in.readByte();
        skipUtf(in, 4);
        in.readBoolean();
        skipUtf(in, 6);
        in.readBoolean();
        in.readBoolean();
        assertEquals(1, in.readInt());
        skipUtf(in, 2);
        in.readByte();
        skipUtf(in, 2);
        in.readInt();
        skipUtf(in, 1);
        in.readInt();
        assertEquals(1, in.readInt());
        skipUtf(in, 1);
        in.readInt();
        skipUtf(in, 1);
        in.readInt();
        List<String> names = new ArrayList<String>();
        for (int n = in.readInt(); n > 0; n--) {
            in.readByte();
            skipUtf(in, 2);
            in.readByte();
            in.readInt();
            Place p = new Place();
            p.readFrom(in);
            names.add(p.getName());
        }
        java.util.Collections.sort(names);
        return names;
    }

    private static void skipUtf(DataInputStream in, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            in.readUTF();
        }
    }

    private static Events send(Message m) {
        // Callbacks run on the worker thread rather than being deferred to the display.
        m.ready = false;
        Events ev = new Events();
        dispatcher.submit(m, ev);
        return ev;
    }

    /** Records what reaches a request's listener. */
    static final class Events implements ItemListener {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        byte[] data;

        public void onFlagChanged(Message msg, boolean abort) {
            events.add("cancelled");
        }

        public void onMessage(Message msg, byte code, String text) {
            events.add("error " + code);
        }

        public boolean handleData(Message msg, byte type, byte[] chunk) {
            data = chunk;
            events.add(Integer.valueOf(type));
            return true;
        }

        public void onDone(Message msg) {
            events.add("end");
        }

        Object next() throws InterruptedException {
            Object e = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply", e);
            return e;
        }

        /** The type of the one data chunk, which the end of the reply must follow. */
        int nextChunk() throws InterruptedException {
            Object type = next();
            assertEquals("end", next());
            return ((Integer) type).intValue();
        }
    }

    /** The platform's connection services as the engine uses them: HTTP through MIDP. */
    static final class Link implements HttpConnection2 {
        public HttpResponse open(String url, int mode, boolean create) {
            try {
                return new HttpLink(url, mode, create);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void setCommandListener(CommandListener l) {
        }

        public byte getMode() {
            return 0;
        }

        public void request(ValueListener l, String user, boolean retry) {
        }

        public LocationReport getLocationReport() {
            return null;
        }

        public Vector findPlaces(byte b, Tile tile) {
            return null;
        }

        public Place findPlace(byte b, Tile tile) {
            return null;
        }

        public PositionFix getPositionFix() {
            return null;
        }

        public int count() {
            return 0;
        }

        public boolean isConnected() {
            return true;
        }

        public BaseImage getImage(int i) {
            return null;
        }

        public BaseImage getImage(Place place, byte b) {
            return null;
        }

        public boolean isValid(int[] a, int l1, int l2) {
            return false;
        }

        public int getCode(int i) {
            return 0;
        }
    }
}
