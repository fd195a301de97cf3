/*
 * Shows a small transparent, non-focusable overlay on an AppScreen, holding either wrapped text or
 * left and right images. An optional WaitSprite sits in the North slot. onAttach starts that
 * sprite and restarts the timer, and when the timer fires the screen's hideTooltip runs; onDetach
 * stops both. Once lock has been called, setEnabled no longer changes anything.
 */
package app.screen;

import app.core.BaseFont;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ImageComponent;
import app.core.config.ResourceConfig;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import app.net.HttpLink;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

public final class ScreenTooltip extends ComponentContainer implements KeyFilter
{
	/**
	 * Half the font height, from the given style or the ScreenTooltipText style. Example: height
	 * 20 gives 10.
	 */
	int halfWidth;
	WaitSprite content;
	private AppScreen screen;
	int anchor;
	private BaseFont style;
	private boolean dayMode = true;
	private boolean showing;
	private TimerToken timer;
	boolean markedForRemoval;
	private int timeout;
	private boolean locked;

	/**
	 * The message is wrapped in a one-element array; a null message leaves the grid empty. Without
	 * a given style, the text area's font becomes this.style.
	 */
	public ScreenTooltip(AppScreen screen, String message, BaseFont style, boolean showOnScreen, int position, int timeout)
	{
		initialize(screen, style, showOnScreen, position, timeout);

		String strArray[] = new String[1];
		strArray[0] = message;
		String[] elements = strArray;
		if (elements != null) {
			ComponentContainer container = new ComponentContainer(new GridLayout(2));
			for (int i = 0; i < elements.length; i++)
			{
				if (elements[i] != null)
				{
					TextArea textArea = new TextArea();
					// dayMode is still true from its initializer here, so the day text style is
					// always loaded.
					HttpLink.loadSelection("ScreenTooltipText" + (dayMode ? "" : "Night"), textArea);
					if (this.style != null) {
						textArea.getStyle().setFont(this.style);
					} 
					else {
						this.style = textArea.getStyle().getFont();
					}
					textArea.setRowsGap(2);
					textArea.setWrap(true);
					textArea.setFocusable(false);
					textArea.setText(elements[i]);
					container.addComponent(textArea);
				}
			}
			addConstrained("Center", container);
		}
	}
	/**
	 * Sets up with no style, no wait sprite, position 2 and timeout 0, so no auto-hide timer
	 * starts. It spans the display width and registers itself with the screen.
	 */
	public ScreenTooltip(AppScreen screen, BaseFont style, boolean showOnScreen, int position, int timeout, ImageComponent leftImage, ImageComponent rightImage, String styleName)
	{
		initialize(screen, null, false, 2, 0);
		fullWidth = true;

		ComponentContainer container = new ComponentContainer(new FlowLayout());
		if (leftImage != null) {
			container.addConstrained("West", leftImage);
		}
		if (rightImage != null) {
			container.addConstrained("East", rightImage);
		}

		HttpLink.loadSelection(styleName, this);
		addConstrained("Center", container);
		this.screen.setTooltip(this);
	}

	private void initialize(AppScreen screen, BaseFont style, boolean showOnScreen, int position, int timeout)
	{
		setLayout(new FlowLayout());
		this.screen = screen;
		this.style = style;
		anchor = position;
		this.timeout = timeout;
		showing = showOnScreen;
		HttpLink.loadSelection("ScreenTooltip", this);
		if (style != null) {
			halfWidth = style.getHeight() / 2;
		} 
		else {
			halfWidth = ResourceConfig.getInstance().getStyle("ScreenTooltipText").getFont().getHeight() / 2;
		}
		setFocusable(false);
		setOpaque(false);
	}

	/**
	 * When true, getWidth reports the display width in place of the laid-out width.
	 */
	private boolean fullWidth = false;

	@Override
	public int getWidth() {
		if (fullWidth) {
			return Display2.getInstance().getWidth();
		} 
		else {
			return super.getWidth();
		}
	}

	/**
	 * true keeps an existing sprite and restarts it, or adds contentAnim if there is none; false
	 * stops and removes the sprite.
	 */
	public void setContent(boolean persistent, WaitSprite contentAnim)
	{
		showing = persistent;
		if (showing) 
		{
			if (content == null) 
			{
				content = contentAnim;
				content.getStyle().setPadding(2, 5);
				addConstrained("North", content);
			}
			content.start(true);
		}
		else if (content != null)
		{
			content.stopTimer();
			removeComponent(content);
			content = null;
		}
	}

	public boolean onTimer(int id)
	{
		screen.hideTooltip();
		return false;
	}

	/**
	 * Stops the sprite and cancels any timer, so a detached tooltip never calls hideTooltip.
	 */
	protected void onDetach()
	{
		super.onDetach();
		if (content != null)
		{
			content.stopTimer();
			showing = false;
		}
		if (timer != null) {
			TimerThread.cancel(timer);
		}
	}

	/**
	 * Takes the screen again from the scheduler. If no sprite exists when showing, it creates
	 * WaitSprite(0). The timer restarts on every attach when timeout is positive.
	 */
	protected void onAttach()
	{
		super.onAttach();
		screen = (AppScreen) getScheduler();
		showing = showing;
		if (showing)
		{
			if (content == null) 
			{
				content = new WaitSprite(0);
				content.getStyle().setPadding(2, 5);
				addConstrained("North", content);
			}
			content.start(true);
		}
		else if (content != null)
		{
			content.stopTimer();
			removeComponent(content);
			content = null;
		}
		if (timer != null) {
			TimerThread.cancel(timer);
		}
		if (timeout > 0) {
			timer = TimerThread.restart(timer, this, timeout);
		}
	}

	/**
	 * Reloads the style only when the mode actually changes.
	 */
	public void setDayMode(boolean dayModeEnabled)
	{
		if (dayMode != dayModeEnabled) {
			dayMode = dayModeEnabled;
			HttpLink.loadSelection("ScreenTooltip" + (dayMode ? "" : "Night"), this);
		}
	}

	protected final void updateLayout(boolean sizeChanged) {
		if (sizeChanged) {
			markedForRemoval = true;
		}
		super.updateLayout(sizeChanged);
	}

	/**
	 * Once locked is set, setEnabled no longer reaches the superclass, so the enabled state stays
	 * as it was.
	 */
	public void lock(boolean value)
	{
		locked = true;
		setEnabled(true);
	}
	public void onSizeChanged(int id) {
		if (locked) {
			setEnabled(true);
		}
	}
	public void onLayoutChanged(int id) {
		if (locked) {
			setEnabled(true);
		}
	}
	public void setMargin(int value)
	{
		getStyle().setMargin(value);
		if (locked) {
			setEnabled(true);
		}
	}
	public void setEnabled(boolean value)
	{
		if (!locked) {
			super.setEnabled(value);
		}
	}
}
