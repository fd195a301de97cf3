package inca.app.clientapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.core2.RecordStoreManager;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import testutil.Emu;

public class UserEntriesTest {

    /** Recent entries: the latest first, a repeat moves to the front, and they survive a restart. */
    @Test
    public void recentEntriesKeepTheirOrderThroughTheStore() {
        Emu.init();
        // RMS kept in memory, as the emulator's --rms memory does.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        RecordStoreManager rms = new RecordStoreManager();
        rms.deleteStore("user_entries");
        UserEntries entries = new UserEntries(rms);
        entries.addEntry("SearchBar", "harbour");
        entries.addEntry("SearchBar", "mill");
        entries.addEntry("SearchBar", "x");
        entries.addEntry("SearchBar", "harbour");
        entries.save();

        UserEntries again = new UserEntries(rms);
        again.load();
        Pool pool = again.getEntry("SearchBar");
        assertEquals(2, pool.count);
        assertArrayEquals(new String[] {"harbour", "mill"}, new String[] {pool.names[0], pool.names[1]});
    }
}
