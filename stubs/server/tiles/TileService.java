package server.tiles;

import app.map.util.GeoMath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Stands in for the server's map tile service (request type 18, gaps/03 §5). It draws each asked
 * tile as a 64x64 PNG from the streets of the server's world.txt and answers with the tile-layer
 * chunk 30 (the base image, and the traffic image: the street parts of the traffic events drawn
 * red), the places of each tile (chunk 7) and its traffic events (chunk 17). World pixels are the app's 2^25-pixel Mercator square (app.map.util.GeoMath); tile
 * (x, y, z) covers world pixels [x * (64 << z), (x + 1) * (64 << z)) on each axis.
 */
public final class TileService {

    /** Where the reply chunks go: type and body (server.Wire.Reply.chunk). */
    public interface Chunks {
        void chunk(int type, byte[] data) throws IOException;
    }

    /** Tile mask bits of a request (app.map.Tile, inca.cache.TileCache). */
    static final int BASE_IMAGE = 1;
    static final int TRAFFIC_IMAGE = 2;
    static final int PLACES = 0x10000;
    static final int TRAFFIC_EVENTS = 0x20000;

    static final int SIZE = 64;

    /** A polyline in world pixels. */
    static final class Street {
        String name;
        int[] x;
        int[] y;
    }

    /** A place in world pixels, with the record fields the app reads. */
    static final class Spot {
        long id;
        String category;
        String name;
        String address;
        String phone;
        int lat;
        int lon;
        int x;
        int y;
    }

    /** A traffic event (world.txt "traffic") at a point, on the street part from (x1, y1) to (x2, y2). */
    static final class Event {
        int type;
        String text;
        int x;
        int y;
        int x1;
        int y1;
        int x2;
        int y2;
    }

    private static TileService shared;

    final List<Street> streets = new ArrayList<>();
    final List<Spot> spots = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    /** The town's country code (world.txt "country"), as the app's country list names it. */
    String country = "----";

    /** Reads the street and place lines of world.txt (the format its comments describe). */
    public TileService(InputStream worldTxt) throws IOException {
        List<String[]> traffic = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(worldTxt, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("country ")) {
                    country = line.substring(8).trim();
                } else if (line.startsWith("street ")) {
                    String[] f = line.substring(7).split("\\s*\\|\\s*");
                    String[] pts = f[3].trim().split("\\s+");
                    Street s = new Street();
                    s.name = f[0].trim();
                    s.x = new int[pts.length];
                    s.y = new int[pts.length];
                    for (int i = 0; i < pts.length; i++) {
                        String[] ll = pts[i].split(",");
                        long p = GeoMath.latLonToPacked(micro(ll[0]), micro(ll[1]));
                        s.x[i] = GeoMath.unpackX(p);
                        s.y[i] = GeoMath.unpackY(p);
                    }
                    streets.add(s);
                } else if (line.startsWith("place ")) {
                    String[] f = line.substring(6).split("\\s*\\|\\s*");
                    String[] ll = f[5].split(",");
                    Spot p = new Spot();
                    // the same ids as the server's search answers (places numbered from 1)
                    p.id = spots.size() + 1;
                    p.category = f[0].trim();
                    p.name = f[1];
                    p.address = f[3] + " " + f[2];
                    p.phone = f[4];
                    p.lat = micro(ll[0]);
                    p.lon = micro(ll[1]);
                    long packed = GeoMath.latLonToPacked(p.lat, p.lon);
                    p.x = GeoMath.unpackX(packed);
                    p.y = GeoMath.unpackY(packed);
                    spots.add(p);
                } else if (line.startsWith("traffic ")) {
                    traffic.add(line.substring(8).split("\\s*\\|\\s*"));
                }
            }
        }
        for (String[] f : traffic) {
            events.add(event(f));
        }
    }

    /** The event of a traffic line's fields, on the part of its street nearest its point. */
    private Event event(String[] f) {
        Event e = new Event();
        e.type = Integer.parseInt(f[1].trim());
        e.text = f[4];
        String[] ll = f[2].split(",");
        long packed = GeoMath.latLonToPacked(micro(ll[0]), micro(ll[1]));
        e.x = GeoMath.unpackX(packed);
        e.y = GeoMath.unpackY(packed);
        double best = Double.MAX_VALUE;
        for (Street s : streets) {
            if (!s.name.equals(f[0].trim())) {
                continue;
            }
            for (int i = 1; i < s.x.length; i++) {
                double d = java.awt.geom.Line2D.ptSegDistSq(s.x[i - 1], s.y[i - 1], s.x[i], s.y[i], e.x, e.y);
                if (d < best) {
                    best = d;
                    e.x1 = s.x[i - 1];
                    e.y1 = s.y[i - 1];
                    e.x2 = s.x[i];
                    e.y2 = s.y[i];
                }
            }
        }
        if (best == Double.MAX_VALUE) {
            throw new IllegalArgumentException("traffic on an unknown street: " + f[0]);
        }
        return e;
    }

    /** The service over stubs/server/world.txt under the working directory, else the bundled copy. */
    public static synchronized TileService shared() throws IOException {
        if (shared == null) {
            Path local = Paths.get("stubs", "server", "world.txt");
            InputStream in = Files.exists(local) ? Files.newInputStream(local)
                    : TileService.class.getResourceAsStream("/server/world.txt");
            if (in == null) {
                throw new IOException("world.txt not found");
            }
            shared = new TileService(in);
        }
        return shared;
    }

    private static int micro(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees.trim()) * 1e6);
    }

    /**
     * Reads the request body of type 18 (inca.cache.TileCache.writeBatch: n, then per tile int 1,
     * x, y, short zoom, int mask, and its properties) and writes the reply chunks.
     */
    public void serve(DataInputStream in, Chunks out) throws IOException {
        int n = in.readInt();
        int[][] asked = new int[n][];
        for (int i = 0; i < n; i++) {
            in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readShort();
            int mask = in.readInt();
            int props = in.readInt();
            for (int p = 0; p < props; p++) {
                in.readInt();
                skip(in, in.readByte());
            }
            asked[i] = new int[] {x, y, z, mask};
        }

        ByteArrayOutputStream layers = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(layers);
        int records = 0;
        for (int[] t : asked) {
            if ((t[3] & BASE_IMAGE) != 0) {
                byte[] png = render(t[0], t[1], t[2]);
                writeKey(l, t);
                l.writeInt(BASE_IMAGE);
                l.writeInt(png.length);
                l.write(png);
                // the label (property 7) is the country code of a tile with streets, else none
                l.writeInt(1);
                l.writeInt(7);
                l.writeByte(6);
                l.writeUTF(streetsIn(t[0], t[1], t[2]).isEmpty() ? "" : country);
                records++;
            }
            if ((t[3] & TRAFFIC_IMAGE) != 0) {
                // the events' street parts; a tile without any gets an empty layer, which ends the record
                byte[] png = renderTraffic(t[0], t[1], t[2]);
                writeKey(l, t);
                l.writeInt(TRAFFIC_IMAGE);
                l.writeInt(png == null ? 0 : png.length);
                if (png != null) {
                    l.write(png);
                    l.writeInt(1);
                    l.writeInt(7);
                    l.writeByte(6);
                    l.writeUTF(streetsIn(t[0], t[1], t[2]).isEmpty() ? "" : country);
                }
                records++;
            }
        }
        if (records > 0) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(chunk);
            c.writeInt(records);
            c.write(layers.toByteArray());
            out.chunk(30, chunk.toByteArray());
        }

        for (int[] t : asked) {
            if ((t[3] & PLACES) != 0) {
                out.chunk(7, places(t[0], t[1], t[2]));
            }
            if ((t[3] & TRAFFIC_EVENTS) != 0) {
                out.chunk(17, trafficEvents(t[0], t[1], t[2]));
            }
        }
    }

    private static void writeKey(DataOutputStream l, int[] t) throws IOException {
        l.writeInt(1);
        l.writeInt(t[0]);
        l.writeInt(t[1]);
        l.writeShort(t[2]);
    }

    /** Skips a property value by its type: 1 byte, 2 short, 3 int, 4 long, 5 bool, 6 UTF, 7 char. */
    private static void skip(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: in.readByte(); break;
            case 2: in.readShort(); break;
            case 3: in.readInt(); break;
            case 4: in.readLong(); break;
            case 5: in.readBoolean(); break;
            case 6: in.readUTF(); break;
            case 7: in.readChar(); break;
            default: throw new IOException("unknown property type " + type);
        }
    }

    /** The 64x64 PNG of tile (x, y, z): background, then the streets. */
    byte[] render(int tx, int ty, int z) throws IOException {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEAE0));
        g.fillRect(0, 0, SIZE, SIZE);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        long ox = (long) tx * (SIZE << z);
        long oy = (long) ty * (SIZE << z);
        // roads get narrower as the tile covers more ground
        float width = Math.max(1f, 6f - z);
        Color[] pens = {new Color(0xA0A0A0), Color.WHITE};
        float[] widths = {width + 2, width};
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pens[pass]);
            g.setStroke(new BasicStroke(widths[pass], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Street s : streets) {
                for (int i = 1; i < s.x.length; i++) {
                    g.drawLine((int) ((s.x[i - 1] - ox) >> z), (int) ((s.y[i - 1] - oy) >> z),
                            (int) ((s.x[i] - ox) >> z), (int) ((s.y[i] - oy) >> z));
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** The traffic image of tile (x, y, z): its events' street parts in red on a clear PNG, or null when it has none. */
    byte[] renderTraffic(int tx, int ty, int z) throws IOException {
        long ox = (long) tx * (SIZE << z);
        long oy = (long) ty * (SIZE << z);
        java.awt.geom.Rectangle2D tile = new java.awt.geom.Rectangle2D.Double(ox, oy, SIZE << z, SIZE << z);
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xE02020));
        g.setStroke(new BasicStroke(Math.max(1f, 6f - z), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        boolean any = false;
        for (Event e : events) {
            if (tile.intersectsLine(e.x1, e.y1, e.x2, e.y2)) {
                g.drawLine((int) ((e.x1 - ox) >> z), (int) ((e.y1 - oy) >> z), (int) ((e.x2 - ox) >> z), (int) ((e.y2 - oy) >> z));
                any = true;
            }
        }
        g.dispose();
        if (!any) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** A chunk of the tile's items begins with their count and the tile key. */
    static DataOutputStream head(ByteArrayOutputStream chunk, int count, int tx, int ty, int z) throws IOException {
        DataOutputStream c = new DataOutputStream(chunk);
        c.writeInt(count);
        c.writeInt(tx);
        c.writeInt(ty);
        c.writeShort(z);
        return c;
    }

    /** True when the point (world pixels) lies in the tile (tx, ty) of zoom z. */
    static boolean inTile(int x, int y, int tx, int ty, int z) {
        return x >> (z + 6) == tx && y >> (z + 6) == ty;
    }

    /**
     * Chunk 17: count, the tile key, the load stage (0) and an unused int, then the events inside
     * the tile: type, text and the point in world pixels (app.map.PendingState.read).
     */
    byte[] trafficEvents(int tx, int ty, int z) throws IOException {
        List<Event> in = new ArrayList<>();
        for (Event e : events) {
            if (inTile(e.x, e.y, tx, ty, z)) {
                in.add(e);
            }
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream c = head(chunk, in.size(), tx, ty, z);
        c.writeByte(0);
        c.writeInt(0);
        for (Event e : in) {
            c.writeByte(e.type);
            c.writeUTF(e.text);
            c.writeInt(e.x);
            c.writeInt(e.y);
        }
        return chunk.toByteArray();
    }

    /** Names of the streets with a segment whose bounding box meets the tile. */
    Set<String> streetsIn(int tx, int ty, int z) {
        long span = SIZE << z;
        long minX = tx * span;
        long minY = ty * span;
        Set<String> names = new LinkedHashSet<>();
        for (Street s : streets) {
            for (int i = 1; i < s.x.length; i++) {
                if (Math.max(s.x[i - 1], s.x[i]) >= minX && Math.min(s.x[i - 1], s.x[i]) < minX + span
                        && Math.max(s.y[i - 1], s.y[i]) >= minY && Math.min(s.y[i - 1], s.y[i]) < minY + span) {
                    names.add(s.name);
                    break;
                }
            }
        }
        return names;
    }

    /** Chunk 7: count, the tile key, then the places inside the tile as Place records. */
    byte[] places(int tx, int ty, int z) throws IOException {
        List<Spot> in = new ArrayList<>();
        for (Spot p : spots) {
            if (inTile(p.x, p.y, tx, ty, z)) {
                in.add(p);
            }
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream c = head(chunk, in.size(), tx, ty, z);
        for (Spot p : in) {
            // app.place.Place.readFrom: version, category, lat, lon, packed x/y, bounds, attributes
            c.writeByte(10);
            c.writeByte(18);
            c.writeInt(p.lat);
            c.writeInt(p.lon);
            c.writeInt(p.x);
            c.writeInt(p.y);
            for (int i = 0; i < 4; i++) {
                c.writeInt(Integer.MIN_VALUE);
            }
            // no record type: a place of the map, not one of My Places' lists (64 is a received one)
            c.writeInt(5);
            c.writeUTF("N");
            c.writeUTF(p.name);
            c.writeUTF("ID");
            c.writeUTF(Long.toString(p.id));
            c.writeUTF("FD");
            c.writeUTF(p.address);
            c.writeUTF("FT");
            c.writeUTF(p.category);
            c.writeUTF("PN");
            c.writeUTF(p.phone);
        }
        return chunk.toByteArray();
    }
}
