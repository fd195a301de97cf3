package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inca.app.MainApp;
import inca.positioning.RouteStyle;

import org.junit.Test;

/**
 * Car guidance from a car that waits at its start, as a driver uses it: "Drive here" on a place's
 * details (140) while the car stands at a corner, then drives off.
 */
public class StandingStartTest {
    @Test
    public void aCarStandingAtItsStartIsGuidedOnceItMoves() throws Exception {
        double[] cafe = {52.0990, 5.1190};                          // the corner of Market Street and Mill Lane
        double[] marketEnd = {52.1050, 5.1200};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 50; i++) leg(fixes, cafe, cafe, 0);      // standing through the route's start
        leg(fixes, cafe, marketEnd, 10);
        for (int i = 0; i < 60; i++) leg(fixes, marketEnd, marketEnd, 0);
        MainApp app = CarGuidanceTest.guide(fixes, 52106100, 5131000, "Station Hotel", "Drive here", 131);

        // the loading screen waits while the car stands; once it drives north the guidance follows it
        RouteStyle shown = app.navigationEngine.state;
        for (int i = 0; i < 600 && (testutil.Midlet.screen() != 129 || !"Market Street".equals(shown.getTitle())); i++) Thread.sleep(100);
        assertEquals(129, testutil.Midlet.screen());
        assertEquals("Market Street", shown.getTitle());
        assertTrue(app.isNavigating());
    }
}
