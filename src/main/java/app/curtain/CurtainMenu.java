/*
 * Shows a list of commands whose model row 0 is a blank placeholder that is never selected, so the
 * public item indices are shifted by one. CurtainPanel renders the rows and listens to the model,
 * and a CurtainSelector paints a sliding indicator over them. When the menu is expanded, the
 * selected row is resized to its content and a ticker cycle runs on TimerThread tokens: step 1
 * waits and schedules step 2, step 2 starts scrolling in animate, and step 3 stops and schedules
 * step 1 again. collapse resets the shift and cancels the pending step.
 */
package app.curtain;

import app.screen.AppScreen;
import app.textfield.TickerRenderer;
import app.core.ListView;
import app.core.Command2;
import app.core.Component;
import app.core.Display2;
import app.core.Scheduler;
import app.core.Canvas2;
import app.core.anim.Animation;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.SelectionListener;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.list.RouteList;
import app.core.config.ResourceConfig;
import app.core.resource.Resource;
import app.config.SkinRenderer;
import app.ui.callback.Lifecycle;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

public final class CurtainMenu extends ListView implements 
		Lifecycle, CommandListener2, SelectionListener, KeyFilter {

	protected final String getUIID() {
		return "CurtainMenu";
	}

	/**
	 * Pending TimerThread token; animate moves the label only while its id is 2.
	 */
	private TimerToken animTask;
	private int screenSize;

	public int selectedIndex;
	/**
	 * Lowest row index handed to the renderer since paint reset it; CurtainPanel.getItem lowers it
	 * and reads it.
	 */
	int zOrder;
	/**
	 * Signed size of the last selection step; positive when the selection moved to a higher row.
	 */
	int delta;
	private boolean expanded;
	private boolean scrolling;
	/**
	 * -1 in right-to-left skins, 1 otherwise; multiplies the shift passed to the panel container.
	 */
	private int direction;
	private long nextTickTime;
	/**
	 * Current shift of the selected label, counting down by 3 per tick until it passes
	 * targetOffset.
	 */
	private int offset;
	private int targetOffset;

	private AppScreen owner;
	CurtainBackdrop backdrop;
	CurtainPanel panel;
	CurtainSelector selector;

	public CurtainMenu(AppScreen owner, CurtainPanel panel) {
		initialize(owner, panel);
	}

	public CurtainMenu(AppScreen owner) {
		initialize(owner, new CurtainPanel(owner, 0));
	}

	/**
	 * Sets inset 1 of the rendered selected row to the indicator's width, leaving room for the
	 * strip the selector paints.
	 */
	protected final void refreshSelection() {
		Component panel;
		if ((panel = this.panel.getItem(this, 
				getModel().getItemAt(getSelectedIndex()), getSelectedIndex(), true)) == null)
			return;
		panel.getStyle().setInset(1, selector.indicator.getWidth());
	}

	// initialize attributes
	private void initialize(AppScreen owner, CurtainPanel panel) {
		this.owner = owner;
		screenSize = Display2.getInstance().getDisplayWidth();
		setFocusable(false);
		setModel(new MinOneLayout());
		setSmoothScrolling(true);
		addActionListener((CommandListener2) this);
		setFixedSelection(2);
		super.setScrollVisible(false);
		super.setAnimationDuration(ResourceConfig.getInstance().getConstant("CurtainLabel.animDuration"));
		super.setItemGap(0);
		addSelectionListener((SelectionListener) this);
		// True only when a panel was already set: the new panel takes over the old row components,
		// and the old panel stops listening to the model.
		if (this.panel != null) {
			panel.labels = this.panel.labels;
			panel.panels = this.panel.panels;
			getModel().removeDataChangedListener(this.panel);
		}
		this.panel = panel;
		getModel().addDataChangedListener(this.panel);
		this.panel.menu = this;
		super.setRenderer(panel);
		selectedIndex = 0;
		// Must follow the panel assignment, because the selector's constructor reads
		// menu.panel.label and mode to size its strip.
		selector = new CurtainSelector(owner, this);
		zOrder = 1;
		scrolling = false;
		direction = SkinRenderer.getInstance().isRightToLeft() ? -1 : 1;
		setScrollToSelected(true);
		owner.removeEffect(this);
		setAnimationDuration(ResourceConfig.getInstance().getConstant("CurtainLabel.animDuration"));
		// row 0 holds a blank placeholder item
		Command2 item = new Command2(" ");
		super.addItem((Object) item);
		// Row 1 is the first real row.
		getModel().setSelectedIndex(1);
		setWrapAround(false);
	}

	/**
	 * The flag is kept even while the menu is hidden, so onAttach and setActive can expand later.
	 */
	public final void setExpanded(boolean isExpand) {
		this.expanded = isExpand;
		if (expanded && isShowing()) expand();
		else collapse();
	}

	/**
	 * Falls back to collapse when the selected row has no item or the panel gives no component for
	 * it.
	 */
	private void expand() {

		if (expanded) {
			int pointer = getSelectedIndex();
			Object item;
			CurtainItem panel;

			if ((item = getModel().getItemAt(pointer)) == null) {
				collapse();
				return;
			}
			if ((panel = (CurtainItem) this.panel.getItem(this,
					item, pointer, true)) == null) {
				collapse();
				return;
			}
			Resource style = panel.getStyle();
			// Example: a 240 px menu with margins 1 and 3 of 4 px each gives the row 232 px.
			panel.setWidth(getWidth() - (style.getMargin(1) + style.getMargin(3)));
			// The selected row is as high as its content, as the other rows are; the menu's own
			// height made it fill the menu.
			panel.setHeight(panel.getContentHeight());
			panel.requestLayout();
			panel.revalidateNow();
			// scroll the label only when it does not fit
			if (panel.isDisplayable())
				onTimer(1);
			else collapse();
		} else collapse();
	}

	/**
	 * Called from many paths, including when nothing is running; it zeroes both offsets, removes
	 * the effect and drops the timer token.
	 */
	private void collapse() {
		offset = 0;
		targetOffset = 0;
		panel.container.setState(targetOffset * direction);
		owner.removeEffect(this);
		TimerThread.cancel(animTask);
		animTask = null;
		scrolling = false;
	}

	/**
	 * Every 50 ms while the token id is 2, moves the label 3 px (mirrored by direction). Example:
	 * with targetOffset -10 the offset goes -3, -6, -9, -12, and at -12 step 3 takes over. Removes
	 * itself from the scheduler once nothing ticks.
	 */
	public final boolean animate() {
		boolean isTick = super.animate() || scrolling;
		if (scrolling) {
			if (nextTickTime <= System.currentTimeMillis() && animTask != null && animTask.id == 2) {
				nextTickTime = System.currentTimeMillis() + 50;
				offset -= 3;
				panel.container.setState(offset * direction);
				if (offset < targetOffset)
					onTimer(3);
				isTick = true;
			}
		}
		if (!isTick)
			getScheduler().removeEffect(this);
		
		return isTick;
	}

	// timer callback: 1 restarts the ticker, 2 starts scrolling, 3 ends scrolling
	public final boolean onTimer(int value) {
		// Any step while the menu or an ancestor isn't ready collapses and ends the cycle.
		if (!isReady()) {
			collapse();
			return false;
		}
		if (value == 1) {
			collapse();
			animTask = TimerThread.schedule(2, this,
							TickerRenderer.PAUSE_BEFORE);
			repaint();
		} else if (value == 2) {
			TimerThread.cancel(animTask);
			offset = 0;
			panel.container.setState(offset);
			// Reads the state back after setting it to 0. A result of 0 or more ends the cycle
			// without scrolling; a negative result becomes the scroll target.
			targetOffset = panel.container.getState();
			if (targetOffset >= 0)
				return false;
			scrolling = true;
			owner.addEffect(this);
		} else if (value == 3) {
			owner.removeEffect(this);
			scrolling = false;
			// Step 3 schedules step 1 again after PAUSE_AFTER, so the ticker repeats while the row
			// stays expanded.
			animTask = TimerThread.schedule(1, this,
							TickerRenderer.PAUSE_AFTER);
		}
		return false;
	}

	/**
	 * Selecting placeholder row 0 is redirected to row 1 and stops there. Otherwise the selector
	 * slides, the ticker restarts or stops, and the old and new rows swap selected state.
	 */
	public final void onSelectionChange(int oldPointer, int newPointer) {
		if (newPointer == 0) {
			getModel().setSelectedIndex(1);
			return;
		}
		delta = newPointer - oldPointer;
		selectedIndex = newPointer;
		selector.animateTo(oldPointer, newPointer);
		if (expanded) expand();
		else collapse();
		// A reselection of the same row leaves nothing to toggle.
		if (delta == 0) return;
		CurtainItem panel;
		owner.addEffect(this);
		if (null != (panel = (CurtainItem) this.panel.getItem(this,
				getModel().getItemAt(oldPointer), oldPointer, false))) {
			panel.setSelected(false);
		}
		if (null != (panel = (CurtainItem) this.panel.getItem(this,
				getModel().getItemAt(newPointer), newPointer, false))) {
			panel.setSelected(true);
		}
	}

	/**
	 * When moving down to a row that isn't last, the target is raised by a quarter of the selected
	 * row height; for example, a 40 px row gives 10 px.
	 */
	public final void scrollRectToVisible(Bounds rect) {
		int height = getElementSize(true).getHeight();
		if (delta > 0 && selectedIndex + 1 != getModel().getSize()) {
			rect.setY(rect.getY() - height / 2 / 2);
		}
		super.scrollRectToVisible(rect);
	}

	/**
	 * zOrder is reset above any row index before the rows render, so getItem can track the lowest
	 * row drawn. The selector paints last, over the rows.
	 */
	public final void paint(Canvas2 g) {
		zOrder = 1000000;
		super.paint(g);
		selector.paint(g);
	}

	public final void layoutChildren(int x, int y, Bounds orientation,
				Size preferedSize, Size zeroSize,
				boolean layoutPlan) {
		super.layoutChildren(x, y, orientation, preferedSize,
				zeroSize, layoutPlan);
	}

	/** Selects model row index (row 1 is the first item), scrolling smoothly when animate. */
	public final void selectItem(int index, boolean animate) {
		setSelectedIndex(index);
		setSmoothScrolling(animate);
	}

	public final void addListener(SelectionListener listener) {
		addSelectionListener(listener);
	}

	public final void removeListener(SelectionListener listener) {
		removeSelectionListener(listener);
	}

	public final void addCommand(Command2 command) {
		super.addItem((Object) command);
	}

	/**
	 * index counts real items; +1 skips the placeholder.
	 */
	public final void insertItem(Command2 command, int index) {
		((RouteList) getModel()).addItemAt(command, index + 1);
	}

	/**
	 * Removes real item index, which is model row index+1. If that row was at or above the
	 * selection, the selection moves up one; for example, with selection 4, removing real index 1
	 * (row 2) selects 3.
	 */
	public final void setItemCountAt(int index) {
		index++;
		RouteList model;
		int selected = (model = getModel()).getSelectedIndex();
		model.removeItem(index);
		if (index <= selected)
			setSelectedIndex(((selected == 0) ? 1 : selected) - 1);
	}

	// clear the menu items
	public final void onBack2() {
		RouteList model = (RouteList) getModel();
		// Stops at one row, so the placeholder survives.
		while (model.getSize() > 1) {
			model.removeItem(model.getSize() - 1);
		}
	}

	/**
	 * Ignored while the owner's scroll container is scrollable. At row 1 a keyUp is dropped, since
	 * only the placeholder lies above. Smooth scrolling is turned back on, which selectItem may
	 * have switched off.
	 */
	public final void scrollTo(int row) {
		RouteList model; 
		if (owner.getScrollable(false).isScrollable())
			return;
		if ((model = (RouteList) getModel()).getSelectedIndex() != 1
					|| row != AppScreen.keyUp) {
			super.scrollTo(row);
			setSmoothScrolling(true);
		}
	}

	public final void scrollBy(int rows) {
		if (owner.getScrollable(false).isScrollable())
			return;
		super.scrollBy(rows);
	}

	/**
	 * The selected command fires first. Only if it leaves the event unconsumed does the owner's
	 * listener get a new event carrying the selected item and the original key event.
	 */
	public final void onAction(ActionEvent event) {
		Object cmd;
		if ((cmd = getSelectedItem()) instanceof Command2)
			((Command2) cmd).fire(event);
		if (!event.isConsumed()) {
			owner.getListener().onAction(new ActionEvent(
					getSelectedItem(), event.getKeyEvent()));
			// Handled once: the list hands it to no screen after the owner (a screen the
			// command opened would take it for one of its own).
			event.consume();
		}
	}

	public final void stop() {
	}

	public final void start4() {
	}

	/**
	 * Restarts the ticker of an expanded menu when it is attached again; onDetach stops it.
	 */
	protected final void onAttach() {
		if (expanded) expand();
		super.onAttach();
	}

	protected final void onDetach() {
		if (expanded) collapse();
		super.onDetach();
		// A menu taken off a screen that is not shown has no scheduler (and no effect running)
		if (getScheduler() != null) {
			getScheduler().removeEffect(this);
		}
	}

	/**
	 * Width is the display width read in initialize, whatever width the list computed.
	 */
	protected final Size computeLayoutSize()
	{
		Size bounds = super.computeLayoutSize();
		bounds.setWidth(screenSize);
		return bounds;
	}

	/**
	 * Ready only when the list and every ancestor are ready; the scheduler is exempt from that
	 * walk.
	 */
	public final boolean isReady() {
		if (!super.isReady())
			return false;
		Scheduler animController = getScheduler();
		Component item = getParent();
		while (item != null) {
			if (!item.isReady() && item!=animController)
				return false;
			item = item.getParent();
		}
		return true;
	}

	/**
	 * Activating calls expand, which only collapses unless expanded is set.
	 */
	public final void setActive(boolean value) {
		super.setActive(value);
		if (value) expand();
		else collapse();
	}
}
