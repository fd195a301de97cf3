package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Canvas2;
import app.core.Display2;
import app.core.ImageComponent;
import app.core.Scheduler;
import inca.app.MainApp;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The overlay layers of the program's screens show at their size, and keys reach them. */
public class LayersTest {

    @Test
    public void theStartsNoticeShowsItsTextAndGoesWithOk_theOptionsMenuShowsOverTheMapBackRestoresTheBarAndFireOpensTheFocusedEntry() throws Exception {
        testutil.Midlet.start(120000);
        for (int i = 0; i < 100 && ScreenManager.overlay == null; i++) Thread.sleep(100);
        final DialogContainer notice = ScreenManager.overlay;
        assertTrue("no notice at the start", notice != null);
        final int[] drawn = new int[1];
        MainApp.runOnUi(() -> {
            Image image = Image.createImage(240, 320);
            Display2.getInstance().getCurrent().paint(new Canvas2(image.getGraphics()));
            int[] row = new int[notice.getWidth()];
            int bg = notice.getComponent(1).getStyle().getBgColor() & 0xFFFFFF;
            for (int y = notice.getAbsoluteY(); y < notice.getAbsoluteY() + notice.getHeight(); y++) {
                image.getRGB(row, 0, row.length, notice.getAbsoluteX(), y, row.length, 1);
                for (int x = 0; x < row.length; x++) if ((row[x] & 0xFFFFFF) != bg) drawn[0]++;
            }
        });
        assertTrue("the notice is 0 wide or high", notice.getWidth() > 0 && notice.getHeight() > 0);
        assertTrue("the notice's text is not drawn", drawn[0] > 0);

        keys(Scheduler.KEY_RIGHT_SOFT);
        assertNull("OK did not close the notice", ScreenManager.overlay);
        MainMenu map = (MainMenu) ScreenManager.getCurrentScreen();
        assertEquals(101, map.screenIndex);

        TMMenuBar bar = (TMMenuBar) map.getComponent(1);
        Object[] commands = bar.buttonCommands.clone();
        keys(Scheduler.KEY_RIGHT_SOFT, Scheduler.KEY_LEFT_SOFT);
        assertArrayEquals("Back from the options menu did not give the bar its commands back", commands, bar.buttonCommands);

        keys(Scheduler.KEY_RIGHT_SOFT);
        OptionsMenu menu = map.optionsMenu;
        assertTrue("the options menu is 0 wide or high", menu.getWidth() > 0 && menu.getHeight() > 0);
        for (int n = 0; n < menu.getItems().size()
                && !"Preferences".equals(((ImageComponent) menu.container.getComponent(menu.getFocusIndex())).getText()); n++) {
            keys(AppScreen.keyDown);
        }
        keys(Scheduler.KEY_FIRE);
        assertEquals(113, testutil.Midlet.screen());
    }
}
