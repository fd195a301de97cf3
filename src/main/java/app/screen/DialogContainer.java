/*
 * Shows a modal dialog around one content component with up to two commands. attachToScreen makes
 * the dialog the model of a lazily built popup root and saves the listener it replaces; hide puts
 * that listener back. onAction records the chosen command, hides the dialog, then forwards the
 * event. hide passes that command to the registered LayoutCallbacks. A dialog with no commands
 * hides itself when its timer fires.
 */
package app.screen;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.map.util.StringPool;
import app.ui.callback.LayoutCallback;
import app.config.SkinRenderer;
import app.net.HttpLink;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

import java.util.Enumeration;
import java.util.Vector;

public class DialogContainer extends ComponentContainer implements CommandListener2, KeyFilter
{
	/**
	 * Built once in the static block from string pool entries; the simple constructor uses
	 * DEFAULT_IMAGE as the left command and CLOSE_IMAGE as the right one.
	 */
	public static final Command2 DEFAULT_IMAGE;
	public static final Command2 CLOSE_IMAGE;
	public static final Command2 TITLE_IMAGE;
	public static final Command2 FOOTER_IMAGE;
	protected Component displayContext;

	private AppScreen root;
	private CommandListener2 listener;
	/**
	 * Listener the root had before attachToScreen; hide makes it the root's model again.
	 */
	private CommandListener2 previousListener;
	private Vector dialogListeners;
	/**
	 * Command from the last onAction, handed to LayoutCallbacks on hide; it stays null when the
	 * timer closed the dialog.
	 */
	private Command2 currentImage;
	private Command2 leftImage;
	private Command2 rightImage;
	/**
	 * Delay passed to TimerThread.schedule; 2000 unless setTimeout changes it, and 0 or less
	 * disables auto-hide.
	 */
	private int timeout;
	private TimerToken timer;
	private boolean nightMode;
	/**
	 * Set when updateLayout reports a size change; this class never clears it.
	 */
	boolean hideRequested;
	private boolean focusable;

	static
	{
		DEFAULT_IMAGE = new Command2(StringPool.getString(24));
		CLOSE_IMAGE = new Command2(StringPool.getString(0));
		TITLE_IMAGE = new Command2(StringPool.getString(27));
		FOOTER_IMAGE = new Command2(StringPool.getString(26));
	}

	/**
	 * Builds the dialog and attaches it at once, so a later setTimeout no longer changes this
	 * dialog's timer.
	 */
	public static DialogContainer create(String message, Command2 leftImage, Command2 rightImage)
	{
		DialogContainer container = new DialogContainer(message, leftImage, rightImage);
		container.attachToScreen();
		return container;
	}

	public static DialogContainer createSimple(String message, boolean dismissOnClick)
	{
		DialogContainer container = new DialogContainer(message, dismissOnClick);
		container.attachToScreen();
		return container;
	}

	protected final String getStyleName()
	{
		return nightMode ? "TMDialogContainerNight" : "TMDialogContainer";
	}

	public DialogContainer(String message, Command2 leftImage, Command2 rightImage)
	{
		this(SkinRenderer.createMainText(message), leftImage, rightImage);
	}

	public DialogContainer(String message, boolean dismissOnClick)
	{
		// The left command is never null here, so dialogs built this way never get the auto-hide
		// timer.
		this(SkinRenderer.createMainText(message), DEFAULT_IMAGE, (dismissOnClick) ? CLOSE_IMAGE : null);
	}

	/**
	 * Does not attach. attachToScreen must run before hide, addCommand or layout, because those
	 * use root directly.
	 */
	public DialogContainer(Component content, Command2 leftImage, Command2 rightImage)
	{
		focusable = true;
		nightMode = false;
		initFields(content, leftImage, rightImage);
	}

	private void initFields(Component displayContext, Command2 leftImage, Command2 rightImage)
	{
		this.displayContext = displayContext;
		dialogListeners = new Vector();
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		timeout = 2000;
	}

	public final void attachToScreen()
	{
	    root = getRoot();
        // Read before setModel(this) replaces it; swapping these steps would make hide restore
        // this dialog.
        previousListener = root.getListener();
	    root.setModel(this);
		// The current screen becomes the listener only if setListener was not called first.
		if ((listener == null) && (ScreenManager.getCurrentScreen() != null)) {
			listener = ScreenManager.getCurrentScreen();
		}
		SkinRenderer.getInstance().configureAlert(this, displayContext, leftImage, rightImage);
		root.onFocusChanged(!nightMode);
		root.repaint();
		root.setDialog(this);
		// Example: create(msg, null, null) with the default 2000 schedules timer id 1, and onTimer
		// then hides the dialog.
		if ((leftImage == null) && (rightImage == null) && (timeout > 0)) {
			timer = TimerThread.schedule(1, this, timeout);
		}
	}

	public final void onRefresh() {
		attachToScreen();
	}

	/**
	 * Clamps the preferred size between the root size minus the larger and minus the smaller
	 * margins. Example: root width 480, marginMax entries 2 and 3 summing to 80, marginMin summing
	 * to 20, preferred width 300: max(300, 400) = 400, then min(400, 460) = 400.
	 */
	protected final Size computeLayoutSize()
	{
		int[] maxMargins = ResourceConfig.getInstance().getIntArray("TMDialog.marginMax");
		int[] minMargins = ResourceConfig.getInstance().getIntArray("TMDialog.marginMin");
		Size sizePreferred = super.computeLayoutSize();
		int availableWidth = sizePreferred.getWidth();
		availableWidth = Math.max(availableWidth, root.getWidth() - maxMargins[2] - maxMargins[3]);
		//Limit.
		availableWidth = Math.min(availableWidth, root.getWidth() - minMargins[2] - minMargins[3]);
		sizePreferred.setWidth(availableWidth);

		int availableHeight = sizePreferred.getHeight();
		// Height uses entries 0 and 1, and its upper bound also takes off the root's header
		// height.
		availableHeight = Math.max(availableHeight, root.getHeight() - maxMargins[0] - maxMargins[1]);
		//Limit.
		availableHeight = Math.min(availableHeight, root.getHeight() - root.getHeaderHeight(true) - minMargins[0] - minMargins[1]);
		sizePreferred.setHeight(availableHeight);
		return sizePreferred;
	}

	public final void setListener(CommandListener2 listener)
	{
		this.listener = listener;
	}

	/**
	 * Keeps one overlay at a time by hiding the previous one first; the 0 it passes reaches no
	 * listener.
	 */
	public void show()
	{
		if (ScreenManager.overlay != null) {
			ScreenManager.overlay.hide();
		}
		ScreenManager.overlay = this;
		notifyDialogState(0);
	}

	/**
	 * Cancels the auto-hide timer so it cannot hide the dialog twice, then restores the model and
	 * clears the overlay before listeners run.
	 */
	public void hide()
	{
		TimerThread.cancel(timer);
		timer = null;
		root.setModel(previousListener);
		ScreenManager.overlay = null;
		root.updateLayout();
		notifyDialogState(1);
	}

	public final void addDialogListener(LayoutCallback l)
	{
		dialogListeners.addElement(l);
	}

	public final void removeDialogListener(LayoutCallback l)
	{
		dialogListeners.removeElement(l);
	}

	/**
	 * Only viewState 1, passed by hide, calls listeners.
	 */
	private void notifyDialogState(int viewState)
	{
		for (Enumeration listenerEnum = dialogListeners.elements(); listenerEnum.hasMoreElements();)
		{
			LayoutCallback callback = (LayoutCallback) listenerEnum.nextElement();
			if (viewState == 1) {
				callback.onLayout(this, currentImage);
			}
		}
	}

	/**
	 * Events without a command are ignored. The dialog hides before the listener runs, so the
	 * listener sees the previous model restored.
	 */
	public void onAction(ActionEvent event)
	{
		Command2 code = event.getCommand();
		if (code != null)
		{
			currentImage = code;
			hide();
			if (listener != null) {
				listener.onAction(event);
			}
		}
	}

	public final boolean isDisplayable()
	{
		return focusable;
	}

	/**
	 * Takes effect only at the next attachToScreen.
	 */
	public final void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Hides for any timer id; returning false is what this class gives TimerThread back.
	 */
	public final boolean onTimer(int id)
	{
		hide();
		return false;
	}

	public final void addCommand(Command2 command)
	{
		root.addItem(command);
	}

	/**
	 * Always true, so every touch is consumed while the dialog is shown.
	 */
	public final boolean onTouchDown(int x, int y) {
		return true;
	}

	/**
	 * The first call creates a PopUpScreen over the current screen, closed, inactive and without
	 * spacing; later calls reuse it.
	 */
	public final AppScreen getRoot()
	{ 
		if (root == null) {
			PopUpScreen screen = new PopUpScreen(8, ScreenManager.getCurrentScreen());
			screen.closed = true;
			screen.active = false;
			screen.spacing = 0;
			root = screen;
		}
		return root;
	}

	protected final void updateLayout(boolean sizeChanged)
	{
		if (sizeChanged) {
			hideRequested = true;
		}
		super.updateLayout(sizeChanged);
	}

	/**
	 * Loads the same style names that getStyleName returns for the new mode.
	 */
	public final void setDayMode(boolean dayModeEnabled)
	{
		nightMode = !dayModeEnabled;
		HttpLink.loadSelection(nightMode ? "TMDialogContainerNight" : "TMDialogContainer", this);
	}

	public final boolean isNightMode() {
		return nightMode;
	}

}
