package testutil;

import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets MicroEmulator's default device up once, headless, so that lcdui and RecordStore (in memory) work in tests. */
public final class Emu {
    private static boolean ready;

    private Emu() {
    }

    public static synchronized void init() {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // RecordStore in memory, so tests leave no stores behind.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        rms.init(common);
        common.setRecordStoreManager(rms);
        ready = true;
    }
}
