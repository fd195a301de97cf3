/*
 * Stand-in for JSR-179's LocationProvider (see Criteria). It stands for the phone's GPS: the fixes
 * come from the text file that the system property "location.fixes" names, one a line:
 *   latitude longitude [altitude [speed m/s [course deg [horizontal acc [vertical acc]]]]]
 * in degrees and metres; "-" is a fix without position; "#" starts a comment. They are played in
 * order, one each interval, to the listener; after the last the provider is out of service.
 * Without the property there is no provider: getInstance returns null.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String path = System.getProperty("location.fixes");
        if (path == null) {
            return null;
        }
        try {
            return new FilePlayer(readFixes(path));
        } catch (IOException e) {
            throw new LocationException("cannot read " + path + ": " + e.getMessage());
        }
    }

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge);

    public abstract void reset();

    static List<Location> readFixes(String path) throws IOException {
        List<Location> fixes = new ArrayList<Location>();
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            for (String line; (line = in.readLine()) != null;) {
                int hash = line.indexOf('#');
                line = (hash < 0 ? line : line.substring(0, hash)).trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.equals("-")) {
                    fixes.add(new Location(null, Float.NaN, Float.NaN, null));
                    continue;
                }
                String[] f = line.split("\\s+");
                float[] v = {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
                for (int i = 2; i < f.length && i < 7; i++) {
                    v[i - 2] = Float.parseFloat(f[i]);
                }
                QualifiedCoordinates c = new QualifiedCoordinates(Double.parseDouble(f[0]),
                        Double.parseDouble(f[1]), v[0], v[3], v[4]);
                fixes.add(new Location(c, v[1], v[2], null));
            }
        } finally {
            in.close();
        }
        return fixes;
    }

    /** Plays the fixes to its listener on a thread of its own. */
    static final class FilePlayer extends LocationProvider implements Runnable {
        private final List<Location> fixes;
        private LocationListener listener;
        private long intervalMs;
        private Thread thread;

        FilePlayer(List<Location> fixes) {
            this.fixes = fixes;
        }

        public synchronized void setLocationListener(LocationListener listener, int interval,
                int timeout, int maxAge) {
            this.listener = listener;
            this.intervalMs = interval > 0 ? interval * 1000L : 1000L;
            if (listener != null && thread == null) {
                thread = new Thread(this, "location-fixes");
                thread.setDaemon(true);
                thread.start();
            }
        }

        public synchronized void reset() {
            listener = null;
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }

        public void run() {
            try {
                for (int i = 0; i < fixes.size(); i++) {
                    LocationListener l;
                    synchronized (this) {
                        l = listener;
                    }
                    if (l == null) {
                        return;
                    }
                    l.locationUpdated(this, fixes.get(i));
                    Thread.sleep(intervalMs);
                }
                LocationListener l = listener;
                if (l != null) {
                    l.providerStateChanged(this, OUT_OF_SERVICE);
                }
            } catch (InterruptedException e) {
                // reset() stops the playing
            }
        }
    }
}
