package inca.app;

import static org.junit.Assert.assertTrue;
import static testutil.Midlet.keys;

import app.core.Scheduler;
import app.screen.ScreenManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** An invocation by another application (the JSR-211 stand-in) at the start: its dialog waits for the answer. */
public class InvocationTest {

    @Test
    public void theLocationMessageDialogStaysPastTheRoamingNoticeAndItsOkSendsTheSms() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        System.setProperty("content.invocation", "ACTION=LOCATION_MSG|TEL=+4470000002|DESCRIPTION=Meet me at the harbour");
        testutil.Midlet.startInNewHome(120000);
        // the roaming notice's check comes 2 s after the map
        Thread.sleep(5000);
        assertTrue(ScreenManager.hasOverlay());
        assertTrue(testutil.Midlet.texts(ScreenManager.getOverlay()).contains("|Meet me at the harbour|"));
        while (testutil.Midlet.inputBlocked()) Thread.sleep(50);
        keys(Scheduler.KEY_RIGHT_SOFT);
        for (int i = 0; i < 150 && !outbox.exists(); i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(outbox.toPath()), "UTF-8").contains("to sms://+4470000002\nMeet me at the harbour\n"));
        // the notice comes after it
        for (int i = 0; i < 50 && !ScreenManager.hasOverlay(); i++) Thread.sleep(100);
        assertTrue(testutil.Midlet.texts(ScreenManager.getOverlay()).contains("You are roaming"));
    }
}
