package inca.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core2.RecordStoreManager;
import org.junit.Test;
import testutil.Emu;

public class CarouselStoreTest {
    @Test
    public void carouselStateIsSavedOnlyWhenChangedAndLoadsBack() {
        Emu.init();
        RecordStoreManager stores = new RecordStoreManager();
        stores.deleteStore("carousel_store");
        CarouselStore store = new CarouselStore(stores);
        assertFalse(store.save());
        store.put("map", "2");
        store.put("pedNav", "1");
        store.remove("pedNav");
        assertTrue(store.save());

        CarouselStore loaded = new CarouselStore(stores);
        loaded.load();
        assertEquals("2", loaded.get("map"));
        assertNull(loaded.get("pedNav"));
    }
}
