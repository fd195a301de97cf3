package inca.app.gui.map;

import static inca.app.gui.map.CarGuidanceTest.leg;
import static org.junit.Assert.assertEquals;
import static testutil.Midlet.keys;
import static testutil.Midlet.screen;

import app.core.Scheduler;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The car screen's sign names the street of the next instruction: the Station Hotel found by
 * search, "Drive here" on its details from Harbour Road, the sign reads Canal Walk (the left turn
 * ahead) and, once the car has turned into Canal Walk, Station Avenue (the right turn at its end)
 * at once.
 */
public class SignNamesUseTest {
    private static void await(int id) throws InterruptedException {
        for (int i = 0; i < 150 && screen() != id; i++) Thread.sleep(100);
        assertEquals(id, screen());
    }

    @Test
    public void theCarScreensSignNamesTheStreetOfTheNextTurnFromTheTurnBefore() throws Exception {
        double[] start = {52.0950, 5.1233};                         // on Harbour Road, past Market Street
        double[] corner = {52.0960, 5.1260};                        // where Canal Walk begins
        double[] onCanalWalk = {52.1010, 5.1280};
        StringBuilder fixes = new StringBuilder();
        for (int i = 0; i < 40; i++) leg(fixes, start, start, 1);    // standing while the place is chosen
        leg(fixes, start, corner, 10);
        leg(fixes, corner, onCanalWalk, 10);
        for (int i = 0; i < 60; i++) leg(fixes, onCanalWalk, onCanalWalk, 1);
        CarGuidanceTest.playFixes(fixes);
        AppSettings.roamingNoticePending = false;
        MainApp app = testutil.Midlet.start(120000);
        AppSettings.driveEnabled = true;

        // '0' opens the map's curtain, its first entry the search; "hotel" typed in the phone's
        // editor is searched and the first result's details open.
        keys('0');
        Thread.sleep(1000);
        keys(AppScreen.keyFire);
        await(120);
        keys(AppScreen.keyFire);
        Thread.sleep(500);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        TextBox editor = (TextBox) display.getCurrent();
        editor.setString("hotel");
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(editor)) {
            if (((Command) c).getLabel().equals("OK")) display.commandAction((Command) c, editor);
        }
        Thread.sleep(500);
        keys(Scheduler.KEY_RIGHT_SOFT);
        Thread.sleep(3000);
        keys(AppScreen.keyDown, AppScreen.keyFire);
        await(140);
        MapPlaceTest.pickOption((MainMenu) ScreenManager.getCurrentScreen(), c -> c.getLabel().equals("Drive here"));
        await(129);

        RouteStyle shown = app.navigationEngine.state;
        for (int i = 0; i < 600 && !"Harbour Road".equals(shown.getTitle()); i++) Thread.sleep(100);
        assertEquals("Canal Walk", shown.getCaption());
        for (int i = 0; i < 900 && !"Canal Walk".equals(shown.getTitle()); i++) Thread.sleep(100);
        assertEquals("Canal Walk", shown.getTitle());
        Thread.sleep(2000);                                         // the first fixes on Canal Walk
        assertEquals("Station Avenue", shown.getCaption());
    }
}
