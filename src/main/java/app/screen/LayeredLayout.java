/*
 * Lays out a container as stacked layers. A subclass supplies the layer ids, and on the first
 * moveComponent or restoreLayer one disabled, unpainted placeholder per id is inserted at the
 * front of the container, so child index i stands for layerIds[i]. indexOfLayer and getLayerFor
 * translate between ids and those indexes, and moveComponent and restoreLayer empty or refill a
 * slot. Children are sized to their preferred size but not moved, and accumulateBounds grows a
 * dirty rectangle.
 */
package app.screen;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.animation.Effect;
import app.core.anim.Animation;
import app.core.geom.Size;
import app.core.layout.LayoutManager;
import app.textfield.AnimatedItem;

public abstract class LayeredLayout
        extends LayoutManager {
   
   /**
    * Index-aligned with layerIds and with the container's first children; null until initLayers
    * runs, and getLayerFor reads its length without creating it.
    */
   private Component[] layers;
   private Object[] layerIds;
   private ComponentContainer container;

   protected boolean dirty;
   /**
    * Dirty rectangle as origin plus size; it starts at 0,0 with zero size, so every union made by
    * accumulateBounds also covers the origin.
    */
   protected int minX;
   protected int minY;
   protected int width;
   protected int height;   
   
   protected abstract Object[] getLayerIds();
   
   /**
    * The default refuses every effect, so Notification.animate skips applyBounds for this layout
    * unless a subclass overrides this.
    */
   public boolean accepts(Effect ch) {
      return false;
   }
   
   public Animation resolveFocus(Component f, Animation t, int dir, byte sname) {
      return null;
   }

   public final boolean isCompatible() {
      return true;
   }

   public LayeredLayout(ComponentContainer ic) {
      container = ic;
   }

   private void initLayers() {
      layerIds = getLayerIds();
      if (layerIds == null) {
         try {
            throw new Exception("LWUIT NORTHWIND: No Priorities was defined");
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
      createLayers(layerIds.length);
   }

   private void createLayers(int l) {
      this.layers = new Component[l];
      for (int i = 0; i < l; i++) {
         // Each placeholder is inactive, unfocusable, unpadded and not drawn, so it takes no input,
         // adds no size and shows nothing.
         layers[i] = new AnimatedItem("layer num: " + i);
         layers[i].setEnabled(false);
         layers[i].setPainted(false);
         layers[i].setFocusable(false);
         layers[i].getStyle().setPadding(0, 0, 0, 0);
         container.addComponentAt(i, layers[i]);
      }
   }

   public final int indexOfLayer(Object o) {
      int al = layerIds.length;
      for (byte i = 0; i < al; i++) {
         // Ids match by identity, not equals, so an equal but distinct object is not found; a miss
         // prints a stack trace and returns -1.
         if (layerIds[i] == o) {
            return i;
         }
      }
      try {
         throw new Exception("LWUIT NORTHWIND: No Layer was found for layer id: " + o);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return -1;
   }

   public final void moveComponent(Object to, Component c, ComponentContainer form) {
      if (layers == null) {
         this.initLayers();
      }
      int index = this.indexOfLayer(to);
      // A layer past the form's children is empty
      Component ch = index >= 0 && index < form.getComponentCount() ? form.getComponent(index) : null;
      if (ch != null) {
         // Only another component sitting directly in form is removed; if c already holds the slot
         // nothing changes, and c is not added here. Example: ids {A, B}, to is B, index 1, form's
         // child 1 is X, so X is removed.
         if (ch != c && ch.getParent() == form) {            
            form.removeComponent(ch);
         }
      }
   }

   public final void restoreLayer(Component comp) {
      if (layers == null) {
         this.initLayers();
      }
      for (int i = 0; i < layers.length; i++) {
         // Only the first match among the layer slots counts; its placeholder is put back only if
         // it was detached.
         if (container.getComponent(i) == comp) {
            if (layers[i].getParent() == null) {
               container.addComponentAt(i, layers[i]);
            }
            return;
         }
      }
      System.out.println("cannot remove to LayoutScreen: unknown layer: " + comp.toString());
   }

   public final Object getLayerFor(Component comp) {
      //loop over this container components and find the required comp
      int i = 0;
      for (; i < layers.length; i++) {
         if (container.getComponent(i) == comp) {
            break;
         }
      }
      if (i >= layers.length) {
         throw new IllegalArgumentException
                 ("cannot find to component in LayoutScreen: unknown layer: "
                 + comp.toString());
      }
      return layerIds[i];
   }

   public Size calcPreferredSize(ComponentContainer parent) {
      Size ps = new Size();
      int cc = parent.getComponentCount();
      for (int i = 0; i < cc; i++) {
         Component cmp = parent.getComponent(i);
         // Each axis takes the farthest edge any child reaches from its current position. Example:
         // children at x 0 width 50 and x 30 width 40 give width max(50, 70) = 70.
         ps.setWidth(Math.max(ps.getWidth(),
                 cmp.getX() + cmp.getPreferredWidth()));
         ps.setHeight(Math.max(ps.getHeight(),
                 cmp.getY() + cmp.getPreferredHeight()));
      }
      return ps;
   }

   public void layoutContainer(ComponentContainer parent) {
      int cc = parent.getComponentCount();
      for (int i = 0; i < cc; i++) {
         Component cmp = parent.getComponent(i);
         cmp.setWidth(cmp.getPreferredWidth());
         cmp.setHeight(cmp.getPreferredHeight());
      }
   }

   protected final void accumulateBounds(Component c) {
      dirty = true;
      // Union of the current rectangle with c's bounds. Example: rectangle at (10,10) size 20x20
      // and c at (25,5) size 10x10 give l 10, t 5, r 35, b 30, so (10,5) size 25x25.
      int l = Math.min(c.getX(), minX);
      int t = Math.min(c.getY(), minY);
      int r = Math.max(minX + width, c.getX() + c.getWidth());
      int b = Math.max(minY + height, c.getY() + c.getHeight());
      minX = l;
      minY = t;
      width = r - l;
      height = b - t;
   }

   /**
    * Repaints the accumulated rectangle of the view (the form repaints whole); the view keeps its
    * own bounds, and dirty is not cleared here.
    */
   final public void applyBounds(AppScreen view) {
      view.repaint();
   }
}
