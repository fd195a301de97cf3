package testutil;

import static org.junit.Assert.assertTrue;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.TextComponent;
import inca.app.MainApp;
import midlet.BaseMidlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.StandInServer;

/** Starts the MIDlet headless, as the README does, with the repository's JAD pointed at a server. */
public final class Midlet {
    private Midlet() {
    }

    /**
     * Starts a stand-in server on a free port (it ends with the test's JVM) and the MIDlet against
     * it; waits up to timeoutMs for the start to finish and returns its MainApp.
     */
    /** The stand-in server of the last start. */
    public static StandInServer server;

    public static MainApp start(long timeoutMs) throws Exception {
        launch();
        long end = System.currentTimeMillis() + timeoutMs;
        // A fresh start is a new device: the server's GPS disclaimer (125) comes first; accept it.
        while (screen() != 125 && app() == null) {
            assertTrue("the start did not finish", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // The screen settles before its keys count; a choice whose keys were lost is made again.
        for (long again = 0; app() == null; Thread.sleep(100)) {
            assertTrue("the start did not finish", System.currentTimeMillis() < end);
            if (screen() == 125 && System.currentTimeMillis() > again) {
                Thread.sleep(1000);
                choose(0);
                again = System.currentTimeMillis() + 15000;
            }
        }
        return app();
    }

    /** Starts a stand-in server on a free port (it ends with the test's JVM) and the MIDlet against it. */
    public static void launch() throws Exception {
        server = new StandInServer(0, null);
        server.start();
        String jad = new String(Files.readAllBytes(Paths.get("navigator.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8008", "127.0.0.1:" + server.port());
        File file = File.createTempFile("start", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getPath(), "midlet.BaseMidlet"});
    }

    /** The MainApp once its start has finished, else null. */
    private static MainApp app() {
        MainApp app = MIDletBridge.getCurrentMIDlet() instanceof BaseMidlet
            ? ((BaseMidlet) MIDletBridge.getCurrentMIDlet()).app : null;
        return app != null && app.isReady() ? app : null;
    }

    /** On the GPS disclaimer (125), by keys: its menu (right soft key), down to choice n, Select. */
    public static void choose(int n) throws InterruptedException {
        keyWhenFree(-7);
        for (int i = 0; i < n; i++) {
            keyWhenFree(-2);
        }
        keyWhenFree(-7);
    }

    /** Presses the key once the screen takes keys (a screen or menu change runs a transition). */
    private static void keyWhenFree(int code) throws InterruptedException {
        while (inputBlocked()) {
            Thread.sleep(50);
        }
        keys(code);
    }

    /** Whether a transition holds the keys back; asked on the UI thread, which adds and ends transitions. */
    public static boolean inputBlocked() {
        final boolean[] blocked = new boolean[1];
        MainApp.runOnUi(() -> blocked[0] = app.core.Display2.getInstance().isInputBlocked());
        return blocked[0];
    }

    /** Leaves a location SMS (port 16792) for Harbour Cafe at "lat;lon" (micro-degrees) in the JSR-120 stand-in's inbox. */
    public static void locationSms(File inbox, String at) throws java.io.IOException {
        File port = new File(inbox, "16792");
        port.mkdirs();
        Files.write(new File(port, "1").toPath(),
            ("sms://+4470000001\nA place for you\nHarbour Cafe\nBy the sea\n+441234567\n-\n5;" + at + ";1")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** As start, with the phone's file system (MicroEmulator keeps it under user.home) in a new folder: no tiles of earlier runs. */
    public static MainApp startInNewHome(long timeoutMs) throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        return start(timeoutMs);
    }

    /** The current screen's id, 0 while none is (between a pop of them all and the next push). */
    public static int screen() {
        app.screen.AppScreen s = app.screen.ScreenManager.getCurrentScreen();
        return s == null ? 0 : s.screenIndex;
    }

    /** Presses and releases each key on the emulator's display, then waits until the program took them. */
    public static void keys(int... codes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
        }
        MainApp.runOnUi(() -> { });
    }

    /** The texts of the labels and text areas under c, each followed by '|'. */
    public static String texts(Component c) {
        String s = c instanceof ImageComponent ? ((ImageComponent) c).getText() + "|"
                : c instanceof TextComponent ? ((TextComponent) c).getText() + "|" : "";
        if (c instanceof ComponentContainer) {
            ComponentContainer box = (ComponentContainer) c;
            for (int i = 0; i < box.getComponentCount(); i++) {
                s += texts(box.getComponent(i));
            }
        }
        return s;
    }
}
