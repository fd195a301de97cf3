/*
 * A game canvas that passes paint, key, pointer, size and visibility events on to its
 * GameController, mostly through static helpers on that class. Hiding the canvas pauses the game
 * and showing it resumes the game. In wide mode, a size change first clears the screen, then
 * records whether the screen is rotated. It also replaces the height with a fixed value before the
 * controller sees it.
 */
package app.game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
  private final GameController game;
  private Graphics            graphics;

  GameScreen(GameController game) {
    // Passing false keeps game-action keys flowing to keyPressed and the other key callbacks.
    super(false);
    this.game = game;

    /* On the emulator, wide mode follows an 800 pixel width */
    String emulator = System.getProperty("polaris.emulator");
    if (emulator != null && emulator.equals("true")) {
      GameController.setWideMode(game, getWidth() == 800);
    }
  }

  public Graphics getGraphics() {
    // GameCanvas makes a new Graphics on each call, so the first one is cached and reused. This
    // lets the colour set in sizeChanged still apply to the fillRect call that follows it.
    if (graphics == null) graphics = super.getGraphics();
    return graphics;
  }

  public void paint(Graphics g) {
    game.paint(g);
  }

  protected void keyRepeated(int key) {
    GameController.onKeyRepeated(game, key);
  }

  protected void keyPressed(int key) {
    GameController.onKeyPressed(game, key);
  }

  protected void keyReleased(int key) {
    GameController.onKeyReleased(game, key);

    /* In wide mode, key -21 re-applies the current screen size */
    if (GameController.isWideMode(game) && key == -21) {
      // The controller's stored size is fed back through sizeChanged, so the wide-mode branch runs
      // again.
      sizeChanged(game.getScreenWidth(), game.getScreenHeight());
    }

  }

  protected void pointerDragged(int x, int y) {
    GameController.onPointerDragged(game, x, y);
  }

  protected void pointerPressed(int x, int y) {
    GameController.onPointerPressed(game, x, y);
  }

  protected void pointerReleased(int x, int y) {
    GameController.onPointerReleased(game, x, y);
  }

  protected void sizeChanged(int width, int height) {

    /* In wide mode, clear the screen and derive the height from the width */
    if (GameController.isWideMode(game)) {

      final int rectSize = 800;

      getGraphics().setColor(0xffffff);
      getGraphics().fillRect(0, 0, rectSize, rectSize);
      repaint(0, 0, rectSize, rectSize);

      // For example, a width of 800 means not rotated with a height of 480, while a width of 480
      // means rotated with a height of 800. Any width other than 800 counts as rotated.
      if (width == 800) {
        GameController.setRotated(game, false);
        height = 480;
      } else {
        GameController.setRotated(game, true);
        height = 800;
      }

      System.out.println("sizeChanged: " + width + "x" + height);
    }

    // In wide mode the controller receives the derived height, not the height the platform
    // reported.
    GameController.onSizeChanged(game, width, height);
  }

  protected void hideNotify() {
    GameController.pause(game);
  }

  protected void showNotify() {
    GameController.resume(game);
  }
}
