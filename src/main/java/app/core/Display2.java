package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import app.game.ui.GameController;

/**
 * The screen: one full-screen lcdui Canvas on the MIDlet's Display that carries the current form
 * (Scheduler). It paints the form, hands it keys and pointer events, and steps its effects every
 * frame from a frame thread. runLater runs code on the user interface thread after the pending
 * events.
 */
public final class Display2 {
    /** Time between two frames, in milliseconds. */
    private static final int FRAME_MS = 50;
    /** The key code of the send (call) key that most phones give. */
    private static final int KEY_SEND = -10;

    private static Display2 instance;

    private Display display;
    /** Carries the canvas the program shows (GameScreen) and the native text editor. */
    private final GameController controller;
    private final Canvas canvas;
    /** The field whose text the native editor edits. */
    private app.core.TextBox editedField;
    private Scheduler current;
    private boolean autoRepaint = true;
    /** Tasks of runLater while there is no Display to call them serially. */
    private final Vector tasks = new Vector();
    private Thread frames;
    /** The thread the last frame ran on: the user interface thread. */
    private Thread uiThread;

    private Display2() {
        this.controller = new GameController(this);
        this.canvas = controller.getCanvas();
    }

    /** The instance; made without a Display until init is called. */
    public static synchronized Display2 getInstance() {
        if (instance == null) {
            instance = new Display2();
        }
        return instance;
    }

    /** Shows the screen canvas on the MIDlet's Display and starts the frames. */
    public static void init(MIDlet midlet) {
        Display2 d = getInstance();
        d.display = Display.getDisplay(midlet);
        d.display.setCurrent(d.canvas);
        d.startFrames();
    }

    private synchronized void startFrames() {
        if (this.frames != null) {
            return;
        }
        this.frames = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (display == null) {
                        // No Display to call serially (no MIDlet yet): the frame runs here.
                        frame();
                        continue;
                    }
                    runLater(new Runnable() {
                        public void run() {
                            frame();
                        }
                    });
                }
            }
        };
        this.frames.start();
    }

    /** One frame: runs the queued tasks, steps the form's effects and repaints if needed. */
    void frame() {
        this.uiThread = Thread.currentThread();
        Object[] queued;
        synchronized (this.tasks) {
            queued = new Object[this.tasks.size()];
            this.tasks.copyInto(queued);
            this.tasks.removeAllElements();
        }
        for (int i = 0; i < queued.length; i++) {
            try {
                ((Runnable) queued[i]).run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        Scheduler s = this.current;
        if (s != null && (s.animate() || this.autoRepaint) && !this.controller.isPaused()) {
            repaint();
        }
    }

    // ---- screen size ----

    public int getWidth() {
        return this.canvas.getWidth();
    }

    public int getHeight() {
        return this.canvas.getHeight();
    }

    /** Same as getWidth. */
    public int getDisplayWidth() {
        return getWidth();
    }

    /** Same as getWidth. */
    public int getScreenWidth() {
        return getWidth();
    }

    /** Same as getHeight. */
    public int getDisplayHeight() {
        return getHeight();
    }

    // ---- keys ----

    /** The lcdui game action of the key (Canvas.UP, FIRE ...), 0 for none. */
    public int getGameAction(int keyCode) {
        try {
            return this.canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Same as getGameAction. */
    public int getKeyAction(int keyCode) {
        return getGameAction(keyCode);
    }

    /** The key code of the send (call) key, which screens take as their default action. */
    public int getKeyFlags() {
        return KEY_SEND;
    }

    /** True while the current form takes no input (during a transition). */
    public boolean isInputBlocked() {
        Scheduler s = this.current;
        return s != null && s.hasTransition();
    }

    // ---- current screen ----

    /** Makes the form the one shown; Scheduler.show lays it out and calls this. */
    public void setCurrent(Scheduler s) {
        this.current = s;
        if (this.display != null && this.display.getCurrent() != this.canvas) {
            this.display.setCurrent(this.canvas);
        }
        repaint();
    }

    public Scheduler getCurrent() {
        return this.current;
    }

    /** Same as getCurrent. */
    public Scheduler getActiveScreen() {
        return this.current;
    }

    /** True while the screen canvas is shown (the application is in the foreground). */
    public boolean isForeground() {
        return this.canvas.isShown();
    }

    /**
     * With true (the default) the form is repainted every frame; with false only when it asks
     * or an effect changed.
     */
    public void setAutoRepaint(boolean autoRepaint) {
        this.autoRepaint = autoRepaint;
    }

    public void repaint() {
        this.canvas.repaint();
    }

    /** Repaints and waits until the paint is done. */
    public void repaintNow() {
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    // ---- native text editor ----

    /**
     * Edits the field's text in the phone's own text editor (an lcdui TextBox with the given most
     * characters, lcdui constraints and title); OK writes the text back into the field, both
     * commands come back to the form. Without a Display (no MIDlet) nothing is shown.
     */
    public void showTextBox(final app.core.TextBox field, int maxSize, int constraints, String title) {
        if (this.display == null) {
            return;
        }
        this.editedField = field;
        this.controller.editText(field, maxSize, constraints, title);
    }

    /** OK in the native editor: the text goes into the edited field, the caret to its end. */
    public static void setMenuText(Display2 d, String text) {
        if (d.editedField != null) {
            d.editedField.setText(text);
            d.editedField.setCaretPosition(text.length());
        }
    }

    /** Shows the displayable (the canvas or the native editor) when there is a Display. */
    public void show(Displayable d) {
        if (this.display != null) {
            this.display.setCurrent(d);
        }
    }

    // ---- serial calls ----

    /** Runs the task on the user interface thread after the pending events. */
    public void runLater(Runnable task) {
        if (this.display != null) {
            this.display.callSerially(task);
        } else {
            synchronized (this.tasks) {
                this.tasks.addElement(task);
            }
            startFrames();
        }
    }

    /** Stops the frames; the screen is no longer stepped or repainted. */
    public synchronized void stop() {
        if (this.frames != null) {
            this.frames.interrupt();
            this.frames = null;
        }
    }

    /** True on the thread that runs the frames and the serial calls. */
    public boolean isUiThread() {
        return Thread.currentThread() == this.uiThread;
    }

    /** Runs the task on the user interface thread and returns once it has run. */
    public void runAndWait(final Runnable task) {
        if (isUiThread()) {
            task.run();
            return;
        }
        final boolean[] done = new boolean[1];
        runLater(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Same as runLater. */
    public void post(Runnable task) {
        runLater(task);
    }

    /** Same as runLater. */
    public void register(Runnable task) {
        runLater(task);
    }
}
