/*
 * Renders one traffic event as a list cell, building a new container on each call with an icon
 * area to the west and a wrapping text area in the centre. The text area's width is the screen
 * width left after the icon and the horizontal spacing of all three components, and its row count
 * is taken from the text it wraps. getDefaultItem returns null.
 */
package inca.app.gui.screens.navigation;

import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ListBase;
import app.core.layout.FlowLayout;
import app.core.list.CellRenderer;
import app.map.util.ImageLoader;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import app.traffic.TrafficEvent;

public final class TrafficCellRenderer implements CellRenderer {

	public final Component getItem(ListBase list, Object item, int index,
			boolean isSelected) {
		// The item must be a TrafficEvent; any other type fails the cast.
		TrafficEvent ti = (TrafficEvent) item;
		// The icon is chosen from the event's type (endY is the distance left where it ends).
		BaseImage imgIcon = ImageLoader.loadImage(TrafficEvent.getIconPath(ti.kind));

		ComponentContainer container = new ComponentContainer(new FlowLayout());
		HttpLink.loadSelection("TrafficCellRendererContainer", container);
		container.setOpaque(true);

		AnimatedItem icon = new AnimatedItem("");
		HttpLink.loadSelection("TrafficCellRendererLabel", icon);
		ComponentContainer left = new ComponentContainer(new FlowLayout());
		left.addConstrained("North", icon);
		container.addConstrained("West", left);

		TextArea ta = new TextArea();
		ta.setWrap(true);
		ta.setAlignment(0);
		ta.setOpaque(true);
		HttpLink.loadSelection("TrafficCellRendererTextArea", ta);
		container.setScrollableY(false);
		container.addConstrained("Center", ta);
		// The container and the text area both carry the selection state as focus.
		container.setFocus(isSelected);
		ta.setFocus(isSelected);

		// Text width is the screen width minus the icon and all horizontal margins and paddings
		ta.setWidth(Display2.getInstance().getWidth() - imgIcon.getWidth()
				- ta.getStyle().getMargin(1)
				- ta.getStyle().getMargin(3)
				- ta.getStyle().getPadding(1)
				- ta.getStyle().getPadding(3)
				- icon.getStyle().getMargin(1)
				- icon.getStyle().getMargin(3)
				- icon.getStyle().getPadding(1)
				- icon.getStyle().getPadding(3)
				- container.getStyle().getMargin(1)
				- container.getStyle().getMargin(3)
				- container.getStyle().getPadding(1)
				- container.getStyle().getPadding(3));

		// The width set above leaves, for a 240-pixel screen, a 32-pixel icon and twelve 2-pixel
		// margins and paddings, 240 - 32 - 24 = 184 pixels.
		ta.setMaxWidth(0);
		ta.setText(ti.text);
		// The text is set before the row count is read, so the rows match the wrapped text.
		ta.setRows(ta.getRowCount());

		icon.setImage(imgIcon);

		return container;
	}

	public final Component getDefaultItem(ListBase list) {
		return null;
	}
}
