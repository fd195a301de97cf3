package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data: streets, places, weather, parking zones and accounts, read from the
 * readable text file world.txt (see the comments in that file for its lines).
 */
final class World {

    /** A street: a polyline of points in microdegrees, numbered from its first house number. */
    static final class Street {
        String name;
        String city;
        int firstNumber;
        int[] lat;
        int[] lon;
    }

    /** A place the server knows; id is the server's record id. */
    static final class PlaceData {
        long id;
        String category;
        String name;
        String street;
        String number;
        String city;
        String phone;
        int lat;
        int lon;
        String description;
    }

    static final class Weather {
        String city;
        int lat;
        int lon;
        /** {day label, current, max, average (tenths of a degree Celsius), icon number}. */
        List<int[]> days = new ArrayList<>();
    }

    final List<Street> streets = new ArrayList<>();
    final List<PlaceData> places = new ArrayList<>();
    final List<Weather> weather = new ArrayList<>();
    /** City name -> zone name -> zone code. */
    final Map<String, Map<String, String>> parkingZones = new LinkedHashMap<>();
    final List<String> vehicles = new ArrayList<>();
    final Map<String, String> twitterAccounts = new LinkedHashMap<>();
    /** Tweets: {user, minutes ago, point, text, latitude, longitude (millionths of a degree)}. */
    final List<String[]> tweets = new ArrayList<>();
    /** Traffic events: {street, type, point, delay in minutes, text}. */
    final List<String[]> traffic = new ArrayList<>();
    /** Adverts: {place name, title, text, web address}. */
    final List<String[]> adverts = new ArrayList<>();
    /** The GPS disclaimer's text (null: none is sent) and its choices {id, label}, the accepting one first. */
    String disclaimer;
    final List<String[]> disclaimerChoices = new ArrayList<>();

    /** Reads the file at path, or the bundled server/world.txt when path is null. */
    static World load(String path) throws IOException {
        InputStream in;
        if (path != null) {
            in = Files.newInputStream(Paths.get(path));
        } else {
            Path local = Paths.get("stubs", "server", "world.txt");
            in = Files.exists(local) ? Files.newInputStream(local)
                    : World.class.getResourceAsStream("/server/world.txt");
            if (in == null) {
                throw new IOException("world.txt not found: give its path as the second argument");
            }
        }
        World w = new World();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int sp = line.indexOf(' ');
                String kind = line.substring(0, sp);
                String[] f = line.substring(sp + 1).split("\\s*\\|\\s*");
                switch (kind) {
                    case "street": w.streets.add(street(f)); break;
                    case "place": w.places.add(place(f, w.places.size() + 1)); break;
                    case "weather": w.weather.add(weather(f)); break;
                    case "parking": {
                        Map<String, String> zones = new LinkedHashMap<>();
                        for (String z : f[1].split("\\s*,\\s*")) {
                            String[] nc = z.split(":");
                            zones.put(nc[0].trim(), nc[1].trim());
                        }
                        w.parkingZones.put(f[0], zones);
                        break;
                    }
                    case "vehicle": w.vehicles.add(f[0]); break;
                    case "twitter": w.twitterAccounts.put(f[0], f[1]); break;
                    case "tweet": {
                        String[] ll = f[2].split(",");
                        w.tweets.add(new String[] {f[0], f[1], f[2], f[3],
                                Integer.toString(micro(ll[0])), Integer.toString(micro(ll[1]))});
                        break;
                    }
                    case "advert": w.adverts.add(f); break;
                    case "disclaimer": {
                        w.disclaimer = f[0];
                        for (String c : f[1].split("\\s*,\\s*")) {
                            w.disclaimerChoices.add(c.split(":", 2));
                        }
                        break;
                    }
                    case "country": break; // read by tiles.TileService
                    case "traffic": w.traffic.add(f); break; // drawn by tiles.TileService, routed by route.RouteService
                    default: throw new IOException("unknown line in world.txt: " + line);
                }
            }
        }
        for (PlaceData p : w.places) {
            for (Street s : w.streets) {
                if (s.name.equals(p.street)) {
                    p.city = s.city;
                }
            }
        }
        return w;
    }

    private static int micro(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees.trim()) * 1e6);
    }

    private static Street street(String[] f) {
        Street s = new Street();
        s.name = f[0];
        s.city = f[1];
        s.firstNumber = Integer.parseInt(f[2]);
        String[] pts = f[3].split("\\s+");
        s.lat = new int[pts.length];
        s.lon = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            String[] ll = pts[i].split(",");
            s.lat[i] = micro(ll[0]);
            s.lon[i] = micro(ll[1]);
        }
        return s;
    }

    private static PlaceData place(String[] f, long id) {
        PlaceData p = new PlaceData();
        p.id = id;
        p.category = f[0];
        p.name = f[1];
        p.street = f[2];
        p.number = f[3];
        p.phone = f[4];
        String[] ll = f[5].split(",");
        p.lat = micro(ll[0]);
        p.lon = micro(ll[1]);
        p.description = f[6];
        p.city = "";
        return p;
    }

    private static Weather weather(String[] f) {
        Weather w = new Weather();
        w.city = f[0];
        String[] ll = f[1].split(",");
        w.lat = micro(ll[0]);
        w.lon = micro(ll[1]);
        for (String day : f[2].split("\\s*;\\s*")) {
            String[] d = day.split(":");
            w.days.add(new int[] {Integer.parseInt(d[0]), tenths(d[1]), tenths(d[2]), tenths(d[3]),
                    Integer.parseInt(d[4])});
        }
        return w;
    }

    /** Degrees ("18", "-2.5") in tenths. */
    private static int tenths(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * 10);
    }

    /** Distance in metres between two points given in microdegrees (equirectangular). */
    static double metres(int lat1, int lon1, int lat2, int lon2) {
        double k = Math.PI / 180e6;
        double x = (lon2 - lon1) * k * Math.cos((lat1 + lat2) / 2.0 * k);
        double y = (lat2 - lat1) * k;
        return Math.sqrt(x * x + y * y) * 6371000.0;
    }
}
