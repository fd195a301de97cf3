package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.anim.Animation;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.geom.Size;
import app.core.layout.GridLayout;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class ToolkitTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    private static Component box(int w, int h) {
        Component c = new Component();
        c.setPreferredSize(new Size(w, h));
        return c;
    }

    private static Scheduler form(int w, int h) {
        Scheduler form = new Scheduler();
        form.setWidth(w);
        form.setHeight(h);
        return form;
    }

    @Test
    public void borderAndBoxLayoutsPlaceChildren() {
        Scheduler form = form(240, 320);
        Component north = box(100, 20);
        Component south = box(100, 30);
        ComponentContainer center = new ComponentContainer(new GridLayout(2));
        center.setPadding(0);
        Component first = box(50, 40);
        Component second = box(60, 25);
        center.addComponent(first);
        center.addComponent(second);
        form.addConstrained("North", north);
        form.addConstrained("South", south);
        form.addConstrained("Center", center);
        form.validate();

        assertEquals("0,0,240,20", bounds(north));
        assertEquals("0,290,240,30", bounds(south));
        assertEquals("0,20,240,270", bounds(center));
        assertEquals("0,0,240,40", bounds(first));
        assertEquals("0,40,240,25", bounds(second));
    }

    private static String bounds(Component c) {
        return c.getX() + "," + c.getY() + "," + c.getWidth() + "," + c.getHeight();
    }

    /** Counts the events it gets and consumes them when told to. */
    private static final class Counter implements CommandListener2 {
        int count;
        boolean consume;

        public void onAction(ActionEvent event) {
            count++;
            if (consume) {
                event.consume();
            }
        }
    }

    @Test
    public void aContainerNotPaintedStillDrawsItsChildren() {
        // a curtain row (CurtainItem) is not painted while not selected; its label still shows
        Scheduler form = form(100, 40);
        ComponentContainer row = new ComponentContainer(new GridLayout(1));
        ImageComponent label = new ImageComponent("Search");
        row.addComponent(label);
        form.addConstrained("Center", row);
        form.validate();
        row.setPainted(false);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 40);
        form.paint(new Canvas2(image.getGraphics()));
        int[] pixels = new int[100 * 40];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 40);
        int text = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == (label.getStyle().getFgColor() & 0xFFFFFF)) text++;
        }
        assertTrue("the label of a container not painted is not drawn", text > 0);
    }

    @Test
    public void arrowsMoveFocusAndFireFiresFocusedCommandOnce() {
        Scheduler form = form(240, 320);
        form.setLayout(new GridLayout(2));
        Counter[] listeners = new Counter[3];
        WrapperPanel[] buttons = new WrapperPanel[3];
        for (int i = 0; i < 3; i++) {
            Command2 command = new Command2("b" + i, i);
            listeners[i] = new Counter();
            command.setListener(listeners[i]);
            buttons[i] = new WrapperPanel(command);
            form.addComponent(buttons[i]);
        }
        form.addComponent(new ImageComponent("not focusable"));
        form.setFocused(buttons[0]);

        form.scrollTo(-2); // down
        assertSame(buttons[1], form.getFocused());
        form.scrollTo(-2);
        form.scrollTo(-2); // no focusable component after the last button
        assertSame(buttons[2], form.getFocused());
        form.scrollTo(-1); // up
        assertSame(buttons[1], form.getFocused());
        assertTrue(buttons[1].hasFocus());
        assertFalse(buttons[2].hasFocus());

        form.scrollTo(Scheduler.KEY_FIRE);
        form.scrollBy(Scheduler.KEY_FIRE);
        assertEquals(0, listeners[0].count);
        assertEquals(1, listeners[1].count);
        assertEquals(0, listeners[2].count);
    }

    @Test
    public void consumedEventStopsAtTheListenerThatConsumedIt() {
        Scheduler form = form(240, 320);
        Counter formListener = new Counter();
        form.setModel(formListener);
        form.setLayout(new GridLayout(2));
        Counter commandListener = new Counter();
        Command2 command = new Command2("ok", 1);
        command.setListener(commandListener);
        WrapperPanel button = new WrapperPanel(command);
        form.addComponent(button);

        button.click();
        assertEquals(1, commandListener.count);
        assertEquals(1, formListener.count);

        commandListener.consume = true;
        button.click();
        assertEquals(2, commandListener.count);
        assertEquals(1, formListener.count);
    }

    @Test
    public void tweenReachesTargetAtItsDuration() throws InterruptedException {
        Animation tween = Animation.createSplineMotion(10, 110, 40);
        assertEquals(10, tween.getValue());
        tween.start();
        assertFalse(tween.isFinished());
        Thread.sleep(60);
        assertTrue(tween.isFinished());
        assertEquals(110, tween.getValue());
    }
}
