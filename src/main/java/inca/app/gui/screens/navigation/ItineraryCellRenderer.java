/*
 * Shows one itinerary entry per list row, as a fresh container holding an icon label on the west
 * and a wrapping text area in the center with the entry's path. The constructor reads the colors
 * and icon variants once, from either the day or the night keys of ResourceConfig. getItem builds
 * the components, sizes the text area to the screen width left over after the icon, and colors the
 * row by whether it is selected or is the first row. Each call replaces the component fields, so
 * only the container returned last is the one those fields refer to.
 */
package inca.app.gui.screens.navigation;

import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ListBase;
import app.core.layout.FlowLayout;
import app.core.list.CellRenderer;
import app.core.config.ResourceConfig;
import app.config.SkinRenderer;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import inca.app.MainApp;
import inca.positioning.FileMetadata;
import app.net.HttpLink;

public final class ItineraryCellRenderer implements CellRenderer {
   private TextArea textArea;
   private AnimatedItem label;
   private ComponentContainer renderContainer;
   private int foregroundColor;
   /**
    * Text color for row index 0 when that row is not selected.
    */
   private int currentColor;
   private int selectedColor;
   private int backgroundColor;
   private int selectedBackgroundColor;
   private MainApp app;
   /**
    * Third argument to app.loadIcon for rows that are not selected; lightIconSelected is used for
    * the selected row.
    */
   private byte lightIcon;
   private byte lightIconSelected;

   /**
    * dayMode picks the "ItineraryCell.day.*" or "ItineraryCell.night.*" keys. The values are
    * copied into fields here, so a renderer keeps the colors it was built with.
    */
   public ItineraryCellRenderer(MainApp app, boolean dayMode) {
      this.app = app;
      ResourceConfig config = ResourceConfig.getInstance();
      if (dayMode) {
         this.foregroundColor = config.getColor("ItineraryCell.day.fg");
         this.currentColor = config.getColor("ItineraryCell.day.curr");
         this.selectedColor = config.getColor("ItineraryCell.day.sel");
         this.backgroundColor = config.getColor("ItineraryCell.day.bg");
         this.selectedBackgroundColor = config.getColor("ItineraryCell.day.sel.bg");
         this.lightIcon = (byte)config.getInt("ItineraryCell.day.LightIcon");
         this.lightIconSelected = (byte)config.getInt("ItineraryCell.day.LightIconSelected");
      } else {
         this.foregroundColor = config.getColor("ItineraryCell.night.fg");
         this.currentColor = config.getColor("ItineraryCell.night.curr");
         this.selectedColor = config.getColor("ItineraryCell.night.sel");
         this.backgroundColor = config.getColor("ItineraryCell.night.bg");
         this.selectedBackgroundColor = config.getColor("ItineraryCell.night.sel.bg");
         this.lightIcon = (byte)config.getInt("ItineraryCell.night.LightIcon");
         this.lightIconSelected = (byte)config.getInt("ItineraryCell.night.LightIconSelected");
      }

   }

   /**
    * A null value gives null. Any other value must be a FileMetadata, or the cast below throws
    * ClassCastException. All components are created again on every call.
    */
   public final Component getItem(ListBase list, Object value, int index, boolean selected) {
      if (value == null) {
         return null;
      } else {
         this.renderContainer = new ComponentContainer(new FlowLayout());
         HttpLink.loadSelection("ItnRenderCont", this.renderContainer);
         this.renderContainer.setFocusable(false);
         this.label = new AnimatedItem(" ");
         HttpLink.loadSelection("ItnRenderLable", this.label);
         this.renderContainer.addConstrained("West", this.label);
         this.textArea = new TextArea();
         this.textArea.setWrap(true);
         this.textArea.setPadding(0);
         this.textArea.setSelectable(false);
         HttpLink.loadSelection("ItnRenderTxtArea", this.textArea);
         this.renderContainer.setScrollableY(false);
         this.renderContainer.addConstrained("Center", this.textArea);
         FileMetadata metadata = (FileMetadata)value;
         // The icon is chosen by the entry's priority, using the selected or the unselected
         // variant.
         BaseImage icon = this.app.loadIcon(metadata.priority, null, selected ? this.lightIconSelected : this.lightIcon);
         this.label.setIcon(icon);
         int textWidth;
         // The label's preferred height is used as its width, so the icon is treated as square.
         int labelSize = this.label.getPreferredHeight();
         // Example: display width 240, label height 32 and margins of 2 at indices 1 and 3 on both
         // components give usedWidth 32 + 8 = 40, so the text gets 200.
         int usedWidth = labelSize + this.textArea.getStyle().getMargin(1) + this.textArea.getStyle().getMargin(3)
                 + this.label.getStyle().getMargin(1) + this.label.getStyle().getMargin(3);
         textWidth = Display2.getInstance().getWidth() - usedWidth;
         // The width is set before the text, so the row count read next reflects wrapping at this
         // width.
         this.textArea.setWidth(textWidth);
         this.textArea.setText(metadata.path);
         int rowCount = this.textArea.getRowCount();
         // Rows and max lines are both fixed to the wrapped count, so the area is exactly as tall
         // as its text.
         this.textArea.setRows(rowCount);
         this.textArea.setMaxLines(rowCount);
         // Selection takes precedence: a selected row 0 gets the selected colors, not
         // currentColor.
         if (selected) {
            this.renderContainer.getStyle().setBackground(this.selectedBackgroundColor);
            this.textArea.getStyle().setForeground(this.selectedColor);
         } else {
            this.renderContainer.getStyle().setBackground(this.backgroundColor);
            if (index == 0) {
               this.textArea.getStyle().setForeground(this.currentColor);
            } else {
               this.textArea.getStyle().setForeground(this.foregroundColor);
            }
         }

         return this.renderContainer;
      }
   }

   /**
    * There is no default cell; this always returns null.
    */
   public final Component getDefaultItem(ListBase list) {
      return null;
   }
}
