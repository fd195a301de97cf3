package inca.app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.config.ResourceConfig;
import app.font.BitmapFont;
import app.core2.Config;
import app.core2.RecordStoreManager;
import app.core2.ResourceLoader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.Test;
import testutil.Emu;

public class ResourceManagerTest {
    @Test
    public void everyGroupLoadsFromTheJarAndAMissingCoreGroupIsNotInstalled() throws Exception {
        Emu.init();
        RecordStoreManager host = new RecordStoreManager();
        ResourceStore.setStore(host);
        // The platform's charset prefix is unset: the default charset files are read.
        Config config = (Config) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Config.class}, (proxy, method, args) -> null);
        ResourceManager.init(host, config);
        ResourceManager resources = ResourceManager.getInstance();

        // The languages group neither in the jar (path moved away) nor in RMS.
        Field field = ResourceManager.class.getDeclaredField("languageResource");
        field.setAccessible(true);
        ResourceLoader languages = (ResourceLoader) field.get(resources);
        Field path = ResourceLoader.class.getDeclaredField("path");
        path.setAccessible(true);
        String shipped = (String) path.get(languages);
        path.set(languages, "/missing.bin");
        assertFalse(resources.isCoreLoaded());

        path.set(languages, shipped);
        assertTrue(resources.isCoreLoaded());
        assertTrue(resources.isAllLoaded());
        // The input layouts follow the chosen language.
        resources.getLanguages().selectLanguage("en");
        assertTrue(resources.isCharsetLoaded());
        assertEquals("en", resources.getCharsets().primaryCharset.key);
        ResourceConfig theme = ResourceConfig.getInstance();
        assertEquals(200, theme.getInt("CurtainLabel.animDuration"));
        // What the screens cast: bitmap fonts, the carousel colour as a hex string, the header shadow.
        assertTrue(theme.getComponentStyle("CurtainLabel").getFont() instanceof BitmapFont);
        assertTrue(theme.getComponentStyle("AnyOtherUiid").getFont() instanceof BitmapFont);
        assertTrue(theme.getFont("NavComp.DIST_TO_MAN") instanceof BitmapFont);
        assertTrue(theme.getFont("MapAccuracy") instanceof BitmapFont);
        assertEquals(0x2060C0, theme.getColor("MapAccuracy"));
        assertEquals(0, Integer.parseInt((String) theme.getObject("CarouselComponent.fgColor"), 16));
        assertEquals(4, theme.getComponentStyle("HeaderBottomShadow").getBackgroundImage().getHeight());
        assertEquals(4, theme.getComponentStyle("HeaderBottomShadowFloating").getBorder().images[8].getHeight());
        assertEquals(40, theme.getComponentStyle("NavNotification").getBorder().images[2].getHeight());
        assertEquals(0x3070F0, theme.getColor("SlideMap.DAY_ROUTE_FILL"));
    }
}
