package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import map.tilecache.Polyline;
import org.junit.Test;
import testutil.Emu;

/** The route overlay of a 64x64 map tile: the route's polyline as a coverage image. */
public class ShadowLayerTest {

    @Test
    public void routeCrossingTheTileIsCovered() {
        Emu.init();
        ShadowLayer layer = new ShadowLayer();
        layer.setup(64, 64, 0, 1000, 1000, 0);          // tile centred on (1000, 1000), 1 unit a pixel
        layer.draw(0x0000FF, 6, 255);
        Polyline route = new Polyline();
        route.xs = new int[] {900, 1100};                // a horizontal line through the middle
        route.ys = new int[] {1000, 1000};
        route.pointCount = 2;
        layer.drawPoints(route, false);
        int[] pixels = layer.toBitmap().getPixels();

        assertEquals(0x0000FF, pixels[32 * 64 + 10] & 0xFFFFFF);
        assertTrue((pixels[32 * 64 + 10] >>> 24) > 128);    // covered
        assertEquals(0, pixels[5 * 64 + 10] >>> 24);          // far from the line: clear

        // A tile the route does not cross gives no image.
        layer.setup(64, 64, 0, 5000, 5000, 0);
        layer.draw(0x0000FF, 6, 255);
        layer.drawPoints(route, false);
        assertNull(layer.toBitmap());
    }
}
