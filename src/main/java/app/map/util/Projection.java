/*
 * setCenter stores the reference point; project turns a position into rounded offsets from it, and
 * unproject reverses those steps in the opposite order. Until setCenter has run, both return false
 * and leave screenX and screenY untouched. Longitude differences are scaled by Trig.sin of the
 * latitude.
 */
package app.map.util;

/**
 * Converts coordinates to distance offsets from a center point set by
 * {@link #setCenter} and back.
 *
 * <p>Each call to {@link #project} or {@link #unproject} overwrites
 * {@link #screenX} and {@link #screenY}.</p>
 */
public final class Projection {

    public int screenX;
    public int screenY;

    private int centerX;
    private int centerY;
    private int centerLat;
    private boolean ready = false;

    public final void setCenter(int lat, int cosLat, int lonDeg) {
        centerX = lonDeg;
        centerLat = lat;
        centerY = cosLat - lonDeg;
        long m = (long) centerY * Trig.sin(centerLat);
        // Adding half the divisor with the sign of m rounds half away from zero. The same rounding
        // is used for the divides below.
        m = (m + (m < 0 ? -50000000L : 50000000L)) / 100000000L;
        centerY = (int) m;
        ready = true;
    }

    public final boolean project(int lat, int lonDeg) {
        if (!ready) return false;
        lonDeg -= centerX;
        long m = (long) lonDeg * Trig.sin(lat);
        m = (m + (m < 0 ? -50000000L : 50000000L)) / 100000000L;
        int y = (int) m;
        y -= centerY;
        lat -= centerLat;
        screenX = (int) ((y * 111316L + (y < 0 ? -500000 : 500000)) / 1000000L);
        // Each 1000000 units of difference becomes 111316: a latitude difference of 1000000 gives
        // (111316000000 + 500000) / 1000000 = 111316.
        screenY = (int) ((lat * 111316L + (lat < 0 ? -500000 : 500000)) / 1000000L);
        return true;
    }

    public final boolean unproject(long mx, long my) {
        if (!ready) return false;
        int lat = (int) ((my * 1000000L + (my * 1000000L < 0 ? -55658 : 55658)) / 111316L);
        int lon = (int) ((mx * 1000000L + (mx * 1000000L < 0 ? -55658 : 55658)) / 111316L);
        lat += centerLat;
        lon += centerY;
        int cos = Trig.sin(lat);
        long m = (long) lon * 100000000L;
        // Dividing by the Trig.sin value undoes the scaling that project applies. It rounds by
        // half the divisor, taking the sign from lon.
        m = (m + (lon < 0 ? -(cos >> 1) : cos >> 1)) / cos;
        lon = (int) m;
        screenX = lon + centerX;
        screenY = lat;
        return true;
    }
}
