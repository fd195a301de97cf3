package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.Scheduler;
import app.curtain.CurtainMenu;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.ui.carousel.Carousel;
import app.ui.carousel.CarouselLayout;
import inca.app.MainApp;
import inca.app.gui.screens.map2.BaseMapScreen;
import inca.app.settings.AppSettings;

import org.junit.Test;

/** The map carousel's Twitter widget, by keys on the MIDlet started headless against the stand-in server. */
public class TwitterWidgetTest {
    private static CurtainMenu menu(Component c) {
        if (c instanceof CurtainMenu) {
            return (CurtainMenu) c;
        }
        if (c instanceof ComponentContainer) {
            ComponentContainer box = (ComponentContainer) c;
            for (int i = 0; i < box.getComponentCount(); i++) {
                CurtainMenu m = menu(box.getComponent(i));
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    @Test
    public void theTwitterWidgetListsTheTweetsNearTheMapOnTheAddressList() throws Exception {
        testutil.Midlet.start(60000);
        AppSettings.roamingNoticePending = false;
        MainApp.runOnUi(() -> ScreenManager.popToScreen(101, true));
        Carousel carousel = ((BaseMapScreen) ScreenManager.getCurrentScreen()).getCurrentForm();
        CarouselLayout layout = (CarouselLayout) carousel.getLayout();
        keys(Scheduler.KEY_LEFT_SOFT);
        // weather, then Twitter: one arrow right once the carousel has come to rest
        for (int i = 0; i < 200 && layout.isAnimating(); i++) {
            Thread.sleep(50);
        }
        keys(AppScreen.keyRight);
        for (int i = 0; i < 200 && layout.isAnimating(); i++) {
            Thread.sleep(50);
        }
        keys(AppScreen.keyFire);
        for (int i = 0; i < 200 && testutil.Midlet.screen() != 136; i++) {
            Thread.sleep(50);
        }
        AppScreen list = ScreenManager.getCurrentScreen();
        assertEquals("the address list did not open", 136, list.screenIndex);
        CurtainMenu rows = menu(list.getScrollable(false));
        // row 0 is the menu's blank placeholder; then the tweets of world.txt, nearest first
        for (int i = 0; i < 200 && rows.getModel().getSize() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, rows.getModel().getSize());
        assertTrue(rows.getModel().getItemAt(1).toString(), rows.getModel().getItemAt(1).toString()
                .startsWith("lindenfan: Best apple cake"));
    }
}
