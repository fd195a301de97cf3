/*
 * Builds a popup options menu from a vector whose entries are Command2 objects or nested
 * OptionsMenu instances. layoutItems turns the entries into OptionsMenuItem components inside a
 * scrollable wrapper, places the menu on a screen layer, focuses the first focusable item and
 * makes itself the screen's key model. Keys then move focus past unfocusable separators, open a
 * submenu through childMenu, or close one back to parentMenu. Activating a command first unwinds
 * the whole chain with showMenu, then fires the command. Submenus inherit their depth and fallback
 * listener from the parent.
 */
package app.screen;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.Scheduler;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.geom.Size;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.core.config.ResourceConfig;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.config.SkinRenderer;

import java.util.Enumeration;
import java.util.Vector;

public final class OptionsMenu extends ComponentContainer implements CommandListener2 {

	public boolean dayMode = true;
	/**
	 * Shared by every menu; layoutItems and showMenu clear it when the root menu has nothing to
	 * show or is dismissed.
	 */
	public static boolean menuOpen = false;

	/**
	 * Mixed contents: Command2 entries, including id -100 separators, and OptionsMenu submenus.
	 */
	Vector items;

	String title;

	Component rootItem;

	private int focusIndex;

	private int itemCount;

	private int depth;

	public MainMenu screen;

	public OptionsMenu parentMenu;

	private OptionsMenu childMenu;

	private CommandListener2 pendingItem;

	/**
	 * Right expands and left collapses, swapped by the constructor for right-to-left skins.
	 */
	private int expandKey = AppScreen.keyRight;

	private int collapseKey = AppScreen.keyLeft;

	private boolean cyclic;

	public WrapperView container;

	public int offsetX;

	public int offsetY;

	public boolean compact;

	private int maxWidth;

	public int totalHeight;

	protected final String componentName() {
		if (compact)
			return "OptionsCenterMenu";
		else
			return "OptionsMenu";
	}

	public OptionsMenu(MainMenu s, String title, byte type) {
		this(s, title);
	}

	/**
	 * The container holds the item components; this menu only frames it as its Center child.
	 */
	private OptionsMenu(MainMenu s, String title1) {
		if (SkinRenderer.getInstance().isRightToLeft()) {
			expandKey = AppScreen.keyLeft;
			collapseKey = AppScreen.keyRight;
		}
		screen = s;
		title = title1;
		depth = 0;
		items = new Vector();
		container = new WrapperView(this);
		container.setLayout(new GridLayout(2));
		container.setScrollable(true);
		setScrollable(false);
		setLayout(new FlowLayout());
		addConstrained("Center", container);
		cyclic = ResourceConfig.getInstance().getBoolean("OptionsMenu.cyclic");
		compact = false;
	}

	/**
	 * Depth grows by one per nesting level; layoutItems uses it to pick the layer and to size
	 * items.
	 */
	private void registerSubMenu(final OptionsMenu user) {
		user.parentMenu = this;
		user.depth = depth + 1;
		HttpLink.loadSelection("OptionsMenuSubMenu", user);
	}

	/**
	 * Registers a submenu at the end of this menu.
	 * 
	 * @param subMenu
	 *            the submenu to add
	 */
	public final void addSubMenu(final OptionsMenu subMenu) {
		registerSubMenu(subMenu);
		items.addElement(subMenu);
	}

	/**
	 * Registers a submenu at the specified index of this menu.
	 * 
	 * @param subMenu
	 *            the submenu to add
	 */
	public final void insertSubMenu(final OptionsMenu subMenu, final int index) {
		registerSubMenu(subMenu);
		items.insertElementAt(subMenu, index);
	}

	/**
	 * Rebuilds the item components from items on every call; closeMenu empties the container
	 * again. Entries that produce no component are skipped and do not count in itemCount.
	 */
	final void layoutItems() {
		itemCount = 0;
		int itemPos = 0;
		final Enumeration e = items.elements();
		totalHeight = 0;
		maxWidth = 0;
		while (e.hasMoreElements()) {
			final Object data = e.nextElement();
			Component item;
			if (data instanceof Command2) {
				Command2 command = (Command2) data;
				item = null;
				// Id -100 marks a separator: an image row that can be neither focused nor enabled.
				if (command.getId() == -100) {
					item = new OptionsMenuItem(
							ImageLoader
									.loadImage("/i/gui/general/seperator_bright.png"),
							depth);
					item.setFocusable(false);
					item.setEnabled(false);
				} else if (command.getLabel() != null)
					item = new OptionsMenuItem(command, depth);
				if (item != null)
					if (!dayMode)
						HttpLink.loadSelection("OptionsMenuItemNight", item);
			} else {
				boolean everyItemIsAnEmptyMenu = true;
				OptionsMenu checkme = (OptionsMenu) data;
				OptionsMenu menu = this;
				Enumeration today;
				// A submenu gets a row only if one of its own entries has a label. The entries are
				// read as Command2, so the check looks only at commands.
				for (today = checkme.items.elements(); today.hasMoreElements();) {
					Command2 command = (Command2) today.nextElement();
					if (command.getLabel() != null) {
						everyItemIsAnEmptyMenu = false;
						break;
					}
				}

				if (everyItemIsAnEmptyMenu == true)
					item = null;
				else {
					item = new OptionsMenuItem(checkme, ImageLoader
							.loadImage("/i/gui/general/submenu_ind.png"),
							ImageLoader
									.loadImage("/i/gui/general/submenu_ind_sel.png"),
							menu.depth, menu.needsVerticalScroll());

					if (!menu.dayMode)
						HttpLink.loadSelection("OptionsMenuItemNight", item);
				}
			}
			if (item != null) {
				// Height is summed while fewer than 6 real commands have been counted. Separators
				// and submenu rows add height but do not advance itemPos. For example, command,
				// separator, command sums all three rows.
				if (itemPos < 6) {
					totalHeight += item.getPreferredHeight();
				}
				if (data instanceof Command2
						&& ((Command2) data).getId() != -100) {
					itemPos++;
					// Width is measured in the focused state, presumably the widest one. Only real
					// commands are measured.
					item.setFocus(true);
					maxWidth = Math.max(maxWidth, item.getPreferredWidth());
					item.setFocus(false);
				}
				container.addComponent(item);
				itemCount++;
			}
		}

		// An empty root menu resets the screen to state 2. An empty submenu shows a dialog instead
		// and opens nothing.
		if (itemCount == 0) {
			if (parentMenu == null) {
				screen.resetLayers();
				screen.setMenuState(2);
				menuOpen = false;
			} else {
				DialogContainer.createSimple(StringPool.getString(7),
						false);
			}
			return;
		}

		// Starting at the last index lets moveFocusDown(false) wrap to 0. With itemCount 3,
		// focusIndex goes 2, then 3, then 0, so the search begins at the top.
		focusIndex = itemCount - 1;
		if (parentMenu == null) {
			SkinRenderer.layoutOptionsMenu(this);
			pendingItem = screen.getListener();
		} else {
			SkinRenderer.positionOptionsSubMenu(this);
			// The fallback listener is resolved once at the root and passed down, so every level
			// reports to the same target.
			pendingItem = parentMenu.pendingItem;
		}

		// The root is wrapped with a backdrop in a screen-sized container; closeMenu removes that
		// wrapper, not the menu alone.
		if (depth == 0) {
			final Component shadow = SkinRenderer.createBackdrop(this, dayMode);
			final ComponentContainer wrapper = new ComponentContainer(
					new MenuLayout());
			wrapper
					.setPreferredSize(new Size(screen.getWidth(), screen.getHeight()));
			wrapper.addComponent(shadow);
			wrapper.addComponent(this);
			screen.addToLayer("OptonsMenu", wrapper);
			screen.markDirty(this);
		} else {
			screen.addToLayer("OptionsSubMenu", this);
			screen.markDirty(this);
		}
		moveFocusDown(false);
		container.scrollIntoView(container.getComponent(focusIndex));
		container.getComponent(focusIndex).setFocus(true);
		screen.setModel((CommandListener2) this);
		screen.repaint();
	}

	/**
	 * spam true with a non-cyclic menu clamps at the last index instead of wrapping. Pressing down
	 * on the last item therefore keeps it. After the first step spam is forced true, so skipping
	 * unfocusable rows never wraps a non-cyclic menu. A non-focusable last row hands the search to
	 * moveFocusUp.
	 */
	private void moveFocusDown(boolean spam) {
		for (;;) {
			focusIndex++;
			if (!cyclic && focusIndex >= itemCount && spam) {
				focusIndex = itemCount - 1;
			}
			if (focusIndex == itemCount) {
				focusIndex = 0;
			}
			boolean endReached = focusIndex == (itemCount - 1) && !cyclic;
			Component container1 = container.getComponent(focusIndex);
			if (container1.isFocusable()) {
				return;
			} else if (endReached) {
				moveFocusUp();
				return;
			}
			spam = true;
		}
	}

	/**
	 * A non-cyclic menu clamps at 0, while a cyclic one wraps -1 to itemCount - 1. When the row at
	 * 0 is not focusable and the menu is not cyclic, the search turns back down.
	 */
	private void moveFocusUp() {
		for (;;) {
			focusIndex--;
			if (!cyclic && focusIndex < 0) {
				focusIndex = 0;
			}
			if (focusIndex == -1) {
				focusIndex = itemCount - 1;
			}
			boolean endReached = focusIndex == 0 && !cyclic;
			Component container1 = container.getComponent(focusIndex);

			if (container1.isFocusable()) {
				return;
			} else if (endReached) {
				moveFocusDown(false);
				return;
			}
		}
	}

	public final void addItem(final Command2 command) {
		// Separators may repeat; any other command already present is ignored.
		if (!items.contains(command) || command.getId() == -100)
			items.addElement(command);
	}

	public final void removeItem(final Command2 command) {
		items.removeElement(command);
	}

	/**
	 * Each focus move clears the old item's focus before setting the new one, then scrolls it into
	 * view. Collapsing works only in submenus, and expanding only on rows that own a submenu.
	 */
	public final void handleKey(final int keyCode) {
		if (keyCode == AppScreen.keyDown) {
			container.getComponent(focusIndex).setFocus(false);
			moveFocusDown(true);
			container.getComponent(focusIndex).setFocus(true);
			container.scrollIntoView(container.getComponent(focusIndex));
		} else if (keyCode == AppScreen.keyUp) {
			container.getComponent(focusIndex).setFocus(false);
			moveFocusUp();
			container.getComponent(focusIndex).setFocus(true);
			container.scrollIntoView(container.getComponent(focusIndex));
		} else if (keyCode == collapseKey && parentMenu != null) {
			closeMenu(false);
		} else if (keyCode == expandKey) {
			final OptionsMenuItem item = (OptionsMenuItem) container.getComponent(focusIndex);
			if (item.owner != null)
				setChildMenu(item.owner);
		}
		container.repaint();
	}

	/**
	 * deep true skips the repaint because showMenu repaints once at the root. Closing a submenu
	 * hands focus and key handling back to its parent and clears the parent's childMenu link.
	 */
	private void closeMenu(boolean deep) {
		if (depth > 0)
			screen.removeFromLayout(this);
		else {
			ComponentContainer container = getParent();
			screen.removeFromLayout(container);
			if (container != null) {
				container.removeAll();
			}
		}
		if (deep == false)
			screen.repaint(this);
		if (parentMenu != null) {
			screen.setFocused(parentMenu);
			parentMenu.childMenu = null;
			screen.setModel((CommandListener2) parentMenu);
		}
		// Here container is the field again, so the item rows are dropped and layoutItems must
		// rebuild them.
		container.removeAll();
	}

	public final void handleCommand(final int cmdId) {
		if (cmdId == AppScreen.keyFire) {
			// Fire is ignored while the display blocks input.
			if (Display2.getInstance().isInputBlocked())
				return;
			activateItem();
		} else if (cmdId == Scheduler.KEY_BACK
				|| cmdId == Scheduler.KEY_CLEAR
				|| cmdId == Scheduler.KEY_MENU) {
			ScreenManager.getCurrentScreen().onLayout();
			screen.setMenuState(1);
		}
	}

	private void activateItem() {
		final OptionsMenuItem item = (OptionsMenuItem) container.getComponent(focusIndex);
		// A command row closes the whole chain before firing. The screen's listener receives the
		// event only if the command's own handlers leave it unconsumed.
		if (item.command != null) {
			showMenu();
			screen.repaint();
			final Command2 command = item.command;
			screen.setMenuState(0);
			final ActionEvent event = new ActionEvent(command);
			command.fire(event);
			if (!event.isConsumed())
				pendingItem.onAction(event);
		} else
			setChildMenu(item.owner);
	}

	public final void showFromRoot() {
		final OptionsMenu root = getRootMenu();
		root.showMenu();
	}

	/**
	 * Follows childMenu links down to the deepest open submenu, despite the name.
	 */
	public final OptionsMenu getRootMenu() {
		OptionsMenu s;
		for (s = this; s.childMenu != null; s = s.childMenu)
			;
		return s;
	}

	/**
	 * Closes this menu, then recurses through parentMenu. Only the root restores the screen's
	 * layers, focus and model.
	 */
	private void showMenu() {
		closeMenu(true);
		if (parentMenu != null) {
			parentMenu.showMenu();
		} else {
			screen.resetLayers();
			screen.setFocused(rootItem);
			screen.setModel(pendingItem);
			screen.repaint();
			menuOpen = false;
		}
	}

	/** Closes this menu and every menu it opened from, the open submenus first. */
	public final void closeAll() {
		if (childMenu != null) {
			childMenu.closeAll();
		} else {
			showMenu();
		}
	}

	private void setChildMenu(final OptionsMenu child) {
		childMenu = child;
		childMenu.layoutItems();
	}

	/**
	 * The menu reports offsetX and offsetY as its width and height.
	 */
	protected final Size computeLayoutSize() {
		return new Size(offsetX, offsetY);
	}

	public final void onAction(final ActionEvent event) {
		// The bar's select command while the menu is open is the screen's exitCommandLabel
		// (openMenu puts it there); the shared selectCommand selects too.
		if (event.getCommand() == screen.selectCommand || event.getCommand() == ((AppScreen) screen).exitCommandLabel)
			activateItem();
		else if (event.getCommand() == ((AppScreen) screen).titleCommand) {
			ScreenManager.getCurrentScreen().onLayout();
			screen.setMenuState(1);
		}
	}

	public final Vector getItems() {
		return items;
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

	protected final void updateLayout(final boolean shouldResized) {
		super.updateLayout(shouldResized);
	}

}
