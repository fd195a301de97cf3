package inca.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core2.RecordStoreManager;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class AppSettingsTest {
    private static final RecordStoreManager STORES = new RecordStoreManager();

    @BeforeClass
    public static void setUp() {
        Emu.init();
        AppSettings.setSettingsStore(STORES);
    }

    @Test
    public void newStoreIsCreatedAndLeftToTheDefaults() {
        STORES.deleteStore("Inca_settings");
        AppSettings.defaultsApplied = false;
        AppSettings.loadSettings(true);
        // Header and placeholder written; loadDefaults will still apply the customization defaults.
        assertEquals(2, STORES.recordCount("Inca_settings"));
        assertFalse(AppSettings.defaultsApplied);
    }

    @Test
    public void savedSettingsLoadBackAndDirtRoadsStayAvoided() {
        STORES.deleteStore("Inca_settings");
        AppSettings.loadSettings(true);
        AppSettings.homeName = "Home";
        AppSettings.routePreference = 1;
        AppSettings.muted = true;
        AppSettings.avoidFlags = 8;
        AppSettings.settingsDirty = true;
        assertTrue(AppSettings.saveIfDirty());

        AppSettings.homeName = "";
        AppSettings.routePreference = 0;
        AppSettings.muted = false;
        AppSettings.avoidFlags = 0;
        AppSettings.loadSettings(true);

        assertEquals("Home", AppSettings.homeName);
        assertEquals(1, AppSettings.routePreference);
        assertTrue(AppSettings.muted);
        assertTrue(AppSettings.defaultsApplied);
        assertTrue(AppSettings.isAvoidFlagSet(8));
        assertFalse(AppSettings.isAvoidFlagSet(1));
    }
}
