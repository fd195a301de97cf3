package app.screen;

import app.core.Canvas2;
import app.core.Component;
import app.core.Scheduler;
import app.core.geom.Bounds;
import app.core.painter.Painter;

final class MenuPainter extends Painter {

   private Scheduler decorator;

   public MenuPainter(PopUpScreen menu, Component root, Scheduler decorator) {
      super(root);
      this.decorator = decorator;
   }

   /**
    * The decorator is prepared and drawn before the root, so the root paints over it.
    */
   public final void paint(Canvas2 g, Bounds bounds) {
      if (decorator != null) {
         decorator.prepare(g);
         decorator.decorate(g);
      }
      super.paint(g, bounds);
   }
}
