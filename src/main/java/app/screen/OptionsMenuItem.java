/*
 * Focusable menu row that paints an icon, swapping to the selected icon while focused, and then
 * its text; the constructors differ in where the icon goes, and setup records depth and the icon's
 * horizontal offset.
 */
package app.screen;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Command2;
import app.core.geom.Size;
import app.core.config.ResourceConfig;
import app.map.util.ImageLoader;
import app.net.HttpLink;
import app.textfield.AnimatedItem;

final class OptionsMenuItem extends AnimatedItem {

   private int depth;
   
   private BaseImage icon;
   private BaseImage selectedIcon;
   Command2 command;

   OptionsMenu owner;
   private int offsetX;

   protected final String componentName() {
      return "OptionsMenuItem";
   }

   public OptionsMenuItem(Command2 cmd, int depth) {
      this(cmd.getLabel(), depth);
      command = cmd;
      if (command != null) {
         setIcon(command.getIcon());
      }
   }

   private OptionsMenuItem(String text, int depth) {
      super(text);
      setup(depth, 0);
   }

   public OptionsMenuItem(BaseImage o, int depth) {
      super("");

      // Image-only row: the offset comes from style inset 1, and the height adds insets 0 and 2
      // around the image.
      setup(depth, getStyle().getInset(1));
      icon = o;
      selectedIcon = o;

      HttpLink.loadSelection("OptionsMenuSeperator", this);
      int height = icon.getHeight() + getStyle().getInset(0) + getStyle().getInset(2);
      setPreferredSize(new Size(icon.getWidth(), height));
   }

   public OptionsMenuItem(OptionsMenu parent, BaseImage icon, BaseImage sIcon, int lockW, boolean isTurnEnabled) {
      this(parent.title, icon, sIcon, lockW, isTurnEnabled);
      owner = parent;
   }

   private OptionsMenuItem(String text, BaseImage icon, BaseImage sIcon, int depth, boolean isTurnEnabled) {
      super(text);
      if (!SkinRenderer.getInstance().isRightToLeft()) {
         this.icon = icon;
         selectedIcon = sIcon;
      } else {
         this.icon = ImageLoader.rotate(icon);
         selectedIcon = ImageLoader.rotate(sIcon);
      }
      // The negative offset reserves the icon width plus 15, plus the skin border when turning is
      // enabled, for the icon inside the row.
      int lockW = this.icon.getWidth() + 15;
      if (isTurnEnabled) {
         lockW += ((SkinRenderer) ResourceConfig.getInstance().getSkin()).getBorderWidth();
      }
      setup(depth, -lockW);
   }

   private void setup(int lockW, int offsetX) {
      this.offsetX = offsetX;
      depth = lockW;

      setFocusable(true);
      // A positive depth picks the OptionsSubMenuItem style.
      if (this.depth > 0) {
         HttpLink.loadSelection("OptionsSubMenuItem", this);
      }
   }

   public final void paint(Canvas2 g) {
      if (icon != null) {
         int y = getY() + (getHeight() - icon.getHeight()) / 2;
         int x = getX() + offsetX;
         // With text, the icon sits at the row's end. Example: x 0, width 200, icon 20, no turn
         // gives lockW 35 and offset -35, so left-to-right draws at 165 and right-to-left at -35 +
         // 70 = 35.
         if (getText().length() > 0) {
            if (!SkinRenderer.getInstance().isRightToLeft()) {
               x += getWidth();
            } else {
               x += -offsetX << 1;
            }
         }
         if (hasFocus()) {
            g.drawImage(selectedIcon, x, y);
         } else {
            g.drawImage(icon, x, y);
         }
      }

      super.paint(g);
   }
}
