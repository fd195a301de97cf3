/*
 * Wraps the curtain menu in a non-scrolling container with no padding or margin. It sizes itself
 * to the full display width and to a height fitted to the menu's rows: a capped number of rows,
 * plus half of the next row when more items follow, plus the selected row. Activation is passed on
 * to the menu.
 */
package app.curtain;

import app.core.ComponentContainer;
import app.core.Display2;
import app.core.geom.Size;
import app.core.layout.FlowLayout;

final class CurtainBackdrop extends ComponentContainer {

	private CurtainMenu menu;
	private Size bounds;

	public CurtainBackdrop(CurtainMenu menu) {
		setLayout(new FlowLayout());
		this.menu = menu;
		// The width is always the display width. The height is set in computeLayoutSize.
		bounds = new Size(Display2.getInstance().getDisplayWidth(), 0);
		ComponentContainer container = new ComponentContainer(new FlowLayout());
		container.getSelectedStyle().setPadding(0, 0, 0, 0);
		container.getSelectedStyle().setMargin(0, 0, 0, 0);
		container.setScrollable(false);
		container.addComponent("Center", this.menu);
		addComponent("Center", container);
		setScrollable(false);
		this.getSelectedStyle().setPadding(0, 0, 0, 0);
		this.getSelectedStyle().setMargin(0, 0, 0, 0);
	}

	protected final Size computeLayoutSize() {
		int height = menu.getElementSize(false).getHeight();
		double rows;
		// the first row of the model is a placeholder
		if (Curtain.MENU_DISPLAYED_ROWS < menu.getModel().getSize()-1)
			rows = Curtain.MENU_DISPLAYED_ROWS + 0.5;
		else rows = menu.getModel().getSize()-1;
		// Example: rows 20 px high and a cap of 3 displayed rows with 5 real items give 3.5 rows,
		// so total = (int)(70 + .5) = 70. Adding .5 before the cast rounds to the nearest pixel.
		int total = (int) (height * rows + .5);
		total += (menu.getElementSize(true).getHeight() + menu.getItemGap() +2);
		bounds.setHeight(total);
		return bounds;
	}

	public final void setActive(boolean value) {
		super.setActive(value);
		if (menu != null)
			menu.setActive(value);
	}
}
