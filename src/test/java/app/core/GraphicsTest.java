package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.text.BidiReorderer;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class GraphicsTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    private static int rgb(int[] px, int w, int x, int y) {
        return px[y * w + x] & 0xffffff;
    }

    @Test
    public void imageLandsTranslatedAndClipped() {
        BaseImage target = BaseImage.create(20, 20, 0xffffffff);
        Canvas2 g = target.getGraphics();
        g.translate(3, 2);
        g.setClip(0, 0, 5, 20);
        g.drawImage(BaseImage.create(8, 4, 0xffff0000), 1, 1);
        int[] px = target.getRGB();
        assertEquals(0xff0000, rgb(px, 20, 4, 3));
        assertEquals(0xff0000, rgb(px, 20, 7, 6));
        // Clipped at translated x 5, absolute 8; untouched above and left of the image.
        assertEquals(0xffffff, rgb(px, 20, 8, 3));
        assertEquals(0xffffff, rgb(px, 20, 3, 3));
        assertEquals(0xffffff, rgb(px, 20, 4, 2));
    }

    @Test
    public void textIsDrawnAsWideAsMeasured() {
        BaseImage target = BaseImage.create(120, 40, 0xffffffff);
        Canvas2 g = target.getGraphics();
        g.setColor(0);
        g.translate(4, 2);
        BaseFont font = BaseFont.getDefault();
        g.setFont(font);
        g.drawString("WWW", 10, 5);
        int width = font.stringWidth("WWW");
        assertTrue(width > 0);
        int[] px = target.getRGB();
        int minX = 120;
        int maxX = -1;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 120; x++) {
                if (rgb(px, 120, x, y) != 0xffffff) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    assertTrue(y >= 7 && y < 7 + font.getHeight());
                }
            }
        }
        assertTrue("text drawn", maxX >= 0);
        assertTrue(minX >= 14 && maxX < 14 + width);
        assertTrue(maxX - minX + 1 >= width - 3);
    }

    @Test
    public void saveAndRestoreUndoClipTranslateAndColour() {
        Canvas2 g = BaseImage.create(30, 30, 0xffffffff).getGraphics();
        g.setColor(0x123456);
        int saved = g.save();
        g.translate(5, 6);
        g.clipRect(0, 0, 4, 4);
        g.setColor(0xff);
        g.restore(saved);
        assertEquals(0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
        assertEquals(30, g.getClipWidth());
        assertEquals(0x123456, g.getColor());
    }

    @Test
    public void rightToLeftRunsAreReversedForDrawing() {
        assertEquals("ab \u05d2\u05d1 \u05d0 12", BidiReorderer.reorder("ab \u05d0 \u05d1\u05d2 12"));
        assertEquals("plain", BidiReorderer.reorder("plain"));
    }
}
