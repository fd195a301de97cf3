package app.game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import app.core.Canvas2;
import app.core.Display2;
import app.core.Scheduler;

/**
 * Joins the MIDP canvas (GameScreen) to the toolkit's screen (Display2): the canvas's keys,
 * pointer, size and visibility go to the current form, the form paints on the canvas, and a text
 * field is edited in the phone's own TextBox (TextBoxListener writes the text back).
 */
public final class GameController {
  private static final Command OK = new Command("OK", Command.OK, 1);
  private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

  private final Display2 menu;
  private final GameScreen screen;
  private TextBox textBox;
  /** The field being edited in the TextBox; active again when the box closes. */
  private app.core.TextBox field;
  private boolean wideMode;
  private boolean rotated;
  private boolean paused;

  public GameController(Display2 menu) {
    this.menu = menu;
    this.screen = new GameScreen(this);
    this.screen.setFullScreenMode(true);
  }

  /** The canvas the program shows. */
  public Canvas getCanvas() {
    return screen;
  }

  public int getScreenWidth() {
    return screen.getWidth();
  }

  public int getScreenHeight() {
    return screen.getHeight();
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isRotated() {
    return rotated;
  }

  /** Paints the current form, or white while there is none. */
  public void paint(Graphics g) {
    Scheduler s = menu.getCurrent();
    if (s == null) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
      return;
    }
    s.paint(new Canvas2(g));
  }

  /** Edits the field's text in a TextBox of the given most characters, lcdui constraints and title. */
  public void editText(app.core.TextBox field, int maxSize, int constraints, String title) {
    String text = field.getText();
    if (text.length() > maxSize) {
      text = text.substring(0, maxSize);
    }
    TextBox box;
    try {
      box = new TextBox(title, text, maxSize, constraints);
    } catch (IllegalArgumentException e) {
      // the text does not suit the constraints: the editor starts empty
      box = new TextBox(title, "", maxSize, constraints);
    }
    box.addCommand(OK);
    box.addCommand(CANCEL);
    box.setCommandListener(new TextBoxListener(this));
    this.field = field;
    field.setActive(false);
    setTextBox(this, box);
  }

  static Display2 getMenu(GameController game) {
    return game.menu;
  }

  static TextBox getTextBox(GameController game) {
    return game.textBox;
  }

  /** Shows the box, or the canvas again when null. */
  static void setTextBox(GameController game, TextBox box) {
    game.textBox = box;
    game.menu.show(box != null ? (javax.microedition.lcdui.Displayable) box : game.screen);
  }

  static Command getOkCommand() {
    return OK;
  }

  static app.core.TextBox getInputState(GameController game) {
    return game.field;
  }

  static void setWideMode(GameController game, boolean wide) {
    game.wideMode = wide;
  }

  static boolean isWideMode(GameController game) {
    return game.wideMode;
  }

  static void setRotated(GameController game, boolean rotated) {
    game.rotated = rotated;
  }

  static void onKeyPressed(GameController game, int key) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.scrollTo(key);
    }
  }

  static void onKeyReleased(GameController game, int key) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.scrollBy(key);
    }
  }

  static void onKeyRepeated(GameController game, int key) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.dispatchKeyRepeat(key);
    }
  }

  static void onPointerPressed(GameController game, int x, int y) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.pointerPressed(x, y);
    }
  }

  static void onPointerReleased(GameController game, int x, int y) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.pointerReleased(x, y);
    }
  }

  static void onPointerDragged(GameController game, int x, int y) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.pointerDragged(x, y);
    }
  }

  /** A new size lays the current form out again. */
  static void onSizeChanged(GameController game, int width, int height) {
    Scheduler s = game.menu.getCurrent();
    if (s != null) {
      s.onStart();
    }
  }

  /** Hidden (a call, another application): no repaints until shown again. */
  static void pause(GameController game) {
    game.paused = true;
  }

  static void resume(GameController game) {
    game.paused = false;
    game.menu.repaint();
  }
}
