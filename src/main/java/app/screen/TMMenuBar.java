/*
 * Bar of three soft buttons in a one-row grid, each tied to the command slot in buttonCommands
 * with the same index as in softButtons. onAction maps a clicked button to its slot: the options
 * and back commands open the controller's menus, and other commands are fired and then passed to
 * the controller's listener unless consumed. refreshMenu fills slot 1 from the options menu, and
 * the bar's height collapses to zero when no button has text.
 */
package app.screen;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Command2;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.geom.Size;
import app.core.layout.GridLayout;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.map.util.StringPool;
import app.net.HttpLink;

final class TMMenuBar extends ComponentContainer implements CommandListener2 {

   /**
    * Index of the button for the left cell, and rightSlot for the right cell, before right-to-left
    * swapping; index 0 always takes the middle cell.
    */
   int leftSlot = 2;
   int rightSlot = 1;

   // MenuButtons in Button Bar
   WrapperPanel[] softButtons;
   // Commands to handle button presses
   Command2[] buttonCommands;
   private Command2 optionsCommand;
   private Command2 backCommand;
   private boolean daylight = true;

   MainMenu controller;

   protected final String componentName() {
      return "TMMenuBar";
   }

   public TMMenuBar(MainMenu created) {
      super();
      this.controller = created;

      ResourceConfig res = ResourceConfig.getInstance();

      res.load("Menu");

      optionsCommand = new Command2(StringPool.getString(22),
              SkinRenderer.getInstance().getButtonImages()[2], 0);
      // Shares label string 22 with the options command but has no icon. onAction tells
      // them apart by identity.
      backCommand = new Command2(StringPool.getString(22));

      softButtons = new WrapperPanel[]{createSoftButton(), createSoftButton(), createSoftButton()};

      // An active menu swaps the two side indexes. Example: inactive and left-to-right gives cells
      // 2, 0, 1, active gives 1, 0, 2, and right-to-left swaps the sides once more.
      if (controller.isMenuActive()) {
         leftSlot = 1;
         rightSlot = 2;
      }

      // GridLayout ensures each button occupies 1/3 of TMMenuBar's width
      setLayout(new GridLayout(1, 3));

      int left = leftSlot;
      int right = rightSlot;
      if (SkinRenderer.getInstance().isRightToLeft()) {
         int temp = rightSlot;
         left = temp;
         right = leftSlot;
      }

      addComponent(softButtons[left]);
      addComponent(softButtons[0]);
      addComponent(softButtons[right]);

      // All slots start null, so a click runs nothing until a command is set.
      buttonCommands = new Command2[3];
   }

   public final void onAction(ActionEvent e) {
      if (e.isConsumed()) {
         return;
      }
      // The event source must be one of the WrapperPanels created here. The bar takes the click,
      // so the form does not get it as well.
      WrapperPanel currentButton = (WrapperPanel) e.getSource();
      e.consume();
      // check what button was pressed
      for (int i = 0; i < softButtons.length; i++) {
         if (currentButton == softButtons[i]) {
            // Options and back share a label, so they are told apart by identity.
            if (buttonCommands[i] == optionsCommand) {
               controller.openOptions(null);
            } else if (buttonCommands[i] == backCommand) {
               controller.openMenu(controller.secondaryMenu);
            } else if (buttonCommands[i] != null) {
               ActionEvent e2 = new ActionEvent(buttonCommands[i]);
               Command2 cmd = buttonCommands[i];
               cmd.fire(e2);
               // The controller's listener sees the event only if the command's own fire left it
               // unconsumed.
               if (!e2.isConsumed()) {
                  controller.getListener().onAction(e2);
               }
            }
            // Stops at the first matching button; a click from any other source is consumed but
            // runs nothing.
            break;
         }
      }
   }

   private WrapperPanel createSoftButton() {
      WrapperPanel btn = new WrapperPanel("");
      btn.setListener(this);

      btn.setFocusable(false);

      styleButton(btn);

      return btn;
   }

   private void styleButton(WrapperPanel btn) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("SoftButton");
      // The style name is SoftButton by day and SoftButtonNight by night; buttons with an image
      // lose their margin and padding.
      buffer.append(daylight ? "" : "Night");
      String styleName = buffer.toString();
      HttpLink.loadSelection(styleName, btn);
      if (btn != null && btn.getImage() != null) {
         Resource style = btn.getStyle();
         style.setMargin(0, 0, 0, 0);
         style.setPadding(0, 0, 0, 0);
      }
   }

   protected final Size computeLayoutSize() {
      Size size = super.computeLayoutSize();
      // Only text counts: with three empty or null labels the bar takes no height even if a button
      // shows an icon.
      if ((softButtons[0].getText() == null || softButtons[0].getText().equals(""))
              && (softButtons[1].getText() == null || softButtons[1].getText().equals(""))
              && (softButtons[2].getText() == null || softButtons[2].getText().equals(""))) {
         size.setHeight(0);
      }
      return size;
   }

   public final void refreshMenu() {
      int optCount = controller.optionsMenu.items.size();
      // One options item goes straight onto slot 1, more than one puts the options command there,
      // and none clears it; the item must be a Command2.
      if (optCount == 1) {    // execute this command directly
         Command2 singleCommand = (Command2) (controller.optionsMenu.items.firstElement());
         setCommand(1, singleCommand);
      } else if (optCount > 1) {
         setCommand(1, optionsCommand);
      } else {
         setCommand(1, null);
      }
   }

   private void setCommand(int which, Command2 command) {
      buttonCommands[which] = command;
      String text = "";
      BaseImage icon = null;
      // A null command clears the slot to empty text and no icon.
      if (command != null) {
         text = command.getLabel();
         icon = command.getIcon();
      }
      softButtons[which].setText(text);
      softButtons[which].setIcon(icon);
   }

   final void setCenterCommand(Command2 command) {
      setCommand(1, command);
   }

   public final void setLeftCommand(Command2 command) {
      setCommand(0, command);
      if (command != null && command.getIcon() != null) {
         Resource style = softButtons[0].getStyle();
         style.setMargin(0, 0, 0, 0);
         style.setPadding(0, 0, 0, 0);
      }
   }

   public final void setRightCommand(Command2 command) {
      setCommand(2, command);
   }

   public final void setDaylight(boolean daylight) {
      // Restyling runs only when the mode actually changes.
      if (this.daylight != daylight) {
         this.daylight = daylight;
         for (int i = 0; i < softButtons.length; i++) {
            styleButton(softButtons[i]);
         }
      }
   }
}
