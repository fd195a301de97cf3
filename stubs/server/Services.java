package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import server.route.RoutePlanner;
import server.route.RouteService;

/**
 * The request types of the stand-in server (gaps/05 §5.5 lists the layouts). Tiles (18) and
 * routes (4) are to be registered here the same way.
 */
final class Services {

    /** Answer of a purchase or unregister request: billing is not served, nothing is paid. */
    static final String UNPAID = "The payment was not made: the package is not active.";

    /** Address lookup gives up farther than this from every street. */
    static final double LOOKUP_RADIUS_M = 500;

    /** The Twitter widget's page lists the tweets this near its point. */
    static final double TWEET_RADIUS_M = 5000;

    private final StandInServer server;
    private final World world;
    /** Saved places per device, with the revision of each list. */
    private final Map<String, List<Wire.Place>> saved = new ConcurrentHashMap<>();
    private final Map<String, Integer> revisions = new ConcurrentHashMap<>();
    /** Places shared by SMS, by their id (sent in the SMS text, asked for with sync lane 7). */
    private final Map<Integer, Wire.Place> shared = new ConcurrentHashMap<>();
    private final List<String[]> tweets = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong nextId = new AtomicLong(1000);
    /** The devices that accepted the GPS disclaimer. */
    private final java.util.Set<String> accepted = ConcurrentHashMap.newKeySet();

    Services(StandInServer server) {
        this.server = server;
        this.world = server.world;
        for (String[] t : world.tweets) {
            tweets.add(new String[] {t[0], t[3], t[4], t[5],
                    Long.toString(System.currentTimeMillis() - Long.parseLong(t[1]) * 60000)});
        }
    }

    void registerAll() throws IOException {
        server.register(8, this::login);
        server.register(10, this::lookup);
        server.register(11, this::contentSync);
        server.register(15, this::placesSync);
        server.register(16, this::placesUpload);
        server.register(22, this::ping);
        server.register(23, this::audit);
        server.register(24, this::share);
        server.register(25, this::search);
        server.register(26, this::weather);
        server.register(27, this::report);
        server.register(28, this::moreInfo);
        server.register(29, this::params);
        RouteService routes = RouteService.open();
        routes.traffic(world.traffic);
        server.register(4, (req, reply) -> send(reply, routes.route(req.in)));
        server.register(14, (req, reply) -> send(reply, routes.update(req.in)));
        server.register(19, (req, reply) -> send(reply, routes.cell(req.in)));
    }

    /** Sends the route service's chunks in order; code 0 is its error chunk. */
    private static void send(Wire.Reply reply, List<RoutePlanner.Record> records) throws IOException {
        for (RoutePlanner.Record r : records) {
            if (r.code == 0) {
                DataInputStream e = new DataInputStream(new java.io.ByteArrayInputStream(r.data));
                reply.error(e.readByte(), e.readUTF());
            } else {
                reply.chunk(r.code, r.data);
            }
        }
    }

    // ---- 8: login, account, disclaimer, purchase ----

    /** The package the session reply offers (purchase screen). */
    static final int PACKAGE_ID = 7;

    private void login(StandInServer.Request req, Wire.Reply reply) throws IOException {
        DataInputStream in = req.in;
        in.readLong();
        String[] client = new String[8];
        for (int i = 0; i < 8; i++) {
            client[i] = in.readUTF();
        }
        in.readInt();
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            in.readByte();
            in.readUTF();
        }
        // request kind, its note (3: the user id typed on the confirmation 128), the flags (the
        // device's last disclaimer choice, AppSettings.mapStyle) and the package ids (4: a buy,
        // negative for an unregister)
        int kind = in.readByte();
        String note = in.readUTF();
        int choice = in.readByte();
        int[] ids = new int[in.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readInt();
        }
        if (req.session == null) {
            req.session = server.newSession();
            req.session.requests++;
        }
        // The device: the name this server gave it (the app sends it back), else its serial.
        req.session.device = client[3].length() > 0 ? client[3]
                : client[7].length() > 0 ? client[7] : "device-" + req.session.id;
        reply.headerInt = req.session.id;

        if (kind == 7 && !world.disclaimerChoices.isEmpty()
                && Integer.parseInt(world.disclaimerChoices.get(0)[0]) == choice) {
            accepted.add(req.session.device);
        }
        // start action 7, the GPS disclaimer, on the logins of a device until it accepts
        boolean disclaimer = (kind == 1 || kind == 7) && world.disclaimer != null
                && !accepted.contains(req.session.device);
        // a buy first shows the server's note (127), whose command opens the confirmation 128
        // (start action 2); its request 3 is answered unpaid, as an unregister is
        boolean buy = kind == 4 && ids.length > 0 && ids[0] > 0;
        boolean purchase = kind == 2 || kind == 4 && !buy || kind == 3;
        String message = kind == 3 ? UNPAID + " Account: " + note
                : buy ? "Confirm the purchase of Navigation with your account id on the next screen." : UNPAID;
        Wire.Body b = new Wire.Body();
        // start action: 7 disclaimer, 2 confirmation, 3 purchase screen (a buy, an unregister, or 9:
        // the packages asked for), 1 home
        b.out.writeByte(disclaimer ? 7 : buy ? 2 : purchase || kind == 9 ? 3 : 1);
        b.out.writeUTF(purchase ? UNPAID : "Welcome");
        b.out.writeLong(System.currentTimeMillis());
        // cell id, follow-me, pedestrian, simulate; traffic (0x2) when the town has traffic events
        b.out.writeInt(purchase ? 0 : 0x10 | 0x40 | 0x100 | 0x200 | (world.traffic.isEmpty() ? 0 : 0x2));
        b.out.writeUTF("");                                  // transaction id: none, nothing bought
        // next step: run the start action; a buy, a refused confirmation or unregister first shows
        // the message screen (2: its title, text and one command, which runs the start action)
        b.out.writeByte(purchase || buy ? 2 : -1);
        b.out.writeUTF(purchase || buy ? "Packages" : "");
        b.out.writeUTF("");
        b.out.writeUTF(purchase || buy ? message : "");
        b.out.writeUTF(purchase || buy ? "OK" : "");
        b.out.writeUTF(req.session.device);
        b.out.writeByte(1);                                  // idle action: home
        b.out.writeUTF("127.0.0.1");
        b.out.writeByte(0);
        b.out.writeUTF("");
        b.out.writeUTF("");
        b.out.writeUTF(disclaimer ? world.disclaimer : "");  // the disclaimer and its choices
        b.out.writeByte(disclaimer ? world.disclaimerChoices.size() : 0);
        for (int i = 0; disclaimer && i < world.disclaimerChoices.size(); i++) {
            b.out.writeUTF(world.disclaimerChoices.get(i)[1]);
            b.out.writeByte(Integer.parseInt(world.disclaimerChoices.get(i)[0]));
        }
        b.out.writeByte(1);                                  // package groups: protocol, user
        b.out.writeUTF(kind == 3 ? note : "");
        b.out.writeUTF("");
        b.out.writeByte(1);                                  // one group of buy buttons (kind 6)
        b.out.writeByte(1);
        b.out.writeByte(6);
        b.out.writeUTF("");
        b.out.writeUTF("");
        b.out.writeByte(1);
        b.out.writeInt(PACKAGE_ID);                          // the one package: never owned here,
        b.out.writeUTF("Charged monthly by your operator."); // a buy (request 4) is answered unpaid
        b.out.writeUTF("Navigation");
        b.out.writeUTF("");
        b.out.writeUTF("Turn-by-turn navigation");
        b.out.writeInt(0x2 | 0x8);                           // enabled, shown; not owned (0x1 clear)
        b.out.writeLong(0);
        b.out.writeShort(0);                                 // server parameters
        b.out.writeInt(0);
        b.out.writeShort(0);
        b.out.writeShort(0);
        b.out.writeByte(0);                                  // parking zones
        b.out.writeInt(300);                                 // statistics interval, seconds
        b.out.writeBoolean(false);
        reply.chunk(11, b.bytes());
        if (!purchase && !buy && !disclaimer && !world.adverts.isEmpty()) {
            reply.chunk(41, adverts(req.session));
        }
    }

    /** Report statuses an advert takes (its attribute keys): 0 shown, 2 and 4 details, 5 route. */
    private static final byte[] ADVERT_REPORTS = {0, 2, 4, 5};

    /**
     * Chunk 41 as inca.protocol.PacketHandler reads it: an int, then a byte count of adverts
     * (inca.protocol.PacketData): icon and text, the report statuses it takes (key 1: its web
     * address) and its place.
     */
    private byte[] adverts(StandInServer.Session s) throws IOException {
        Wire.Body b = new Wire.Body();
        b.out.writeInt(s.id);
        b.out.writeByte(world.adverts.size());
        for (int i = 0; i < world.adverts.size(); i++) {
            String[] a = world.adverts.get(i);
            World.PlaceData d = null;
            for (World.PlaceData p : world.places) {
                if (p.name.equals(a[0])) {
                    d = p;
                }
            }
            if (d == null) {
                throw new IOException("advert of a place world.txt does not have: " + a[0]);
            }
            b.out.writeByte(1);                              // type 1: icon and text
            b.out.writeUTF(a[0]);
            byte[] icon = avatar(a[0]);
            b.out.writeInt(icon.length);
            b.out.write(icon);
            b.out.writeInt(0);                               // no image
            b.out.writeUTF(a[1]);
            byte[] text = a[2].getBytes("UTF-8");
            b.out.writeInt(text.length);
            b.out.write(text);
            StringBuilder ava = new StringBuilder();
            b.out.writeByte(ADVERT_REPORTS.length + 1);
            for (byte r : ADVERT_REPORTS) {
                b.out.writeByte(r);
                b.out.writeUTF("");
                ava.append(r).append(',');
            }
            b.out.writeByte(1);
            b.out.writeUTF(a[3]);
            b.out.writeChar(0);
            b.out.writeByte(0);
            b.out.writeByte(1);                              // one place
            Wire.Place p = placeOf(d, 0, 0, false);
            p.attrs.put("SFID", Long.toString(d.id));
            p.attrs.put("ARP", "24");                        // reports taken for 24 hours
            p.attrs.put("AVA", ava.toString());
            p.write(b.out);
            b.out.writeInt(i + 1);                           // campaign: the place's company
        }
        return b.bytes();
    }

    // ---- 10: address of a position ----

    private void lookup(StandInServer.Request req, Wire.Reply reply) throws IOException {
        int lat = req.in.readInt();
        int lon = req.in.readInt();
        int zoom = req.in.readInt();
        World.Street best = null;
        double bestDist = Double.MAX_VALUE;
        int bestLat = 0;
        int bestLon = 0;
        double bestAlong = 0;
        for (World.Street s : world.streets) {
            double along = 0;
            for (int i = 0; i + 1 < s.lat.length; i++) {
                double t = project(lat, lon, s.lat[i], s.lon[i], s.lat[i + 1], s.lon[i + 1]);
                int pLat = (int) (s.lat[i] + t * (s.lat[i + 1] - s.lat[i]));
                int pLon = (int) (s.lon[i] + t * (s.lon[i + 1] - s.lon[i]));
                double d = World.metres(lat, lon, pLat, pLon);
                if (d < bestDist) {
                    bestDist = d;
                    best = s;
                    bestLat = pLat;
                    bestLon = pLon;
                    bestAlong = along + World.metres(s.lat[i], s.lon[i], pLat, pLon);
                }
                along += World.metres(s.lat[i], s.lon[i], s.lat[i + 1], s.lon[i + 1]);
            }
        }
        if (best == null || bestDist > LOOKUP_RADIUS_M) {
            reply.error(-10, "No address near this position");
            return;
        }
        // One house every 20 metres along the street.
        int number = best.firstNumber + (int) (bestAlong / 20);
        Wire.Place p = new Wire.Place();
        p.category = 1;
        p.lat = bestLat;
        p.lon = bestLon;
        // the point in world pixels, which the app takes as the place's packed location
        long packed = app.map.util.GeoMath.latLonToPacked(lat, lon);
        p.packedX = app.map.util.GeoMath.unpackX(packed);
        p.packedY = app.map.util.GeoMath.unpackY(packed);
        // the address as the place's name ("SN" is the name the user gives a saved place)
        p.attrs.put("N", best.name + " " + number);
        p.attrs.put("FD", best.city);
        p.attrs.put("ZL", Integer.toString(zoom));
        Wire.Body b = new Wire.Body();
        p.write(b.out);
        reply.chunk(14, b.bytes());
    }

    /** Where the foot of the perpendicular falls on segment a-b, as 0..1. */
    private static double project(int lat, int lon, int aLat, int aLon, int bLat, int bLon) {
        double dx = bLon - aLon;
        double dy = bLat - aLat;
        double len = dx * dx + dy * dy;
        if (len == 0) {
            return 0;
        }
        double t = ((lon - aLon) * dx + (lat - aLat) * dy) / len;
        return Math.max(0, Math.min(1, t));
    }

    // ---- 11: resource sync ----

    private void contentSync(StandInServer.Request req, Wire.Reply reply) throws IOException {
        int version = req.in.readByte();
        for (int i = 0; i < 4; i++) {
            req.in.readUTF();
        }
        req.in.readInt();
        int n = req.in.readShort();
        for (int i = 0; i < n; i++) {
            req.in.readUTF();
            req.in.readUTF();
            if (version == 2) {
                req.in.readShort();
            }
        }
        // The server holds no resource packs of its own, so every group the app has is current:
        // no group to update and none failed.
        Wire.Body b = new Wire.Body();
        b.out.writeShort(0);
        b.out.writeShort(0);
        reply.chunk(15, b.bytes());
    }

    // ---- 15 / 16: my places and received places ----

    private List<Wire.Place> placesOf(StandInServer.Request req) {
        String device = req.session == null ? "" : req.session.device;
        return saved.computeIfAbsent(device, d -> Collections.synchronizedList(new ArrayList<>()));
    }

    private int revisionOf(StandInServer.Request req) {
        return revisions.getOrDefault(req.session == null ? "" : req.session.device, 0);
    }

    private void placesSync(StandInServer.Request req, Wire.Reply reply) throws IOException {
        int lanes = req.in.readByte();
        int[] types = new int[lanes];
        int[] ids = new int[lanes];
        for (int i = 0; i < lanes; i++) {
            types[i] = req.in.readByte();
            ids[i] = req.in.readInt();
        }
        req.in.readFully(new byte[5]);
        String note = req.in.readUTF();
        List<int[]> headers = new ArrayList<>();
        List<List<Wire.Place>> bodies = new ArrayList<>();
        for (int i = 0; i < lanes && i < 2; i++) {
            List<Wire.Place> send = new ArrayList<>();
            int id = ids[i];
            if (types[i] == 1) {
                // My places: the whole list when the app's revision is not the server's.
                id = revisionOf(req);
                if (ids[i] != id) {
                    send.addAll(placesOf(req));
                }
            } else if (types[i] == 7) {
                // A received location: the id came in the SMS text.
                try {
                    Wire.Place p = shared.get(Integer.parseInt(note.trim()));
                    if (p != null) {
                        send.add(p);
                        id = Integer.parseInt(note.trim());
                    }
                } catch (NumberFormatException e) {
                    // no received location asked for
                }
            }
            headers.add(new int[] {types[i], id, 0, send.size()});
            bodies.add(send);
        }
        Wire.Body b = new Wire.Body();
        b.out.writeByte(headers.size());
        for (int[] h : headers) {
            b.out.writeByte(h[0]);
            b.out.writeInt(h[1]);
            b.out.writeShort(h[2]);
            b.out.writeShort(h[3]);
        }
        for (List<Wire.Place> places : bodies) {
            for (Wire.Place p : places) {
                p.write(b.out);
            }
        }
        reply.chunk(24, b.bytes());
    }

    private void placesUpload(StandInServer.Request req, Wire.Reply reply) throws IOException {
        req.in.readByte();
        int nDeleted = req.in.readByte();
        int nNew = req.in.readByte();
        int nChanged = req.in.readByte();
        List<Wire.Place> mine = placesOf(req);
        for (int i = 0; i < nDeleted; i++) {
            String id = Long.toString(req.in.readLong());
            mine.removeIf(p -> id.equals(p.attrs.get("ID")));
        }
        long[] given = new long[nNew];
        for (int i = 0; i < nNew; i++) {
            Wire.Place p = Wire.Place.read(req.in);
            given[i] = nextId.incrementAndGet();
            p.attrs.put("ID", Long.toString(given[i]));
            p.attrs.put("RS", "1");
            mine.add(p);
        }
        for (int i = 0; i < nChanged; i++) {
            Wire.Place p = Wire.Place.read(req.in);
            String id = p.attrs.get("ID");
            mine.removeIf(q -> id != null && id.equals(q.attrs.get("ID")));
            p.attrs.put("RS", "1");
            mine.add(p);
        }
        int revision = revisionOf(req) + 1;
        revisions.put(req.session == null ? "" : req.session.device, revision);
        Wire.Body b = new Wire.Body();
        b.out.writeByte(given.length);
        for (long id : given) {
            b.out.writeLong(id);
        }
        b.out.writeInt(revision);
        reply.chunk(25, b.bytes());
    }

    // ---- 22 ping, 23 audit, 27 report ----

    private void ping(StandInServer.Request req, Wire.Reply reply) throws IOException {
        req.in.readByte();
        Wire.Body b = new Wire.Body();
        b.out.writeByte(30);                                 // minutes to the next sync
        reply.chunk(35, b.bytes());
    }

    private void audit(StandInServer.Request req, Wire.Reply reply) throws IOException {
        int mode = req.in.readInt();
        int n = req.in.readInt();
        for (int i = 0; i < n; i++) {
            int key = req.in.readInt();
            String value = req.in.readUTF();
            if (req.session != null) {
                req.session.audit.put(key, value);
            }
        }
        System.out.println("audit mode " + mode + ": " + n + " values");
    }

    private void report(StandInServer.Request req, Wire.Reply reply) throws IOException {
        int status = req.in.readByte();
        String msg = req.in.readUTF();
        int company = req.in.readInt();
        int place = req.in.readInt();
        req.in.readLong();
        req.in.readInt();
        req.in.readInt();
        int kind = req.in.readByte();
        if (req.session != null) {
            req.session.reports.add(status + " " + kind + " " + company + " " + place);
        }
        System.out.println("report status " + status + " kind " + kind + " company " + company + " place " + place + ": " + msg);
    }

    // ---- 24: share a place by SMS ----

    private void share(StandInServer.Request req, Wire.Reply reply) throws IOException {
        Wire.Place p = Wire.Place.read(req.in);
        String text = req.in.readUTF();
        int id = (int) nextId.incrementAndGet();
        Wire.Place kept = p.copy();
        kept.category = 11;
        shared.put(id, kept);
        String name = p.attrs.containsKey("N") ? p.attrs.get("N") : "a place";
        Wire.Body b = new Wire.Body();
        // LocationSmsSender.requestLocation reads the id after "id=" (sync lane 7 asks for it).
        b.out.writeUTF((text.length() > 0 ? text + " " : "") + name + " id=" + id);
        reply.chunk(37, b.bytes());
    }

    // ---- 25: search over the server's places ----

    private void search(StandInServer.Request req, Wire.Reply reply) throws IOException {
        DataInputStream in = req.in;
        in.readUTF();                                        // search server URL
        in.readByte();
        int atLat = in.readInt();
        int atLon = in.readInt();
        boolean at = atLat != Integer.MIN_VALUE;              // MIN_VALUE: no position, no distances
        int lat = at ? atLat : 0;
        int lon = at ? atLon : 0;
        in.readInt();
        in.readByte();
        for (int i = 0; i < 4; i++) {
            in.readInt();
        }
        String section = in.readUTF();                      // a widget's page (pageID), or a search's
        String query = in.readUTF().trim().toLowerCase(Locale.ROOT);
        int start = Math.max(0, in.readInt());
        int count = in.readInt();
        if (count <= 0) {
            count = 10;
        }
        if (section.equals("twitter")) {
            nearbyTweets(reply, lat, lon, start, count);
            return;
        }
        List<World.PlaceData> found = new ArrayList<>();
        for (World.PlaceData p : world.places) {
            String all = (p.name + " " + p.category + " " + p.street + " " + p.city + " "
                    + p.description).toLowerCase(Locale.ROOT);
            boolean match = !query.isEmpty();
            for (String word : query.split("\\s+")) {
                match &= all.contains(word);
            }
            if (match) {
                found.add(p);
            }
        }
        if (lat != 0 || lon != 0) {
            found.sort((a, b) -> Double.compare(World.metres(lat, lon, a.lat, a.lon),
                    World.metres(lat, lon, b.lat, b.lon)));
        }
        List<World.PlaceData> page = found.subList(Math.min(start, found.size()),
                Math.min(start + count, found.size()));
        reply.chunk(38, searchResult(query, page, lat, lon));
    }

    /**
     * The head of a result set (inca.app.model.Bundle) up to its one group's item count: a section
     * with one layer holding one group.
     */
    private static void setHead(DataOutputStream out, String title, String subtitle,
            String layer, String layerTitle, String group, String groupTitle) throws IOException {
        out.writeByte(0);                                    // Bundle
        out.writeUTF(title);                                 // section: title, -, subtitle, note
        out.writeUTF("");
        out.writeUTF(subtitle);
        out.writeUTF("");
        out.writeBoolean(true);
        for (int i = 0; i < 6; i++) {
            out.writeUTF("");                                // icon, phone, zip, street, city, state
        }
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(1);                                     // one layer
        out.writeUTF(layer);
        out.writeUTF("");
        out.writeByte(0);
        out.writeUTF(layerTitle);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(1);                                     // one group
        out.writeUTF(group);
        out.writeInt(0);
        out.writeUTF(groupTitle);
        out.writeInt(0);
    }

    /** A result set (inca.app.model.Bundle): a section with one layer and one group of places. */
    private byte[] searchResult(String query, List<World.PlaceData> page, int lat, int lon)
            throws IOException {
        Wire.Body b = new Wire.Body();
        setHead(b.out, "Search: " + query, page.size() + " found", "places", "Places", "results", "Results");
        b.out.writeInt(page.size());
        for (World.PlaceData p : page) {
            // item with a place; nameless, of place category 15: the result row is drawn from the
            // place's fields (name, address, distance, phone) by the row template poit_srchRes
            b.out.writeByte(0);
            b.out.writeUTF("");
            b.out.writeUTF(p.category);
            b.out.writeByte(3);
            b.out.writeInt(0);
            Wire.Place row = placeOf(p, lat, lon, true);
            row.category = 15;
            row.attrs.put("PN", p.phone);
            row.write(b.out);
        }
        b.out.writeInt(0);                                   // section links
        b.out.writeInt(0);                                   // Bundle: properties, data, entries
        b.out.writeInt(0);
        b.out.writeInt(0);
        return b.bytes();
    }

    /**
     * The Twitter widget's page (SearchResultsWaiterWidget): the set, chunk 38, with one empty group
     * "tweets", then the page, chunk 39 (inca.app.model.ListResponse), which fills that group with
     * the tweets within TWEET_RADIUS_M of the point, nearest first.
     */
    private void nearbyTweets(Wire.Reply reply, int lat, int lon, int start, int count)
            throws IOException {
        List<String[]> near = new ArrayList<>();
        synchronized (tweets) {
            for (String[] t : tweets) {
                if (!t[2].isEmpty() && World.metres(lat, lon, Integer.parseInt(t[2]),
                        Integer.parseInt(t[3])) <= TWEET_RADIUS_M) {
                    near.add(t);
                }
            }
        }
        near.sort((a, b) -> Double.compare(
                World.metres(lat, lon, Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                World.metres(lat, lon, Integer.parseInt(b[2]), Integer.parseInt(b[3]))));
        List<String[]> page = near.subList(Math.min(start, near.size()),
                Math.min(start + count, near.size()));
        Wire.Body set = new Wire.Body();
        setHead(set.out, "Twitter", near.size() + " tweets nearby", "twitter", "Tweets", "tweets", "Tweets");
        set.out.writeInt(0);                                 // the group's points come in the page
        set.out.writeInt(0);                                 // section links
        set.out.writeInt(0);                                 // Bundle: properties, data, entries
        set.out.writeInt(0);
        set.out.writeInt(0);
        reply.chunk(38, set.bytes());

        long now = System.currentTimeMillis();
        Wire.Body b = new Wire.Body();
        b.out.writeByte(1);                                  // ListResponse
        b.out.writeUTF("");
        b.out.writeUTF("");
        b.out.writeInt(0);
        b.out.writeInt(1);                                   // one group's points:
        b.out.writeUTF("tweets");                           // group name, compressed, count of all
        b.out.writeBoolean(false);
        b.out.writeInt(near.size());
        b.out.writeInt(page.size());
        for (String[] t : page) {
            b.out.writeByte(0);                              // item with a place
            b.out.writeUTF("");
            b.out.writeUTF("tweet");
            b.out.writeByte(3);
            b.out.writeInt(0);
            Wire.Place p = new Wire.Place();
            p.category = 15;
            p.lat = Integer.parseInt(t[2]);
            p.lon = Integer.parseInt(t[3]);
            p.attrs.put("N", t[0] + ": " + t[1]);
            p.attrs.put("FD", "@" + t[0]);
            p.attrs.put("from_user", t[0]);
            p.attrs.put("created_at", age(now - Long.parseLong(t[4])));
            p.attrs.put("Dist", Integer.toString((int) World.metres(lat, lon, p.lat, p.lon)));
            p.write(b.out);
        }
        reply.chunk(39, b.bytes());
    }

    private Wire.Place placeOf(World.PlaceData d, int fromLat, int fromLon, boolean minimal) {
        Wire.Place p = new Wire.Place();
        p.category = 18;
        p.lat = d.lat;
        p.lon = d.lon;
        p.attrs.put("N", d.name);
        p.attrs.put("ID", Long.toString(d.id));
        p.attrs.put("FD", d.number + " " + d.street + ", " + d.city);
        p.attrs.put("FT", d.category);
        if (fromLat != 0 || fromLon != 0) {
            p.attrs.put("Dist", Integer.toString((int) World.metres(fromLat, fromLon, d.lat, d.lon)));
        }
        if (minimal) {
            p.attrs.put("MINF", "true");
        } else {
            p.attrs.put("PN", d.phone);
            p.attrs.put("Des", d.description);
        }
        return p;
    }

    // ---- 26: weather ----

    private void weather(StandInServer.Request req, Wire.Reply reply) throws IOException {
        Wire.Place at = Wire.Place.read(req.in);
        req.in.readByte();
        World.Weather best = null;
        for (World.Weather w : world.weather) {
            if (best == null || World.metres(at.lat, at.lon, w.lat, w.lon)
                    < World.metres(at.lat, at.lon, best.lat, best.lon)) {
                best = w;
            }
        }
        if (best == null) {
            reply.error(-10, "No forecast here");
            return;
        }
        // inca.app.rates.RateEntry as the weather widget reads it: current, max, average (tenths
        // of a degree Celsius), the day label, the icon number as text.
        Wire.Body b = new Wire.Body();
        b.out.writeByte(best.days.size());
        for (int[] d : best.days) {
            b.out.writeInt(d[1]);
            b.out.writeInt(d[2]);
            b.out.writeInt(d[3]);
            b.out.writeByte(d[0]);
            b.out.writeUTF(Integer.toString(d[4]));
        }
        reply.chunk(40, b.bytes());
    }

    // ---- 28: more about a place ----

    private void moreInfo(StandInServer.Request req, Wire.Reply reply) throws IOException {
        Wire.Place asked = Wire.Place.read(req.in);
        String id = asked.attrs.get("ID");
        for (World.PlaceData d : world.places) {
            if (Long.toString(d.id).equals(id) || d.name.equals(asked.attrs.get("N"))) {
                Wire.Place p = asked.copy();
                p.attrs.putAll(placeOf(d, 0, 0, false).attrs);
                p.attrs.remove("MINF");
                Wire.Body b = new Wire.Body();
                p.write(b.out);
                reply.chunk(46, b.bytes());
                return;
            }
        }
        reply.error(-10, "No more information about this place");
    }

    // ---- 29: parking, Twitter and social network proxy ----

    private void params(StandInServer.Request req, Wire.Reply reply) throws IOException {
        Wire.Params p = Wire.Params.read(req.in);
        Wire.Params out = new Wire.Params();
        int type = Integer.parseInt(p.get("request_type", "-1"));
        StandInServer.Session s = req.session;
        if (p.name.equals("pango") || p.name.isEmpty()) {
            if (!parking(type, p, out, s)) {
                return;
            }
        } else if (p.name.equals("twitter")) {
            twitter(type, p, out, s);
        } else if (p.name.equals("socialnet")) {
            out.values.put("response_type", "2");
            out.arrays.put("socialnets", new String[] {"twitter",
                    s != null && s.twitterUser != null ? "true" : "false"});
        } else {
            out.values.put("response_type", "3");
            out.values.put("error_message", "22");
        }
        reply.chunk(42, out.replyBytes());
    }

    /** Returns false when the request needs no reply data (a click report). */
    private boolean parking(int type, Wire.Params p, Wire.Params out, StandInServer.Session s) {
        out.values.put("response_type", Integer.toString(type));
        if (type == 3) {
            System.out.println("parking click: " + p.values);
            return false;
        }
        if (s == null) {
            out.values.put("error", "Not logged in");
            return true;
        }
        if (type == 0) {
            out.values.put("disclaimer", "Parking is charged by the zone operator.");
            out.values.put("site_url", "http://127.0.0.1/parking");
            out.values.put("service_phone_number", "+3110555099");
            out.values.put("current_city_index", "0");
            out.values.put("error", "");
            out.values.put("activation_fee", "0");
            List<String> cities = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> c : world.parkingZones.entrySet()) {
                cities.add(c.getKey());
                cities.add(Integer.toString(c.getValue().size()));
                for (Map.Entry<String, String> z : c.getValue().entrySet()) {
                    cities.add(z.getKey());
                    cities.add(z.getValue());
                }
            }
            out.arrays.put("cities", cities.toArray(new String[0]));
            List<String> vehicles = new ArrayList<>();
            for (String plate : world.vehicles) {
                boolean active = plate.equals(s.parkedPlate);
                String[] zone = active ? zone(s.parkedZone) : new String[] {"", ""};
                vehicles.add(plate);
                vehicles.add("true");
                vehicles.add(Boolean.toString(active));
                vehicles.add(active ? zone[0] : "");
                vehicles.add(active ? zone[1] : "");
                vehicles.add(active ? s.parkedZone : "");
                vehicles.add(active ? time(s.parkedSince) : "");
                vehicles.add(active ? time(s.parkedSince + 4 * 3600000L) : "");
            }
            out.arrays.put("vehicles", vehicles.toArray(new String[0]));
        } else if (type == 1) {
            String code = p.get("zone_code", "");
            String[] zone = zone(code);
            if (zone == null) {
                out.values.put("error", "Unknown zone " + code);
                return true;
            }
            s.parkedPlate = p.get("vehicle_plate", world.vehicles.isEmpty() ? "" : world.vehicles.get(0));
            s.parkedZone = code;
            s.parkedSince = System.currentTimeMillis();
            out.arrays.put("activate_result", new String[] {zone[0], zone[1], "4:00",
                    time(s.parkedSince + 4 * 3600000L)});
        } else if (type == 2) {
            if (s.parkedPlate == null) {
                out.values.put("error", "No active parking");
                return true;
            }
            long minutes = (System.currentTimeMillis() - s.parkedSince) / 60000;
            s.parkedPlate = null;
            // One unit per started hour.
            out.arrays.put("deactivate_result", new String[] {Long.toString(minutes / 60 + 1),
                    Long.toString(minutes / 60), Long.toString(minutes % 60)});
        }
        return true;
    }

    /** City and zone name of a zone code, or null. */
    private String[] zone(String code) {
        for (Map.Entry<String, Map<String, String>> c : world.parkingZones.entrySet()) {
            for (Map.Entry<String, String> z : c.getValue().entrySet()) {
                if (z.getValue().equals(code)) {
                    return new String[] {c.getKey(), z.getKey()};
                }
            }
        }
        return null;
    }

    private static String time(long ms) {
        return String.format(Locale.ROOT, "%1$tH:%1$tM", ms);
    }

    private void twitter(int type, Wire.Params p, Wire.Params out, StandInServer.Session s)
            throws IOException {
        boolean in = s != null && s.twitterUser != null;
        switch (type) {
            case 5: {
                String user = p.get("user", "");
                if (s != null && p.get("pass", "").equals(world.twitterAccounts.get(user))) {
                    s.twitterUser = user;
                    profile(out, "7", user);
                } else {
                    // a sign-in refused: error 20 (TwitterMessageScreen: sign-in failed)
                    out.values.put("response_type", "3");
                    out.values.put("error_message", "20");
                }
                break;
            }
            case 6:
                if (in) {
                    profile(out, "7", s.twitterUser);
                } else {
                    out.values.put("response_type", "8");
                }
                break;
            case 9:
                if (in) {
                    profile(out, "10", s.twitterUser);
                } else {
                    out.values.put("response_type", "11");
                }
                break;
            case 0:
                if (!in) {
                    notLoggedIn(out);
                    break;
                }
                tweets.add(new String[] {s.twitterUser, p.get("status", ""), p.get("lat", ""),
                        p.get("long", ""), Long.toString(System.currentTimeMillis())});
                out.values.put("response_type", "2");
                break;
            case 1: {
                // Signed in or not (TwitterDetailScreen asks for them after a user request answered 11).
                // TwitterScreen.onComplete: four entries a tweet, user, text, age ("<count>#<unit>",
                // TwitterUtil.formatRelativeTime: 1 seconds, 2 minutes, 3 hours, 4 days, 5 weeks)
                // and the avatar's URL (GET /avatar on this server).
                List<String> list = new ArrayList<>();
                long now = System.currentTimeMillis();
                synchronized (tweets) {
                    for (String[] t : tweets) {
                        list.add(t[0]);
                        list.add(t[1]);
                        list.add(age(now - Long.parseLong(t[4])));
                        list.add("http://127.0.0.1:" + server.port() + "/avatar?user="
                                + java.net.URLEncoder.encode(t[0], "UTF-8"));
                    }
                }
                out.values.put("response_type", "4");
                out.arrays.put("tweet_list", list.toArray(new String[0]));
                break;
            }
            default:
                out.values.put("response_type", "3");
                out.values.put("error_message", "22");
        }
    }

    /** An age as "<count>#<unit>", the unit the largest that fits (1 s, 2 min, 3 h, 4 days, 5 weeks). */
    static String age(long ms) {
        long[] units = {1000, 60000, 3600000, 86400000, 604800000};
        int u = units.length - 1;
        while (u > 0 && ms < units[u]) {
            u--;
        }
        return Math.max(1, ms / units[u]) + "#" + (u + 1);
    }

    private static void notLoggedIn(Wire.Params out) {
        out.values.put("response_type", "3");
        out.values.put("error_message", "18");
    }

    private static void profile(Wire.Params out, String type, String user) throws IOException {
        out.values.put("response_type", type);
        out.values.put("geo_enabled", "true");
        out.binaries.put("user_image", avatar(user));
    }

    /** A 48x48 PNG avatar: a disc on a colour taken from the user name. */
    static byte[] avatar(String user) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(user.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(12, 12, 24, 24);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
