package app.screen;

import app.core.event.CommandListener2;
import app.core.config.ResourceConfig;
import theme.ThemeStyler;

public class PopUpScreen extends BaseScreen {

	protected String getUIID() {
		return "PopUpScreen";
	}

	public PopUpScreen(int mode, AppScreen owner) {
		super(mode);
		ThemeStyler.apply(getUIID(), this);
		getStyle().setBgPainter(new MenuPainter(this,this, owner));
		// The owner must implement CommandListener2, or this cast fails and the screen is never
		// built.
		addActionListener((CommandListener2) owner);
		active = true;
		this.owner2 = owner;
	}

	private AppScreen owner2;
	public boolean active;


	public void onResume() {
		super.onResume();
		// While this popup is active, resuming turns off the owner's scrollable content.
		if (active && owner2!= null && owner2.getScrollable(false)!= null)
			owner2.getScrollable(false).setActive(false);
	}

	protected final AppScreen getOwner() {
		return owner2;
	}

	public final void onFocusChanged(boolean value) {
		super.onFocusChanged(value);
		// Gaining focus reapplies the base style; losing it merges the "Night" style on top of the
		// current one.
		if (value)
			ThemeStyler.apply(getUIID(), this);
		else
			getStyle().merge(ResourceConfig.getInstance().getThemeStyle(getUIID()+"Night"));
	}

	public void onHide() {
		super.onHide();
		if (owner2 != null) owner2.clearNotifications();
	}
}
