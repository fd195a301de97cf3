/*
 * A CurtainPanel, built with mode 1, that fills list cells. Row 0 shows a blank, and each later
 * row is a ToggleLabel whose text is shown and whose expanded flag follows the selection.
 */
package inca.app.gui.screens.navigation;

import app.core.Component;
import app.core.ImageComponent;
import app.screen.AppScreen;
import app.curtain.CurtainPanel;
import app.textfield.TextArea;
import inca.app.gui.screens.cells.ToggleLabel;

public final class ScreenListRenderer extends CurtainPanel {
   public ScreenListRenderer(AppScreen screen) {
      super(screen, 1);
   }

   /**
    * Null items are skipped. The component must be a TextArea when selected and an ImageComponent
    * otherwise, or the casts throw. Items at index 0 are never cast, so they need not be
    * ToggleLabels.
    */
   protected final void bindItem(Component component, Object item, int index, boolean selected) {
      if (item != null) {
         String text = " ";
         ToggleLabel toggleLabel;
         if (index > 0) {
            (toggleLabel = (ToggleLabel)item).expanded = selected;
            text = toggleLabel.getText();
         }

         if (selected) {
            ((TextArea)component).setText(text);
         } else {
            ((ImageComponent)component).setText(text);
         }

      }
   }
}
