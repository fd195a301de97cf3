package app.core;

import app.core.event.ActionEvent;
import app.core.event.CommandListener2;

/**
 * Button: a focusable label that shows a command's label and icon. The fire key (or a tap) clicks
 * it: the command fires, then the button's listener and then the form's listener get the event,
 * each only while nobody consumed it.
 */
public class WrapperPanel extends ImageComponent {
    private final Command2 command;
    private CommandListener2 listener;
    private boolean pressed;

    public WrapperPanel(Command2 command) {
        super(command.getLabel());
        setImage(command.getIcon());
        this.command = command;
        setFocusable(true);
    }

    /** A button with no text yet. */
    public WrapperPanel() {
        this("");
    }

    public WrapperPanel(String text) {
        super(text);
        this.command = null;
        setFocusable(true);
    }

    /** Same as setLoop: a text wider than the button runs round while it scrolls. */
    public void setAutoStep(boolean autoStep) {
        setLoop(autoStep);
    }

    public Command2 getCommand() {
        return command;
    }

    public void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    /** Places the text: LEFT (1), CENTER (4) or RIGHT (3), as setAlignment. */
    public void setMode(int mode) {
        setAlignment(mode);
    }

    /** Shows the text without changing what subclasses keep as their own text. */
    public void setDisplayText(String text) {
        super.setText(text);
    }

    public boolean isPressed() {
        return pressed;
    }

    /** Shows the button pressed until it is clicked. */
    public void press() {
        pressed = true;
        repaint();
    }

    /** Clicks the button by code. */
    public void click() {
        fireClick(-1);
    }

    /**
     * Releases the button and fires: command, button listener, then (for a button with a command)
     * the form listener, each while the event is unconsumed. A button without a command reaches
     * only its own listener: the form listener takes commands.
     */
    protected void fireClick(int keyCode) {
        pressed = false;
        ActionEvent event = new ActionEvent(command != null ? (Object) command : this, keyCode);
        if (command != null) {
            command.fire(event);
        }
        if (!event.isConsumed() && listener != null) {
            listener.onAction(event);
        }
        Scheduler s = getScheduler();
        if (!event.isConsumed() && command != null && s != null) {
            s.dispatchCommand(event);
        }
        repaint();
    }

    public void scrollTo(int keyCode) {
        handled = Scheduler.isFire(keyCode);
        if (handled) {
            press();
        }
    }

    public void scrollBy(int keyCode) {
        handled = Scheduler.isFire(keyCode);
        if (handled) {
            fireClick(keyCode);
        }
    }

    public void pointerPressed(int px, int py) {
        super.pointerPressed(px, py);
        press();
    }

    public void pointerReleased(int px, int py) {
        if (pressed) {
            fireClick(-1);
        }
    }

    protected String componentName() {
        return "Button";
    }
}
