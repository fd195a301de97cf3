package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Display2;
import app.game.ui.GameController;
import app.core.Command2;
import app.core.config.ResourceConfig;
import app.core.Scheduler;
import app.curtain.CurtainMenu;
import app.font.BitmapFont;
import app.ui.carousel.Carousel;
import app.ui.carousel.PropertyStore;
import app.core.event.ActionEvent;
import app.textfield.AutoCompleteTextField;
import app.textfield.ComboBox;
import app.core.resource.Alignment;
import app.textfield.CompletionList;
import app.ui.callback.LayoutCallback;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class ScreensTest {

    /** A screen that records the resumes and the actions it gets. */
    static final class TestScreen extends MainMenu {
        int resumes;
        Command2 action;

        TestScreen(int id) {
            super(id);
        }

        public void onResume() {
            super.onResume();
            resumes++;
        }

        public void onAction(ActionEvent event) {
            action = event.getCommand();
        }
    }

    @BeforeClass
    public static void setUpClass() {
        Emu.init();
        Hashtable theme = new Hashtable();
        theme.put("TMDialog.marginMax", new int[] {20, 20, 10, 10});
        theme.put("TMDialog.marginMin", new int[] {4, 4, 4, 4});
        theme.put("HeaderBottomShadow.bgImage", BaseImage.create(4, 3, 0x80000000));
        theme.put("CarouselComponent.fgColor", "FFFFFF");
        // the font parameters the jar ships, as FontLoader reads them
        BitmapFont.readFontParams(new DataInputStream(ScreensTest.class.getResourceAsStream("/fonts/font_params.bin")));
        theme.put("CurtainLabel.font", BitmapFont.createFont("size=small,style=plain"));
        ResourceConfig.getInstance().addTheme(theme);
        AutoCompleteTextField.setPromptData(new String[] {"abc", "123"}, new String[] {"/i/gui/txt_area_im/input_mode_abc.png",
            "/i/gui/txt_area_im/input_mode_123.png"}, true);
        new SkinRenderer().init();
        SkinRenderer.getInstance().setBackground(BaseImage.create(8, 8, 0xff404040));
    }

    @Before
    public void setUp() {
        ScreenManager.popAll();
    }

    @Test
    public void goingBackShowsAndResumesTheFirstScreen() {
        TestScreen first = new TestScreen(101);
        TestScreen second = new TestScreen(116);
        first.onStart();
        second.onStart();
        assertSame(second, ScreenManager.getCurrentScreen());
        assertEquals(1, first.resumes);

        ScreenManager.popScreen(true);

        assertSame(first, ScreenManager.getCurrentScreen());
        assertEquals(2, first.resumes);
        assertSame(first, ScreenManager.findScreen(101));
        assertNull(ScreenManager.findScreen(116));
    }

    @Test
    public void aDetachedDialogDoesNotHideTheNextOneFromAKeyPress() {
        TestScreen screen = new TestScreen(101);
        final int[] got = new int[1];
        app.core.Component gone = new app.core.Component();
        app.core.Component dialog = new app.core.Component() {
            public void scrollTo(int keyCode) {
                got[0] = keyCode;
            }
        };
        new app.core.ComponentContainer().addComponent("Center", dialog);
        screen.registerDialog(gone);
        screen.registerDialog(dialog);

        screen.scrollTo('7');
        assertEquals('7', got[0]);
    }

    @Test
    public void rightSoftKeyOpensTheOptionsMenuAndItsItemFires() {
        TestScreen screen = new TestScreen(101);
        final Command2[] fired = new Command2[1];
        Command2 save = new Command2("Save", 1001) {
            public void onAction(ActionEvent e) {
                fired[0] = e.getCommand();
            }
        };
        screen.addItem(save);
        screen.addItem(new Command2("Share", 1002));
        screen.onStart();

        screen.scrollTo(Scheduler.KEY_RIGHT_SOFT);
        screen.scrollBy(Scheduler.KEY_RIGHT_SOFT);
        assertTrue(OptionsMenu.menuOpen);
        assertNotNull(screen.optionsMenu.getParent());

        screen.scrollTo(Scheduler.KEY_RIGHT_SOFT);
        screen.scrollBy(Scheduler.KEY_RIGHT_SOFT);

        assertSame(save, fired[0]);
        assertSame(save, screen.action);
        assertNull(screen.optionsMenu.getParent());
    }

    @Test
    public void confirmDialogHandsTheChosenCommandToItsCallback() {
        TestScreen screen = new TestScreen(101);
        screen.onStart();
        Command2 yes = new Command2("Yes", 1);
        Command2 no = new Command2("No", 2);
        final Command2[] chosen = new Command2[1];
        DialogContainer dialog = new DialogContainer("Delete?", yes, no);
        dialog.addDialogListener(new LayoutCallback() {
            public void onLayout(DialogContainer d, Command2 command) {
                chosen[0] = command;
            }
        });
        dialog.attachToScreen();
        assertSame(dialog, ScreenManager.getOverlay());

        dialog.getRoot().getListener().onAction(new ActionEvent(no));

        assertSame(no, chosen[0]);
        assertSame(no, screen.action);
        assertNull(ScreenManager.getOverlay());
    }

    @Test
    public void autoCompleteNarrowsItsSuggestionAsKeysAreTyped() {
        TestScreen screen = new TestScreen(101);
        AutoCompleteTextField field = new AutoCompleteTextField();
        field.updateSuggestionSource(new CompletionList(new String[] {"london", "lisbon", "lima"}));
        field.setMultiTapTimeout(40);
        screen.addComponent(field);
        screen.onStart();

        type(field, '5', 3);
        assertEquals("l", field.getText());
        assertNull(field.suggestion);
        type(field, '4', 3);
        assertEquals("lisbon", field.suggestion);
        type(field, '6', 1);
        assertEquals("lima", field.suggestion);
    }

    /** Presses a key taps times in a row, the multi-tap way, then lets the character settle. */
    private static void type(AutoCompleteTextField field, int key, int taps) {
        for (int i = 0; i < taps; i++) {
            field.handleAction(key);
        }
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void curtainMenuFiresTheChosenItemToItsScreen() {
        TestScreen screen = new TestScreen(112);
        CurtainMenu menu = new CurtainMenu(screen);
        Command2 route = new Command2("Route", 1001);
        Command2 share = new Command2("Share", 1002);
        menu.addItem(route);
        menu.addItem(share);
        screen.getScrollable(true).setContent(menu);
        screen.onStart();

        menu.scrollTo(AppScreen.keyDown);
        menu.scrollBy(Scheduler.KEY_FIRE);

        assertSame(share, screen.action);
    }

    @Test
    public void rightToLeftComboBoxesMirrorTheirSharedBorderOnce() {
        int[] left = {0xff000001, 0xff000002};
        int[] right = {0xff000003, 0xff000004};
        Hashtable theme = new Hashtable();
        // one border for the plain and the selected style, as a theme without a "sel#border" gives
        theme.put("TMComboBox.border", Alignment.create(null, null, BaseImage.create(left, 2, 1),
            BaseImage.create(right, 2, 1), null, null, null, null, null));
        ResourceConfig.getInstance().addTheme(theme);
        SkinRenderer.getInstance().setRTL(true);
        try {
            new ComboBox();
            new ComboBox();
        } finally {
            SkinRenderer.getInstance().setRTL(false);
        }
        Alignment border = ResourceConfig.getInstance().getResource("TMComboBox").getImageSet();
        assertArrayEquals(new int[] {0xff000004, 0xff000003}, border.images[2].getPixels());
        assertArrayEquals(new int[] {0xff000002, 0xff000001}, border.images[3].getPixels());
    }

    /** A widget with a plain icon and no items of its own to select. */
    public static final class IconWidget extends Widget {
        public String componentName() {
            return "Icon";
        }

        public BaseImage getNormalImage() {
            return BaseImage.create(16, 16, 0xff00ff00);
        }

        public BaseImage getSelectedImage() {
            return BaseImage.create(16, 16, 0xff0000ff);
        }

        public Vector getItems() {
            return null;
        }

        public int getAnchor() {
            return 5;
        }

        public boolean loadProperties(Object data, Hashtable props) {
            return true;
        }

        public String getLabel() {
            return null;
        }
    }

    @Test
    public void carouselShowsTheSelectedWidgetOnItsScreen() {
        TestScreen screen = new TestScreen(112);
        Hashtable[] specs = new Hashtable[3];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = new Hashtable();
            specs[i].put("CLASS", IconWidget.class.getName());
            specs[i].put("ID", "w" + i);
        }
        Carousel carousel = new Carousel("test", specs, screen, null, new PropertyStore());
        screen.setScrollable(carousel);
        screen.onStart();

        carousel.onKeySelect(AppScreen.keyFire);

        assertSame(carousel.getWidgets()[carousel.getPosition()], screen.getWidget());
    }

    @Test
    public void screenPaintsThroughSkinRenderer() {
        TestScreen screen = new TestScreen(101);
        screen.setTitle("Title");
        screen.addItem(new Command2("Save", 1001));
        screen.onStart();
        screen.setWidth(240);
        screen.setHeight(320);
        screen.validate();
        // painted as the program's canvas paints the current form
        Image image = Image.createImage(240, 320);
        new GameController(Display2.getInstance()).paint(image.getGraphics());
        int[] bar = new int[240 * 20];
        image.getRGB(bar, 0, 240, 0, 300, 240, 20);
        int inked = 0;
        for (int i = 0; i < bar.length; i++) {
            inked += (bar[i] & 0xffffff) != 0xffffff ? 1 : 0;
        }
        assertSame(screen, Display2.getInstance().getCurrent());
        assertTrue("the soft-key bar is drawn", inked > 0);
    }
}
