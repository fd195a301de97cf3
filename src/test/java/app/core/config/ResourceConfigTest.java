package app.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.resource.Resource;
import java.util.Hashtable;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class ResourceConfigTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
        Hashtable theme = new Hashtable();
        theme.put("bgColor", "ff00");
        theme.put("sel#bgColor", "ff");
        theme.put("Btn.fgColor", "ff0000");
        theme.put("Btn.padding", "1,2,3,4");
        theme.put("Btn.sel#fgColor", "80");
        theme.put("Btn.transparency", "128");
        theme.put("Curtain.DEFAULT_HEIGHT", "40");
        theme.put("Title.textColor", "1f");
        ResourceConfig.getInstance().addTheme(theme);
    }

    @Test
    public void styleAndSelectedVariantWithFallbacks() {
        ResourceConfig config = ResourceConfig.getInstance();
        Resource plain = config.getComponentStyle("Btn");
        assertEquals(0xff0000, plain.getFgColor());
        assertEquals(0xff00, plain.getBgColor());
        assertEquals(128, plain.getAlpha());
        assertEquals(1, plain.getPadding(0));
        assertEquals(2, plain.getPadding(2));
        assertEquals(3, plain.getPadding(1));
        assertEquals(4, plain.getPadding(3));

        Resource selected = config.getSelection("Btn");
        assertEquals(0x80, selected.getFgColor());
        assertEquals(0xff, selected.getBgColor());
        assertEquals(3, selected.getPadding(1));

        Resource unknown = config.getComponentStyle("Nothing");
        assertEquals(0, unknown.getFgColor());
        assertEquals(0xff00, unknown.getBgColor());

        // Each call gives a copy of its own.
        plain.setPadding(9);
        assertEquals(1, config.getComponentStyle("Btn").getPadding(0));
        assertTrue(config.exists("Btn.sel#"));
        assertFalse(config.exists("Nothing.sel#"));
    }

    @Test
    public void constantsReadDecimalOrHexAndMissingReadsZero() {
        ResourceConfig config = ResourceConfig.getInstance();
        assertEquals(40, config.getInt("Curtain.DEFAULT_HEIGHT"));
        assertEquals(0x1f, config.getInt("Title.textColor"));
        assertEquals(0, config.getInt("Missing.key"));
        assertEquals(null, config.getIntArray("Missing.key"));
    }
}
