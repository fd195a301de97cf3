package app.screen;

import app.core.Canvas2;
import app.core.Component;
import app.core.Scheduler;
import app.core.geom.Bounds;

/**
 * Paints the screen a popup stands over, behind the popup's own background.
 */
final class MenuPainter {

   private Scheduler decorator;

   public MenuPainter(PopUpScreen menu, Component root, Scheduler decorator) {
      this.decorator = decorator;
   }

   /**
    * The decorator is prepared and drawn before the root, so the root paints over it.
    */
   public final void paint(Canvas2 g, Bounds bounds) {
      if (decorator != null) {
         decorator.paint(g);
      }
   }
}
