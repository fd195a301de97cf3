package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Scheduler;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.screen.Widget;
import app.ui.carousel.Carousel;
import app.ui.carousel.CarouselLayout;
import inca.app.gui.screens.map2.BaseMapScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The map carousel's phone data widget by keys, with the phone's readings of the JSR-256 stand-in. */
public class PhoneDataTest {

    /** Waits until the carousel has come to rest. */
    static void rest(CarouselLayout layout) throws InterruptedException {
        for (int i = 0; i < 200 && layout.isAnimating(); i++) Thread.sleep(50);
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }

    @Test
    public void theOpenedStripShowsTheReadingsAndTheReopenedCarouselTheBatteryReadingThatCameSince() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 40; i++) lines.append(i < 12 ? "battery_charge 80\n" : "battery_charge 35\n");
        lines.append("network_field_intensity 60\n");
        File readings = File.createTempFile("readings", ".txt");
        Files.write(readings.toPath(), lines.toString().getBytes("UTF-8"));
        System.setProperty("sensor.readings", readings.getPath());
        System.setProperty("microedition.sensor.version", "1.0");
        MainApp app = testutil.Midlet.startInNewHome(120000);
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        keys(Scheduler.KEY_RIGHT_SOFT);
        Carousel carousel = ((BaseMapScreen) ScreenManager.getCurrentScreen()).getCurrentForm();
        CarouselLayout layout = (CarouselLayout) carousel.getLayout();
        // weather, Twitter, parking, then the phone data
        keys(Scheduler.KEY_LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            rest(layout);
            keys(AppScreen.keyRight);
        }
        rest(layout);
        Widget phone = carousel.getWidgets()[3];
        assertEquals("80%", phone.getLabel());
        // fire opens the widget and closes the carousel: its strip shows the time and, on the sky,
        // 80% of the battery's 24-pixel bar (8 high) and three of the four signal bars (4, 8, 12 high, 3 wide)
        keys(AppScreen.keyFire);
        rest(layout);
        for (int i = 0; i < 100 && phone.isAnimating(); i++) Thread.sleep(50);
        BaseImage strip = BaseImage.create(240, phone.getHeight(), 0xFF000000);
        StringBuilder text = new StringBuilder();
        MainApp.runOnUi(() -> phone.paint(new Canvas2(strip.getGraphics().getGraphics()) {
            public void drawText(String s, int x, int y) {
                text.append(s);
                super.drawText(s, x, y);
            }
        }, false));
        int[] px = strip.getRGB();
        assertTrue("no sky", (px[120] & 0xFF) > 0xE0);
        assertEquals(19 * 8, count(px, 0x30A030));
        assertEquals(3 * (4 + 8 + 12), count(px, 0x2050A0));
        assertTrue(text.toString(), text.indexOf(":") > 0);
        for (int i = 0; i < 150 && app.phoneStatus.getBatteryLevel() != 35; i++) Thread.sleep(100);
        keys(Scheduler.KEY_LEFT_SOFT);
        rest(layout);
        assertEquals("35%", phone.getLabel());
    }
}
