package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.core.Canvas2;
import app.core.config.ResourceConfig;
import app.data.PositionFix;
import app.gps.satellite.SceneTiles;
import app.gps.satellite.SceneTilesRouteTest;
import app.map.util.RouteGuide;
import app.model.ScanState;
import app.nav.RouteGuidance;
import app.nav.RouteGuidanceTest;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import testutil.Emu;

/** The in-car view of the stand-in server's route, drawn from a fix matched onto it. */
public class TileViewTest {

    @Test
    public void routeIsDrawnAheadOfTheCar() throws Exception {
        Emu.init();
        Hashtable theme = new Hashtable();
        for (String d : new String[] {"DAY", "NIGHT"}) {
            theme.put("SlideMap." + d + "_RD_WIDTH", 10);
            theme.put("SlideMap." + d + "_BG_COLOR", 0xEEEEEE);
            theme.put("SlideMap." + d + "_DITHER_COLOR", 0xEEEEEE);
            theme.put("SlideMap." + d + "_ROUTE_FILL", 0x0000FF);
            theme.put("SlideMap." + d + "_ROUTE_BORDER", 0x000080);
            for (String r : new String[] {"HWAY", "SEC_HWAY", "MAIN_RD", "STREET", "PED"}) {
                theme.put("SlideMap." + d + "_" + r + "_FILL", 0xFFFF00);
                theme.put("SlideMap." + d + "_" + r + "_BORDER", 0x808000);
            }
        }
        ResourceConfig.getInstance().addTheme(theme);
        SceneTiles graph = SceneTilesRouteTest.routeGraph();
        RouteGuide guide = SceneTilesRouteTest.routeGuide(graph);
        RouteGuidance guidance = RouteGuidanceTest.startedOver(graph, guide);
        PositionFix fix = new PositionFix();
        fix.latitude = 52091000;                    // on Harbour Road
        fix.longitude = 5112700;
        fix.fixAge = 1;
        fix.accuracy = 10;
        fix.heading = Integer.MIN_VALUE;
        fix.altitude = 9;
        ScanState state = new ScanState();
        assertEquals(1, guidance.score(fix, new PositionFix(), state));

        TileView view = new TileView();
        view.attach(graph, guide, null);
        view.resize(176, 176);
        view.draw(state, false, false);

        Image screen = Image.createImage(176, 176);
        view.drawAt(new Canvas2(screen.getGraphics()), 0, 0);

        // Heading up, the route runs from the bottom middle towards the horizon, in the road.
        int[] pixels = new int[176 * 176];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        assertEquals(0x0000FF, pixels[150 * 176 + 88] & 0xFFFFFF);
        assertEquals(0x0000FF, pixels[80 * 176 + 88] & 0xFFFFFF);
        assertEquals(0xFFFF00, pixels[150 * 176 + 80] & 0xFFFFFF);
        assertNotEquals(0xFFFF00, pixels[150 * 176 + 20] & 0xFFFFFF);
    }
}
