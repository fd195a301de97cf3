/*
 * Abstract base for screen widgets that createWidgets builds by reflection from property tables.
 * It drives a slide-in or slide-out animation and a selection animation through animate while
 * registered as a screen effect. resolveAnchor turns the subclass anchor bits into anchorMode and
 * anchorAbsolute. notifyState reports 0 while animating, 1 when shown and 2 when hidden, to the
 * screen's focus lock and to Painter listeners.
 */
package app.screen;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.ComponentContainer;
import app.core.anim.Animation;
import app.core.config.ResourceConfig;
import app.core.geom.Bounds;
import app.map.util.ImageLoader;
import app.ui.carousel.Carousel;
import app.font.BitmapFont;
import app.ui.callback.Painter;
import app.config.SkinRenderer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Widget extends ComponentContainer
{
	private Animation animation;
	private Animation selectionAnimation;

	public abstract String componentName();
	public abstract BaseImage getNormalImage();
	public abstract BaseImage getSelectedImage();
	public abstract Vector getItems();

	/**
	 * True during a hide animation, so its end calls finishLayout rather than reporting shown.
	 */
	protected boolean slideIn;
	protected int width;
	protected int height;
	protected Carousel eventHandler;
	protected AppScreen screen;
	private boolean animating;
	private boolean pendingAnim;
	public boolean visible;
	private Vector listeners;

	private String widgetId;
	/**
	 * Taken from WidgetEntry.animDuration in createWidgets.
	 */
	private int animDuration;
	/**
	 * Animation value copied into the widget on each animate step.
	 */
	int animationPos;
	/* Position ScreenLayout placed the widget at, before the slide offset */
	int baseX;
	int baseY;
	/**
	 * 0 to 3, chosen in resolveAnchor unless anchorDefault is set.
	 */
	int anchorMode;
	boolean anchorAbsolute; 
	/**
	 * Set by setDefaultAnchor; resolveAnchor then leaves anchorMode and anchorAbsolute as they
	 * are.
	 */
	private boolean anchorDefault;
	private BitmapFont font;

	/* Set when the widget's size or anchor has changed */
	boolean needsLayout2;
	/* Cached result of resolveAnchor, -1 until it has been resolved */
	private int anchorFlags;
	private boolean ready;
	public abstract int getAnchor();

	public final String getWidgetId()
	{
		return widgetId;
	}

	/**
	 * Always passes true to ImageLoader, whatever freeAfterUse is.
	 */
	protected BaseImage loadImage(String name, boolean freeAfterUse)
	{
		return ImageLoader.loadImage(name, true);
	}

	public abstract boolean loadProperties(Object data, Hashtable props);

	public abstract String getLabel();

	/**
	 * Loads prefix_sel_0.png, prefix_sel_1.png and so on until one is missing. Example: files 0, 1
	 * and 3 give two images, and a missing file 0 gives null, not an empty vector.
	 */
	public static Vector loadSelectionImages(Widget self, String namePrefix)
	{
		int index = 0;
		Vector images = new Vector();
		BaseImage image = self.loadImage(namePrefix + "_sel_" + index + ".png", true);
		while (image != null) 
		{
			images.addElement(image);
			index++;
			image = self.loadImage(namePrefix + "_sel_" + index + ".png", true);
		}

		return (index == 0) ? null : images;
	}

	/**
	 * Animates from 0 to the item count minus one; 4 items give 0 to 3. It fails only when
	 * getItems returns null.
	 */
	public final boolean startSelection(Carousel handler)
	{
		Vector itemList = getItems();
		if (itemList == null) {
			return false;
		}
		else {
			eventHandler = handler;
			selectionAnimation = Animation.create(0, itemList.size() - 1, ResourceConfig.getInstance().getInt("WidgetSelection.animDuration"));
			screen.addEffect(this);
			selectionAnimation.start();
			return true;
		}
	}

	/**
	 * The onEnable and onInit hooks always run. The widget animates only when both pendingAnim and
	 * animate are true; otherwise it reports shown (1) at once.
	 */
	public final void animateShow(boolean animate)
	{
		onEnable();
		onInit();
		if (pendingAnim && animate)
		{
			slideIn = false;
			animation = screen.getLayoutManager().resolveFocus(this, animation, animDuration, (byte) 0);
			animationPos = animation.getStartValue();
			animation.start();
			animating = true;
			screen.addEffect(this);
			notifyState(0);
			return;
		}
		notifyState(1);
	}

	public boolean isDisplayable()
	{
		return true;
	}

	public boolean isNightMode()
	{
		return false;
	}

	/**
	 * Returns true while either animation runs. Each step copies the value and lets the layout
	 * manager reapply bounds.
	 */
	public final boolean animate()
	{
		boolean suspend = super.animate();
		if (animation != null) 
		{
			boolean finished = animation.isFinished();
			animationPos = animation.getValue();
			if (screen.layoutManager.accepts(this)) {
				screen.layoutManager.applyBounds(screen);
			}
			if (finished) 
			{
				animation = null;
				animating = false;
				// The effect stays registered while a selection animation is still running.
				if (selectionAnimation == null) {
					screen.removeEffect(this);
				}
				if (!slideIn) {
					notifyState(1);
				} else {
					finishLayout();
				}
			}
			else
			{
				notifyState(0);
			}
			suspend = true;
		}

		if (selectionAnimation != null) 
		{
			// When selection ends, focus returns to the carousel and its busy flag clears.
			if (selectionAnimation.isFinished()) 
			{
				selectionAnimation = null;
				eventHandler.requestFocus(this);
				eventHandler.busy = false;
			}
			suspend = true;
		}

		return suspend;
	}

	public void onInit() {

	}

	public void onRefresh() {

	}

	public final boolean isAnimating()
	{
		return animating;
	}

	public final void addListener(Painter listener)
	{
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(listener);
	}

	public final void removeListener(Painter listener)
	{
		if (listeners != null) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * Animates only when the screen's widget has pendingAnim; otherwise it finishes at once. The
	 * remaining time scales with distance left. Example: preferred height 100, animDuration 300,
	 * value -40 gives 300 × (-60) / (-100) = 180.
	 */
	public final void animateHide()
	{
		if ((screen.widget != null) && ((Widget) screen.widget).pendingAnim)
		{
			int remaining;
			if (animation != null) {
				remaining = animDuration * (-getPreferredHeight() - animation.getValue()) / (-getPreferredHeight());
			} else {
				remaining = animDuration;
			}
			slideIn = true;
			animation = screen.getLayoutManager().resolveFocus(this, animation, remaining, (byte) 1);
			animation.start();
			animating = true;
			screen.addEffect(this);
			return;
		}
		finishLayout();
	}

	/**
	 * Repaints, runs the onLayout hook, resets the margin from the screen's first floating margin,
	 * then reports hidden (2).
	 */
	private void finishLayout()
	{
		screen.repaint(this);
		onLayout();
		slideIn = false;
		getStyle().setMargin(screen.floatingMargins[0]);
		notifyState(2);
	}

	public void onLayout()
	{

	}

	/**
	 * The focus lock is set even when there are no listeners. Types 0, 1 and 2 map to background,
	 * foreground and overlay painting.
	 */
	private void notifyState(int type)
	{
		screen.setFocusLock(type);
		if (listeners == null) {
			return;
		}
		for (Enumeration listenerEnum = listeners.elements(); listenerEnum.hasMoreElements();)
		{
			Painter listener = (Painter) listenerEnum.nextElement();
			if (type == 0) {
				listener.paintBackground(this);
			}
			else if (type == 1) {
				listener.paintForeground(this);
			}
			else if (type == 2) {
				listener.paintOverlay(this);
			}
		}
	}

	/**
	 * Computed once while anchorFlags is -1, then cached. It rejects values outside 0..64 and
	 * pairs with both 1 and 2 or both 4 and 8. Right-to-left swaps bits 4 and 8. Example: 5 (1|4)
	 * in right-to-left becomes 9, and bit 1 gives mode 0, not absolute; 8 without right-to-left
	 * gives mode 3, absolute.
	 */
	public final int resolveAnchor()
	{
		if (anchorFlags == -1)
		{
			int resolved = getAnchor();
			if ((resolved < 0) || (resolved > 64) || (((resolved & 2) != 0) && ((resolved & 1) != 0)) || (((resolved & 4) != 0) && ((resolved & 8) != 0))) {
				throw new IllegalArgumentException("Anchor must be one of Widget.ANCHOR_*: " + resolved);
			}
			if (SkinRenderer.getInstance().isRightToLeft())
			{
				if ((resolved & 4) != 0) {
					resolved = resolved - 4 + 8;
				} else if ((resolved & 8) != 0) {
					resolved = resolved - 8 + 4;
				}
			}
			if (!anchorDefault)
			{
				if (((resolved & 1) != 0) || (resolved == 16) || (resolved == 0))
				{
					anchorMode = 0;
					anchorAbsolute = false;
				}
				else if (((resolved & 2) != 0) || ((resolved & 0x40) != 0))
				{
					anchorMode = 2;
					anchorAbsolute = false;
				}
				else if ((resolved & 4) != 0)
				{
					anchorMode = 1;
					anchorAbsolute = true;
				}
				else if ((resolved & 8) != 0)
				{
					anchorMode = 3;
					anchorAbsolute = true;
				}
			}
			// Needs screen to be set, because markDirty is called on it.
			needsLayout2 = true;
			screen.markDirty(this);
			anchorFlags = resolved;
		}
		return anchorFlags;
	}

	public final void setPendingAnim(boolean animate)
	{
		pendingAnim = animate;
	}

	/**
	 * Fixes mode 1 with absolute anchoring; resolveAnchor then keeps these values.
	 */
	public final void setDefaultAnchor(int anchor)
	{
		anchorAbsolute = true;
		anchorMode = 1;
		anchorDefault = true;
	}

	public final BaseFont getFont()
	{
		return font;
	}

	public final void setFont(BitmapFont font)
	{
		this.font = font;
	}

	public final void setReady(boolean ready)
	{
		this.ready = ready;
	}

	public final boolean isReady()
	{
		return ready;
	}

	/**
	 * The carousel that closes this widget while it is the one its screen shows (fire on its item
	 * hides it: Carousel.activateFocused), null otherwise; its item then shows the close label.
	 */
	public final Carousel getCloser()
	{
		return screen.widget == this ? eventHandler : null;
	}

	public final void setEventHandler(Carousel eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public void onEnable() {

	}

	public void setData(Object data) {

	}

	protected final void updateLayout(boolean sizeChanged)
	{
		if (sizeChanged) {
			needsLayout2 = true;
		}
		super.updateLayout(sizeChanged);
	}

	public void onTouch(Canvas2 g, boolean action, Bounds b)
	{

	}

	/**
	 * Instantiates the widgets described by the property tables; entries that fail to load are skipped.
	 */
	public static Widget[] createWidgets(Hashtable[] spec, AppScreen screen, Object data)
	{
		if (spec == null) {
			throw new IllegalArgumentException("Empty widget properties list");
		}
		int size;
		Widget[] widgets = null;
		Vector widgetList = new Vector();
		for (int i = 0; i < spec.length; i++)
		{
			Hashtable props = spec[i];
			// The CLASS value must name a Widget subclass with a public no-argument constructor,
			// because newInstance is used.
			String className = (String) props.get("CLASS");
			try
			{
				if (className == null) {
					throw new Exception("Missing widget CLASS property");
				}
				Class widgetClass = Class.forName(className);
				Widget widget = (Widget) widgetClass.newInstance();
				widget.screen = screen;
				widget.setEnabled(true);
				widget.setOpaque(false);
				widget.visible = true;
				widget.needsLayout2 = true;
				widget.font = BitmapFont.createFont("size=exsmall,style=bold");
				// Reset to -1 so the resolveAnchor call below computes the anchor, after screen
				// has been set.
				widget.anchorFlags = -1;
				widget.animDuration = ResourceConfig.getInstance().getInt("WidgetEntry.animDuration");
				widget.anchorMode = 0;
				// A widget whose loadProperties returns false is fully set up but not kept.
				boolean loaded = widget.loadProperties(data, props);
				widget.widgetId = (String) props.get("ID");
				widget.anchorFlags = widget.resolveAnchor();
				widget.ready = true;
				if (loaded) {
					widgetList.addElement(widget);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Returns null, not an empty array, when no widget was kept.
		if ((size = widgetList.size()) > 0) 
		{
			widgets = new Widget[size];
			for (int i = 0; i < size; i++) {
				widgets[i] = (Widget) widgetList.elementAt(i);
			}
		}
		return widgets;
	}

	public void setDayMode(boolean dayModeEnabled)
	{

	}

}
