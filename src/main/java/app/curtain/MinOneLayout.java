package app.curtain;

import app.core.list.RouteList;

final class MinOneLayout extends RouteList {

	public MinOneLayout() {
		// Start on row 1, because row 0 is the placeholder.
		super.setSelectedIndex(1);
	}

	public final void setSelectedIndex(int value) {
		// the first row is a placeholder and is never selected
		if (value == 0) value++;
		super.setSelectedIndex(value);
	}
}
