package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SoundPlayerTest {

    /** Voice clips: a queued clip id is opened from the stream source by the player thread. */
    @Test
    public void queuedClipIsOpenedByThePlayerThread() throws Exception {
        final int[] opened = new int[1];
        SoundPlayer player = new SoundPlayer(id -> {
            synchronized (opened) {
                opened[0] = id;
            }
            return new ByteArrayInputStream(new byte[44]);
        }, 1, "audio/x-wav", ConcatenatedInputStream.class, false, null);
        assertTrue(player.contains(new int[] {7}, 1));
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (opened) {
                if (opened[0] != 0) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        player.start();
        assertEquals(7, opened[0]);
    }
}
