package app.core;

import static org.junit.Assert.assertEquals;

import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.layout.GridLayout;
import app.core.list.RouteList;
import org.junit.BeforeClass;
import org.junit.Test;
import testutil.Emu;

public class ListTextTest {

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    @Test
    public void listArrowsMoveSelectionAndFireFiresTheSelectedCommandOnce() {
        Scheduler form = new Scheduler();
        form.setWidth(240);
        form.setHeight(320);
        form.setLayout(new GridLayout(2));
        final int[] fired = new int[3];
        RouteList model = new RouteList();
        for (int i = 0; i < 3; i++) {
            final int id = i;
            Command2 c = new Command2("item" + i, i);
            c.setListener(new CommandListener2() {
                public void onAction(ActionEvent event) {
                    fired[id]++;
                }
            });
            model.add(c);
        }
        ListBox list = new ListBox(model);
        form.addComponent(list);
        form.validate();
        form.setFocused(list);

        form.scrollTo(-2); // down: the list takes it, focus stays
        form.scrollTo(-2);
        form.scrollTo(-2); // past the end without wrap: stays on the last
        form.scrollTo(-1); // up
        assertEquals(1, list.getSelectedIndex());
        form.scrollTo(Scheduler.KEY_FIRE);
        form.scrollBy(Scheduler.KEY_FIRE);
        assertEquals(0, fired[0]);
        assertEquals(1, fired[1]);
        assertEquals(0, fired[2]);

        model.removeAt(2);
        model.removeAt(1);
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void textBoxTypesMultiTapAndDeletesBeforeTheCaret() {
        TextBox box = new TextBox();
        box.onSelect("abc");
        box.handleKeyCode('2');
        box.handleKeyCode('2'); // within the timeout: a -> b
        box.handleKeyCode('3');
        assertEquals("bd", box.getText());
        box.handleKeyCode(-3); // left
        box.handleKeyCode(Scheduler.KEY_CLEAR);
        assertEquals("d", box.getText());
        box.onSelect("123");
        box.handleKeyCode('7');
        assertEquals("7d", box.getText());
    }

    @Test
    public void firstLetterStaysUpperCaseWhenItsKeyIsTappedAgain() {
        TextBox box = new TextBox();
        box.onSelect("Abc");
        box.handleKeyCode('2');
        box.handleKeyCode('2'); // within the timeout: A -> B
        assertEquals("B", box.getText());
    }
}
