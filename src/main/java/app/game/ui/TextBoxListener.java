/*
 * Handles commands from the controller's text box. On OK the entered text is copied into the menu.
 * For any command, the text box is then dropped, input is reactivated and a refresh is posted.
 */
package app.game.ui;

import app.core.Display2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class TextBoxListener implements CommandListener {
  private final GameController game;

  TextBoxListener(GameController game) {
    this.game = game;
  }

  public void commandAction(Command command, Displayable displayable) {
    // Commands from any other displayable are ignored.
    if (displayable == GameController.getTextBox(game)) {

      if (command == GameController.getOkCommand()) {
        String text = GameController.getTextBox(game).getString();
        Display2.setMenuText(GameController.getMenu(game), text);
      }

      // Runs for every command, not only OK, so cancelling also discards the text box.
      GameController.setTextBox(game, null);

      GameController.getInputState(game).setActive(true);

      Display2.getInstance().post(new AfterTextBoxTask(this));
    }
  }

  /**
   * Gives AfterTextBoxTask access to the private game field.
   */
  static GameController getGame(TextBoxListener listener) {
    return listener.game;
  }
}
