/*
 * Runs after the text box closes and refreshes the menu's active screen, but only if that screen
 * is still the one the display currently shows.
 */
package app.game.ui;

import app.core.Display2;

final class AfterTextBoxTask implements Runnable {
  private final TextBoxListener listener;

  AfterTextBoxTask(TextBoxListener listener) {
    this.listener = listener;
  }

  public void run() {
    if (GameController.getMenu(TextBoxListener.getGame(listener)).getActiveScreen() == Display2.getInstance().getActiveScreen()) {
      GameController.getMenu(TextBoxListener.getGame(listener)).getActiveScreen().refresh();
    }
  }
}
