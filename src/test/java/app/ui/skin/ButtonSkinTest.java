package app.ui.skin;

import static org.junit.Assert.assertEquals;

import app.core.BaseImage;
import app.core.Component;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class ButtonSkinTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    @Test
    public void ninePiecesFillTheComponentSize() {
        // Slots: 0 top edge, 1 bottom edge, 2 left edge, 3 right edge, 4..7 corners, 8 centre.
        int[] colours = {0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000, 0x700000, 0x800000, 0x900000};
        BaseImage[] images = new BaseImage[13];
        for (int i = 0; i < colours.length; i++) {
            images[i] = BaseImage.create(4, 4, 0xff000000 | colours[i]);
        }
        ButtonSkin skin = new ButtonSkin(new String[13]);
        skin.images = images;
        Component c = new Component();
        c.setX(2);
        c.setY(3);
        c.setWidth(20);
        c.setHeight(12);
        BaseImage target = BaseImage.create(30, 20, 0xffffffff);
        skin.draw(target.getGraphics(), c);

        int[] px = target.getRGB();
        int[][] expected = {
            {2, 3, 0x500000}, {21, 3, 0x600000}, {2, 14, 0x700000}, {21, 14, 0x800000},
            {11, 3, 0x100000}, {11, 14, 0x200000}, {2, 8, 0x300000}, {21, 8, 0x400000},
            {11, 8, 0x900000}, {1, 8, 0xffffff}, {22, 8, 0xffffff}, {11, 15, 0xffffff},
        };
        for (int i = 0; i < expected.length; i++) {
            int x = expected[i][0];
            int y = expected[i][1];
            assertEquals("pixel " + x + "," + y, expected[i][2], px[y * 30 + x] & 0xffffff);
        }
    }
}
