/*
 * A MainMenu screen bound to an owning screen. It uses the owner as its command listener and draws
 * a MenuPainter background beneath its own. While active, it hides the owner's scroll container on
 * resume. It loads its normal or Night style as focus changes and clears the owner's notifications
 * when hidden.
 */
package app.screen;

import app.core.event.CommandListener2;
import app.core.config.ResourceConfig;
import app.core.Canvas2;
import app.net.HttpLink;

public class PopUpScreen extends MainMenu {

	protected String getUIID() {
		return "PopUpScreen";
	}

	public PopUpScreen(int mode, AppScreen owner) {
		super(mode);
		HttpLink.loadSelection(getUIID(), this);
		bgPainter = new MenuPainter(this,this, owner);
		setModel((CommandListener2) owner);
		active = true;
		this.owner2 = owner;
	}

	private AppScreen owner2;
	private MenuPainter bgPainter;

	protected void paintBackground(Canvas2 g) {
		bgPainter.paint(g, getBounds());
		super.paintBackground(g);
	}
	public boolean active;


	public void onResume() {
		super.onResume();
		if (active && owner2!= null && owner2.getScrollable(false)!= null)
			owner2.getScrollable(false).setVisible(false);
	}

	protected final AppScreen getOwner() {
		return owner2;
	}

	public final void onFocusChanged(boolean value) {
		super.onFocusChanged(value);
		if (value)
			HttpLink.loadSelection(getUIID(), this);
		else
			HttpLink.loadSelection(getUIID()+"Night", this);
	}

	public void onHide() {
		super.onHide();
		if (owner2 != null) owner2.clearNotifications();
	}
}
