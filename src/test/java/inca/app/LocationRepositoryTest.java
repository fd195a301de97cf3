package inca.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core2.RecordStoreManager;
import app.place.Place;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class LocationRepositoryTest {

    @BeforeClass
    public static void emulator() {
        Emu.init();
    }

    /** A saved place, the route's end points and a received place are there after a new load. */
    @Test
    public void savedPlacesComeBackFromTheStore() {
        RecordStoreManager rms = new RecordStoreManager();
        rms.deleteStore(LocationRepository.STORE_NAME);
        LocationRepository repo = new LocationRepository(null);
        repo.load(rms);
        Place home = new Place();
        home.setStreetNumber("Home");
        home.latitude = 5200000;
        repo.applyItem(home, (byte) 60);
        repo.setDestination(home);
        repo.add(new Place(), (byte) 64);
        assertTrue(repo.save(rms, false));
        assertFalse("nothing changed since", repo.save(rms, false));

        LocationRepository again = new LocationRepository(null);
        again.load(rms);
        Place[] saved = again.collectItems(new byte[] {60});
        assertEquals(1, saved.length);
        assertEquals("Home", saved[0].getStreetNumber());
        assertEquals(5200000, again.destination.latitude);
        assertEquals(again.maxSaved - 1, again.freeSlots());
        int[] unread = again.markAllRead();
        assertEquals(0, unread[0]);
        assertEquals(1, unread[1]);
        assertEquals(0, again.markAllRead()[1]);
    }
}
