package app.map.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Route matching and the tile index measure segments in world pixels, far apart at low zoom. */
public class GeoMathTest {

    @Test
    public void segmentMeasuresStayRightForFarApartPoints() {
        // A(0,0) B(100000,0) P(50000,30000): the products pass 2^31
        assertEquals(900000000, GeoMath.pointSegmentDistance(50000, 30000, 0, 0, 100000, 0));
        assertEquals(50000, GeoMath.projectionRatio(50000, 30000, 0, 0, 100000, 0));
        // nearly due east over a long way
        int a = GeoMath.bearingBetween(0, 0, 50000, 10);
        assertEquals(90, a, 1);
    }

    @Test
    public void packsWorldPixelsAndMapsLatLonOntoTheMercatorSquare() {
        long p = GeoMath.latLonToPacked(0, 0);
        assertEquals(1 << 24, GeoMath.unpackX(p));
        assertEquals(1 << 24, GeoMath.unpackY(p));
        long north = GeoMath.latLonToPacked(52000000, 5000000);
        // north of the equator is up (smaller y), east is right
        assertEquals(true, GeoMath.unpackY(north) < 1 << 24);
        assertEquals(true, GeoMath.unpackX(north) > 1 << 24);
        long back = GeoMath.normalizePacked(north);
        assertEquals(5000000, GeoMath.unpackX(back), 100);
        assertEquals(52000000, GeoMath.unpackY(back), 200);
    }
}
