/*
 * A screen that owns a soft-key bar, two options menus and an optional curtain layer, and routes
 * key input through them before the base screen sees it. In scrollTo, scrollBy and
 * dispatchKeyRepeat, a displayed curtain swallows the key. Otherwise the soft-key buttons may take
 * it, then whichever options menu is attached, and only then the superclass. Opening a menu saves
 * the bar's commands into savedItems, and setMenuState puts them back. For a body taller than the
 * visible area, isKeyConsumed flattens the body into menuItems and moves focusIndex and
 * scrollOffset so up and down keys page through tall or unfocusable items. saveFocusState and
 * restoreFocusState drop and rebuild that list around hide and resume.
 */
package app.screen;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.WrapperPanel;
import app.core.Scheduler;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.geom.Bounds;
import app.net.HttpLink;
import app.ui.carousel.Carousel;
import app.curtain.Curtain;
import app.textfield.AutoCompleteTextField;
import app.textfield.TextArea;
import app.ui.Globals;

import java.util.Vector;

public class MainMenu extends AppScreen {

    /**
     * Created lazily by getScrollable(true). Once it is displayed, the three key entry points
     * return without doing anything.
     */
    Curtain curtain = null;
    /**
     * Main options list. openOptions opens it, and setItems fills it with commands and submenus.
     */
    public OptionsMenu optionsMenu;
    /**
     * Compact menu styled from "OptionsCenterMenu". setItems fills it with the entries that follow
     * the options range.
     */
    public OptionsMenu secondaryMenu;
    /**
     * Starts true. onFocusChanged reloads styles only when the value changes; true selects the
     * style names without the "Night" suffix.
     */
    private boolean nightMode;
    private TMMenuBar menuBar;
    /**
     * Copy of the bar's buttonCommands taken by openMenu. restoreSavedItems reads cells 0, 1 and 2
     * back from it.
     */
    private Command2[] savedItems;
    /**
     * Leaf components of the body in depth-first order. Null means the list must be rebuilt by
     * buildItemList.
     */
    private Vector menuItems;
    /**
     * Index into menuItems of the item the key scrolling treats as current; -1 means none yet, and
     * the next vertical step starts from 0.
     */
    private int focusIndex;
    /**
     * Item remembered by saveFocusState. The next rebuild uses it once and then clears it.
     */
    private Component savedFocus;
    /**
     * Cached bar height measured by getStubIndex; -1 until the first measurement.
     */
    private int stubIndex;
    private boolean handled;
    /**
     * Pixel offset inside the current tall item. -1 means the item was just reached. -2 is set by
     * buildItemList when the focused item is already taller than the view.
     */
    private int scrollOffset;
    /**
     * Set by scrollToItem when the offset reaches 0. An up key then leaves the item instead of
     * panning.
     */
    private boolean atStart;
    /**
     * Set by scrollToItem when the offset reaches the item's overflow. A down key then leaves the
     * item instead of panning.
     */
    private boolean atEnd;
    /**
     * When set, each scroll step is limited to the item's border thickness.
     */
    protected boolean smoothScroll;

    /**
     * Resets the scroll state and adds the bar as a layer. It creates both menus with an empty
     * title and applies the centre-menu styling to the secondary one.
     */
    public MainMenu(int page) {
        super(page);
        this.menuItems = null;
        this.focusIndex = -1;
        this.savedFocus = null;
        this.stubIndex = -1;
        this.handled = false;
        this.scrollOffset = -1;
        this.atStart = false;
        this.atEnd = false;
        this.smoothScroll = false;
        this.nightMode = true;
        this.setBodyLayout(new ScreenLayout(this, this.getCenterComponent()));
        this.menuBar = new TMMenuBar(this);
        this.addLayer(this.menuBar);
        this.optionsMenu = new OptionsMenu(this, "", (byte) 0);
        this.secondaryMenu = new OptionsMenu(this, "", (byte) 0);
        this.secondaryMenu.compact = true;
        HttpLink.loadSelection("OptionsCenterMenu", this.secondaryMenu);
    }

    /**
     * Swaps the body inside contentPanel's "Center", removing the old one first; null only
     * removes. A floating screen takes its body styling from "<menuName>.floatingBody" when that
     * config key exists, else from "Screen.floatingBody". Content is then laid out again.
     */
    public final void setBody(final ComponentContainer bodyPanel) {
        if (this.bodyPanel != null) {
            this.contentPanel.removeComponent(this.bodyPanel);
        }
        if (bodyPanel != null) {
            this.contentPanel.addComponent("Center", bodyPanel);
        }
        this.bodyPanel = bodyPanel;
        if (this.isFloating()) {
            if (ResourceConfig.getInstance().getProperty(this.menuName() + ".floatingBody") != null) {
                HttpLink.loadSelection(this.menuName() + ".floatingBody", this.bodyPanel);
            } else {
                HttpLink.loadSelection("Screen.floatingBody", this.bodyPanel);
            }
        }
        this.relayoutContent();
    }

    public final void onComponentAdded(final Component component) {
        // Only this screen's own curtain is marked shown, and isScrollable depends on that flag.
        if (this.curtain == component) {
            this.curtain.shown = true;
        }
    }

    /**
     * True when the top of c is at or above the top of the visible body.
     */
    private boolean isFirstVisible(final Component c) {
        return c.getAbsoluteY() <= this.contentPanel.getAbsoluteY() + this.contentPanel.getStyle().getPadding(0);
    }

    /**
     * True when the bottom of c is at or below the bottom of the visible body.
     */
    private boolean isLastVisible(final Component c) {
        // Example: panel y 40, padding 4, visible height 200 and an item at y 180 that is 70 high
        // gives 250 ≥ 244, so true.
        return c.getAbsoluteY() + itemHeight(c) >= this.contentPanel.getAbsoluteY() + this.contentPanel.getStyle().getPadding(0) + this.getIndex();
    }

    /**
     * Measures the bar height while the options menu holds one item, by adding a temporary "stub"
     * command and removing it again. The result is cached, so later calls leave the menu
     * untouched.
     */
    public final int getStubIndex() {
        if (this.stubIndex == -1) {
            final Command2 stub = new Command2("stub");
            this.addItem(stub);
            this.stubIndex = this.menuBar.getHeight();
            this.removeItem(stub);
        }
        return this.stubIndex;
    }

    /**
     * The height the soft-key bar takes at the bottom of the display.
     */
    public int getState() {
        return this.menuBar.getHeight();
    }

    /**
     * Called by a panel whose slide has ended: its per-frame step is no longer driven.
     */
    public void onClose(final ComponentContainer container) {
        this.removeEffect(container);
    }

    public final void setScrollable(final Carousel scrollable) {
        // The previous carousel leaves the layout before the new one is placed in the "Carousel"
        // layer. Passing null just removes the old one.
        if (this.scrollable != null) {
            this.removeFromLayout(this.scrollable);
        }
        this.scrollable = scrollable;
        if (scrollable != null) {
            this.addToLayer("Carousel", this.scrollable);
        }
    }

    public Carousel getCurrentForm() {
        return this.scrollable;
    }

    /**
     * With b true, the first call creates the curtain, puts it in the "Curtain" layer and marks it
     * shown. With b false, it only returns the current curtain, which may be null.
     */
    public final Curtain getScrollable(final boolean b) {
        if (this.curtain == null && b) {
            this.curtain = new Curtain(this);
            this.addToLayer("Curtain", this.curtain);
            this.onComponentAdded(this.curtain);
        }
        return this.curtain;
    }

    public final boolean isScrollable() {
        return this.curtain != null && this.curtain.shown;
    }

    public void onPause() {
        // Only a carousel that is present is refreshed.
        if (this.scrollable != null) {
            this.scrollable.refreshAll();
        }
    }

    public void onHide() {
        super.onHide();
        // The focus item is remembered before the list is dropped, so onResume can find it again.
        // Curtain.setCurrent receives null when no curtain was created.
        this.saveFocusState();
        if (this.curtain != null) {
            this.curtain.reset();
        }
        Curtain.setCurrent(this.curtain);
    }

    public final boolean isInteractive() {
        // isScrollable() runs first and proves curtain is non-null before isDisplayable() is
        // called on it; a displayed curtain takes the input.
        return super.isInteractive() && !(this.isScrollable() && this.curtain.isDisplayable());
    }

    public void onResume() {
        super.onResume();
        // Rebuilds menuItems, restoring focusIndex from the item saved in onHide.
        this.restoreFocusState();
        if (this.curtain != null) {
            this.curtain.restore();
        }
    }

    public final boolean isMenuActive() {
        // The flag is static and shared by every OptionsMenu, so it reports any open menu, not
        // only this screen's.
        return OptionsMenu.menuOpen;
    }

    public final void scrollTo(final int n) {
        if (this.curtain != null && this.curtain.isDisplayable()) {
            return;
        }
        // keyLocked is cleared for every key and set again below only for special keys the bar did
        // not use.
        this.keyLocked = false;
        final int gameAction = Display2.getInstance().getGameAction(n);
        // Fire, soft, back, menu and clear keys, and anything with game action 8, are first
        // offered to the bar's buttons.
        if (n == Scheduler.KEY_FIRE || n == Scheduler.KEY_LEFT_SOFT || n == Scheduler.KEY_RIGHT_SOFT || n == Scheduler.KEY_BACK || n == Scheduler.KEY_MENU || n == Scheduler.KEY_CLEAR || gameAction == 8) {
            boolean b = false;
            final TMMenuBar menuBar = this.menuBar;
            // The left soft key presses the button in leftSlot, and the right soft key the one in
            // rightSlot. Pressing a button whose cell holds a command ends handling.
            if (n == Scheduler.KEY_LEFT_SOFT) {
                if (menuBar.buttonCommands[menuBar.leftSlot] != null) {
                    menuBar.softButtons[menuBar.leftSlot].press();
                    b = true;
                }
            } else if (n == Scheduler.KEY_LEFT_SOFT || n == Scheduler.KEY_RIGHT_SOFT) {
                if (menuBar.buttonCommands[menuBar.rightSlot] != null) {
                    menuBar.softButtons[menuBar.rightSlot].press();
                    b = true;
                }
            } else if (Display2.getInstance().getGameAction(n) == 8 && menuBar.buttonCommands[0] != null) {
                menuBar.softButtons[0].press();
                if (menuBar.buttonCommands[0].getType() != -1000) {
                    b = true;
                }
            }
            if (b) {
                return;
            }
            // For a special key the bar did not use, keyLocked is set unless its game action is 8.
            // The key still continues to the menus and the superclass.
            if (gameAction != 8) {
                this.keyLocked = true;
            }
        }
        // An attached options menu takes the key through its root menu. The secondary menu is
        // tried only when the options menu is not attached.
        if (this.optionsMenu.getParent() != null) {
            this.optionsMenu.getRootMenu().handleKey(n);
            return;
        }
        if (this.secondaryMenu.getParent() != null) {
            this.secondaryMenu.handleKey(n);
            return;
        }
        super.scrollTo(n);
    }

    /**
     * Same routing as scrollTo, but buttons are clicked instead of pressed and menus get
     * handleCommand. Menu and clear keys enter the bar branch only when keyTarget is set.
     */
    public final void scrollBy(final int n) {
        if (this.curtain != null && this.curtain.isDisplayable()) {
            return;
        }
        this.keyLocked = false;
        final int gameAction = Display2.getInstance().getGameAction(n);
        if (n == Scheduler.KEY_FIRE || n == Scheduler.KEY_LEFT_SOFT || n == Scheduler.KEY_RIGHT_SOFT || n == Scheduler.KEY_BACK || (n == Scheduler.KEY_MENU && this.keyTarget != null) || (n == Scheduler.KEY_CLEAR && this.keyTarget != null) || gameAction == 8) {
            boolean b = false;
            final TMMenuBar menuBar = this.menuBar;
        // Breaking out of this block skips the menu/clear fallback once a soft button has been
        // clicked.
        softKeys:
        {
            // Each soft key clicks the button of its side; fire clicks the centre one, else goes
            // to the focused component.
            if (n == Scheduler.KEY_LEFT_SOFT) {
                if (menuBar.buttonCommands[menuBar.leftSlot] != null) {
                    menuBar.softButtons[menuBar.leftSlot].click();
                    b = true;
                    break softKeys;
                }
            } else if (n == Scheduler.KEY_LEFT_SOFT || n == Scheduler.KEY_RIGHT_SOFT) {
                if (menuBar.buttonCommands[menuBar.rightSlot] != null) {
                    menuBar.softButtons[menuBar.rightSlot].click();
                    b = true;
                    break softKeys;
                }
            } else {
                final Command2 command2;
                // Game action 8 clicks cell 0. The command is read before the click, so its type
                // is checked even if the click changes the bar. A type of -1000 lets the key
                // continue.
                if (Display2.getInstance().getGameAction(n) == 8 && (command2 = menuBar.buttonCommands[0]) != null) {
                    menuBar.softButtons[0].click();
                    if (command2.getType() != -1000) {
                        b = true;
                    }
                    break softKeys;
                }
            }
            Command2 command3 = null;
            // Menu and clear fire the controller's second item. If no handler consumes the event,
            // it is handed to the controller's listener.
            if ((n == Scheduler.KEY_MENU || n == Scheduler.KEY_CLEAR) && (command3 = menuBar.controller.getSecondItem()) != null) {
                final ActionEvent actionEvent = new ActionEvent(command3, n);
                command3.fire(actionEvent);
                if (!actionEvent.isConsumed()) {
                    menuBar.controller.getListener().onAction(actionEvent);
                }
            }
            // Any second item that was found ends handling, whether or not the event was consumed.
            if (command3 != null) {
                b = true;
            }
        }
            if (b) {
                return;
            }
            if (gameAction != 8) {
                this.keyLocked = true;
            }
        }
        // Open menus get the key as a command here, rather than through handleKey as in scrollTo.
        if (this.optionsMenu.getParent() != null) {
            this.optionsMenu.getRootMenu().handleCommand(n);
            return;
        }
        if (this.secondaryMenu.getParent() != null) {
            this.secondaryMenu.handleCommand(n);
            return;
        }
        super.scrollBy(n);
    }

    /**
     * Repeats skip the bar and keyLocked entirely. Only the curtain and the open menus can
     * intercept them before the superclass.
     */
    public final void dispatchKeyRepeat(final int n) {
        if (this.curtain != null && this.curtain.isDisplayable()) {
            return;
        }
        if (this.optionsMenu.getParent() != null) {
            this.optionsMenu.getRootMenu().handleKey(n);
            return;
        }
        if (this.secondaryMenu.getParent() != null) {
            this.secondaryMenu.handleKey(n);
            return;
        }
        super.dispatchKeyRepeat(n);
    }

    /**
     * These overrides have empty bodies, so this screen does nothing for these scroll and pointer
     * callbacks.
     */
    public final void onScrollStart(final int n, final int n2) {
    }

    public final void handlePointer(final int[] array, int[] array2) {
    }

    public final void handlePointerReleased(final int[] array, int[] array2) {
    }

    public final void handlePointerDragged(final int[] array, int[] array2) {
    }

    public final void handlePointerMoved(final int[] array, int[] array2) {
    }

    public final void handlePointerEntered(final int[] array, int[] array2) {
    }

    public final void onPointerReleased(final int n, final int n2) {
    }

    public final void onPointerMove(final int n, final int n2) {
    }

    /**
     * The trigger is ignored; the main options menu is always the one opened.
     */
    protected final Command2 openOptions(final Object trigger) {
        return this.openMenu(this.optionsMenu);
    }

    /**
     * Clears the screen for the menu: the banner closes, a carousel with an active effect leaves,
     * and the tooltip hides. The focused component is kept as the menu's rootItem. An
     * auto-complete field loses its suggestions, and its label too when createLayoutRoot is
     * non-null. Each call returns a new empty command of type -100.
     */
    protected final Command2 openMenu(final OptionsMenu optionsMenu) {
        this.hideBanner();
        if (this.scrollable != null && this.scrollable.hasEffect()) {
            this.scrollable.leave(true);
        }
        if (this.tooltip != null) {
            this.tooltip.setVisible(false);
        }
        final Component focusedComponent = this.getFocused();
        optionsMenu.rootItem = focusedComponent;
        if (focusedComponent != null && focusedComponent instanceof AutoCompleteTextField) {
            ((AutoCompleteTextField) focusedComponent).hideSuggestions();
            if (this.createLayoutRoot() != null) {
                ((AutoCompleteTextField) focusedComponent).setLabel((String) null);
            }
        }
        OptionsMenu.menuOpen = true;
        // The bar's commands must be copied before the setters below overwrite them.
        // restoreSavedItems puts cell 1 back as centre, cell 2 as right and cell 0 as left.
        this.savedItems = new Command2[this.menuBar.buttonCommands.length];
        for (int i = 0; i < this.savedItems.length; ++i) {
            this.savedItems[i] = this.menuBar.buttonCommands[i];
        }
        this.menuBar.setLeftCommand((Command2) null);
        this.menuBar.setCenterCommand(exitCommandLabel);
        this.menuBar.setRightCommand(titleCommand);
        optionsMenu.layoutItems();
        this.setSoftLabel(optionsMenu);
        this.afterOpen();
        return new Command2("", -100);
    }

    /**
     * Acts only when the banner is attached. It freezes restingY at the animator's current
     * position so the closing animation starts where the banner is, drops the animator and starts
     * closing.
     */
    protected void hideBanner() {
        if (this.banner != null && this.banner.getParent() != null) {
            final Banner banner = this.banner;
            if (banner.animator != null) {
                banner.restingY = banner.animator.getPosition();
            }
            banner.animator = null;
            final Banner banner2 = this.banner;
            banner2.closing = true;
            banner2.animate();
        }
    }

    public void afterOpen() {
    }

    /**
     * The menus were closed: 0 an item was chosen, 1 cancelled, 2 nothing to show. The bar gets
     * back the commands openMenu saved.
     */
    final void setMenuState(final int n) {
        // The bar is restored before onMenuChanged, so an override sees the original commands.
        this.restoreSavedItems();
        this.onMenuChanged(n);
    }

    /**
     * Lays the layers out again once the menus have left them.
     */
    final void resetLayers() {
        this.relayoutContent();
    }

    /**
     * The left soft key presses the bar's right-slot button (see scrollBy).
     */
    final Command2 getLeftCommand() {
        return this.menuBar.buttonCommands[this.menuBar.rightSlot];
    }

    public void onMenuChanged(final int n) {
        // Shows the tooltip that openMenu hid; the close reason n is not used here.
        if (this.tooltip != null) {
            this.tooltip.setVisible(true);
        }
    }

    public final void removeOptionsItem(final OptionsMenu optionsMenu) {
        // Vector.removeElement drops only the first equal entry from the main options list.
        this.optionsMenu.items.removeElement(optionsMenu);
    }

    public void addItem(final Command2 command2) {
        // A null command is ignored. Otherwise the bar is refreshed so it reflects the new menu
        // contents.
        if (command2 != null) {
            this.optionsMenu.addItem(command2);
            this.menuBar.refreshMenu();
        }
    }

    final void restoreSavedItems() {
        this.menuBar.setCenterCommand(this.savedItems[1]);
        this.menuBar.setRightCommand(this.savedItems[2]);
        this.menuBar.setLeftCommand(this.savedItems[0]);
    }

    /** Sets the right soft command alone (setCommand also makes it the title command). */
    public final void setRightCommand(final Command2 command2) {
        this.menuBar.setRightCommand(command2);
    }

    public final void setLeftCommand(final Command2 command2) {
        this.menuBar.setLeftCommand(command2);
    }

    public final void setCaption(final String s) {
        // The caption becomes a command of type -1000 in the left cell. The key handlers press or
        // click it there but do not stop on it.
        this.menuBar.setLeftCommand(new Command2(s, -1000));
    }

    public final void setCommand(final Command2 command2) {
        // The same command fills the right soft cell and the title.
        this.menuBar.setRightCommand(command2);
        this.setTitleCommand(command2);
    }

    public final void addCommand(final Command2 command2, final int n) {
        // Inserts at position n; Vector throws ArrayIndexOutOfBoundsException when n is negative
        // or greater than the item count.
        this.optionsMenu.items.insertElementAt(command2, n);
        this.menuBar.refreshMenu();
    }

    public final void setItemCountAt(final int n) {
        // Removes the entry at index n from the main options list; an out-of-range n throws.
        this.optionsMenu.items.removeElementAt(n);
        this.menuBar.refreshMenu();
    }

    public final void clearAllItems() {
        // Left and right cells and both menus are cleared; whatever the centre cell holds stays.
        this.menuBar.setLeftCommand((Command2) null);
        this.menuBar.setRightCommand((Command2) null);
        this.clearMenus();
    }

    /** Closes the options menus if they are open. */
    public final void closeMenu() {
        if (OptionsMenu.menuOpen) {
            this.optionsMenu.closeAll();
        }
    }

    public final void clearMenus() {
        // Both menus are emptied before a single bar refresh.
        this.optionsMenu.items.removeAllElements();
        this.secondaryMenu.items.removeAllElements();
        this.menuBar.refreshMenu();
    }

    public final void removeItem(final Command2 command2) {
        // The command is removed from both menus, since setItems may have put it in either.
        this.optionsMenu.removeItem(command2);
        this.secondaryMenu.removeItem(command2);
        this.menuBar.refreshMenu();
    }

    public final WrapperPanel getMenuItemView(final int n) {
        // n indexes softButtons directly; getMenuBarCount gives the valid range.
        return this.menuBar.softButtons[n];
    }

    public final int getMenuBarCount() {
        return this.menuBar.softButtons.length;
    }

    protected final void ensureMenuBar() {
        // Re-adds the bar only when it is detached, so it is never layered twice.
        if (this.menuBar.getParent() == null) {
            this.addLayer(this.menuBar);
        }
    }

    /**
     * Array layout: [0] left command, [1] right and title command, [2] title (set after [1], so it
     * wins). Then come n options entries, each a Command2 or an OptionsMenu submenu, and the rest
     * go to the secondary menu with nulls skipped. Example: length 7 and n 2 put entries 3 and 4
     * in the options menu and 5 and 6 in the secondary one.
     */
    public final void setItems(final Object[] array, final int n) {
        this.clearAllItems();
        this.setLeftCommand((Command2) array[0]);
        this.setCommand((Command2) array[1]);
        this.setTitleCommand((Command2) array[2]);
        for (int i = 3; i < n + 3; ++i) {
            if (array[i] instanceof Command2) {
                this.addItem((Command2) array[i]);
            } else {
                this.optionsMenu.addSubMenu((OptionsMenu) array[i]);
            }
        }
        for (int j = n + 3; j < array.length; ++j) {
            final Command2 command = (Command2) array[j];
            if (command != null) {
                this.secondaryMenu.addItem(command);
            }
        }
    }

    public final Object[] saveItems() {
        final int size = this.optionsMenu.items.size();
        final int size2 = this.secondaryMenu.items.size();
        // Builds the layout setItems reads back with n = getCount(). Example: 3 bar cells, 2
        // options and 1 secondary item give length 6. With more than three cells the spare
        // trailing slots stay null, and setItems skips them.
        final Object[] array = new Object[this.menuBar.buttonCommands.length + size + size2];
        array[0] = this.menuBar.buttonCommands[0];
        array[1] = this.menuBar.buttonCommands[2];
        array[2] = this.getSecondItem();
        for (int i = 0; i < size; ++i) {
            array[3 + i] = this.optionsMenu.items.elementAt(i);
        }
        for (int j = 0; j < size2; ++j) {
            array[3 + j + size] = this.secondaryMenu.items.elementAt(j);
        }
        return array;
    }

    public final int getCount() {
        return this.optionsMenu.items.size();
    }

    public final Command2 getFirstItem() {
        return this.menuBar.buttonCommands[0];
    }

    public final void setFirstItem(final Command2 command2) {
        this.menuBar.setLeftCommand(command2);
    }

    /**
     * Sets the back command: the bar's left cell (index 2, which the left soft key clicks), so a
     * caption or select command in the middle cell stays.
     */
    public final void setBackCommand(final Command2 command2) {
        this.menuBar.setRightCommand(command2);
    }

    public final Command2 getThirdItem() {
        return this.menuBar.buttonCommands[2];
    }

    public final Command2 getItemAt(final int n) {
        // Returns null for n at or past the count; a negative n makes Vector throw.
        if (n < this.getCount()) {
            return (Command2) this.optionsMenu.items.elementAt(n);
        }
        return null;
    }

    public final void onLayout() {
        // After a layout pass, each attached menu is shown again from its root so it follows the
        // new geometry.
        if (this.optionsMenu.getParent() != null) {
            this.optionsMenu.showFromRoot();
        }
        if (this.secondaryMenu.getParent() != null) {
            this.secondaryMenu.showFromRoot();
        }
    }

    public final boolean isMenuFocused() {
        final Component focusedComponent = this.getFocused();
        return focusedComponent == this.optionsMenu || focusedComponent == this.secondaryMenu;
    }

    private void collectItems(final ComponentContainer componentContainer) {
        // Containers are descended and never listed themselves, so menuItems holds only leaves, in
        // child order. menuItems must already exist.
        for (int componentCount = componentContainer.getComponentCount(), i = 0; i < componentCount; ++i) {
            final Component component;
            if ((component = componentContainer.getComponent(i)) instanceof ComponentContainer) {
                this.collectItems((ComponentContainer) component);
            } else {
                this.menuItems.addElement(component);
            }
        }
    }

    /**
     * Decides whether a vertical key was used for scrolling the body, returning true if so. Game
     * action 6 is down and 1 is up. Tall items are panned inside through scrollToItem. Otherwise a
     * budget of a page or half a page is walked through menuItems to find the next item to bring
     * into view.
     */
    protected final boolean isKeyConsumed(final int n) {
        boolean consumed = false;
        final int gameAction;
        // Game actions 2 and 5 reset focusIndex, so the next vertical step starts again from the
        // first item, and report the key as unused.
        if ((gameAction = Display2.getInstance().getGameAction(n)) == 2 || gameAction == 5) {
            this.focusIndex = -1;
            return false;
        }
        this.buildItemList();
        // Scrolling applies only when the body needs vertical scrolling, has leaves, and the key
        // is up or down.
        if (this.bodyPanel != null && this.bodyPanel.needsVerticalScroll() && this.menuItems.size() > 0 && (gameAction == 6 || gameAction == 1)) {
            final boolean down = gameAction == 6;
            if (this.focusIndex == -1) {
                this.focusIndex = 0;
            }
            final Component component = (Component) this.menuItems.elementAt(this.focusIndex);
            // Positive overflow means the item cannot fit in the view. Example: an item 300 high
            // in a 200-high view gives 100.
            final int overflow = itemHeight(component) - this.getIndex();
            // While not at the edge in the travel direction, the key pans inside the current item.
            // At the edge the item is left, and the edge flags are cleared except on the first
            // item.
            if (down && !this.atEnd || !down && !this.atStart) {
                consumed = this.scrollToItem(down, component, overflow);
            } else if (this.focusIndex != 0) {
                this.atStart = false;
                this.atEnd = false;
            }
            if (!consumed) {
                // walk the items in the scroll direction until a page (or half a page) is covered
                int index = this.focusIndex;
                Component current = (Component) this.menuItems.elementAt(index);
                // A focusable current item already touching the edge in the travel direction
                // allows a whole page of travel; otherwise half a page.
                final boolean fullPage = current.isFocusable() && (!down && this.isFirstVisible(current) || down && this.isLastVisible(current));
                final int visibleHeight = this.getIndex();
                int itemY = current.getAbsoluteY();
                final int panelY = this.contentPanel.getAbsoluteY();
                boolean wasVisible = true;
                int distance;
                if (down) {
                    // Free space beyond the current item in the travel direction is added to the
                    // budget. Example: view 200, item top 60 below the panel and 40 high, moving
                    // down: distance 100, full-page budget 300.
                    distance = visibleHeight - (itemY - panelY + itemHeight(current));
                } else {
                    distance = itemY - panelY;
                }
                int remaining = (int) (visibleHeight * (fullPage ? 1.0F : 0.5F)) + distance;
                final int count = this.menuItems.size();
                int target;
                while (true) {
                    // Budget overrun: take the item one step back. If that step is the current
                    // focus or the item just left was fully visible, keep index instead.
                    if (remaining < 0) {
                        int candidate = index + (down ? -1 : 1);
                        if (this.focusIndex == candidate || wasVisible) {
                            candidate -= down ? -1 : 1;
                        }
                        target = candidate;
                        break;
                    }
                    // The walk stops at either end of the list with that end item as target.
                    if (down) {
                        if (index == count - 1) {
                            target = index;
                            break;
                        }
                        index++;
                    } else {
                        if (index == 0) {
                            target = index;
                            break;
                        }
                        index--;
                    }
                    final int currentY = current.getAbsoluteY();
                    // Visibility is measured for the item being left, before current moves on.
                    wasVisible = currentY >= panelY && currentY + current.getPreferredHeight() <= panelY + visibleHeight;
                    current = (Component) this.menuItems.elementAt(index);
                    // skip items that sit on the same row as the last one
                    if (down) {
                        for (; index < count - 1 && itemY >= current.getAbsoluteY(); current = (Component) this.menuItems.elementAt(++index)) {
                        }
                    } else {
                        for (; index > 0 && itemY <= current.getAbsoluteY(); current = (Component) this.menuItems.elementAt(--index)) {
                        }
                    }
                    final int currentHeight = itemHeight(current);
                    // A focusable item ends the walk. If it is at least as tall as the remaining
                    // budget, the target is the item before it, unless that is the current focus.
                    if (current.isFocusable()) {
                        final int step = index + (down ? -1 : 1);
                        target = currentHeight >= remaining && step != this.focusIndex ? step : index;
                        break;
                    }
                    // An unfocusable item that uses up the budget also ends the walk. The target
                    // steps back only when the previous item was not fully visible and is not the
                    // current focus.
                    if (currentHeight >= remaining) {
                        final int step = index + (down ? -1 : 1);
                        target = step != this.focusIndex && !wasVisible ? step : index;
                        break;
                    }
                    // Only an item on a new row uses budget, and its top becomes the row mark for
                    // the next comparison.
                    final boolean sameRow = down ? itemY >= current.getAbsoluteY() : itemY <= current.getAbsoluteY();
                    if (!sameRow) {
                        remaining -= currentHeight;
                        itemY = current.getAbsoluteY();
                    }
                }
                // A new target resets the pan offset, becomes focusIndex, and is panned into if it
                // is taller than the view. Otherwise it is scrolled into view whole.
                if (this.focusIndex != target) {
                    this.scrollOffset = -1;
                    this.focusIndex = target;
                    final Component component3 = (Component) this.menuItems.elementAt(this.focusIndex);
                    final int overflow3 = itemHeight(component3) - this.getIndex();
                    if (!(consumed = this.scrollToItem(down, component3, overflow3))) {
                        boolean moved = false;
                        component3.showArea(new Bounds(0, 0, component3.getWidth(), component3.getHeight()), component3);
                        // For an unfocusable target, a focused component at the edge in the travel
                        // direction is shown again and followed by focusIndex. That happens only
                        // if the space n7 beyond it fits within the view; otherwise the soft label
                        // is cleared.
                        if (!component3.isFocusable()) {
                            moved = true;
                            this.scrollOffset = -1;
                            final Component focusedComponent;
                            if ((focusedComponent = this.getFocused()) != null && (!down && this.isFirstVisible(focusedComponent) || down && this.isLastVisible(focusedComponent))) {
                                int n7 = 0;
                                if (this.bodyPanel != null) {
                                    if (down) {
                                        // Moving down, n7 is the body's inner height minus the
                                        // focused item's bottom.
                                        n7 = this.bodyPanel.getHeight() - (this.bodyPanel.getStyle().getPadding(0) + this.bodyPanel.getStyle().getPadding(2));
                                        n7 -= focusedComponent.getY() + itemHeight(focusedComponent);
                                    } else {
                                        n7 = Math.max(focusedComponent.getAbsoluteY() - this.contentPanel.getAbsoluteY(), focusedComponent.getY() - this.contentPanel.getY());
                                    }
                                }
                                if (n7 - this.getIndex() <= 0) {
                                    focusedComponent.showArea(new Bounds(0, 0, focusedComponent.getWidth(), focusedComponent.getHeight()), focusedComponent);
                                    this.focusIndex = this.menuItems.indexOf(focusedComponent);
                                } else {
                                    this.setSoftLabel((Component) null);
                                }
                            } else {
                                this.setSoftLabel((Component) null);
                            }
                        } else if (this.getFocused() == null) {
                            moved = true;
                            this.setSoftLabel(component3);
                        }
                        // True only when one of the branches above acted; a focusable target while
                        // something is focused returns false.
                        consumed = moved;
                    }
                    return consumed;
                }
                // The walk found the current item again, and the key still counts as used.
                return true;
            }
        }
        return consumed;
    }

    /**
     * Moves scrollOffset one step through an item taller than the view and shows that window; n is
     * the overflow, and n ≤ 0 returns false. Example with overflow 250 and view 200: going down
     * from -1 gives 0, 200, 250 (atEnd); going up from -1 gives 250, 50, 0 (atStart). With
     * smoothScroll, each step is capped at the item's side-0 padding plus any TextArea margin.
     */
    private boolean scrollToItem(final boolean b, final Component component, final int n) {
        if (n <= 0) {
            return false;
        }
        final int index = this.getIndex();
        int n2 = 0;
        if (this.smoothScroll) {
            n2 = component.getStyle().getPadding(0);
            if (component instanceof TextArea) {
                n2 += ((TextArea) component).getEffectiveMargin();
            }
        }
        if (b) {
            // A -2 offset becomes 0 and then advances on this same press. A -1 offset only shows
            // the top first.
            if (this.scrollOffset == -2) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset == -1) {
                this.scrollOffset = 0;
            } else if (this.scrollOffset < n) {
                int a2 = Math.min(n - this.scrollOffset, index);
                if (this.smoothScroll) {
                    a2 = Math.min(a2, n2);
                }
                this.scrollOffset += a2;
            }
        } else if (this.scrollOffset == -1) {
            // Entering a tall item while moving up starts at its bottom.
            this.scrollOffset = n;
        } else if (this.scrollOffset < index) {
            if (this.smoothScroll) {
                this.scrollOffset -= n2;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else {
                this.scrollOffset = 0;
            }
        } else {
            int min = index;
            if (this.smoothScroll) {
                min = Math.min(index, n2);
            }
            this.scrollOffset -= min;
        }
        // The window is as tall as the view and starts scrollOffset pixels into the item.
        final Bounds y = new Bounds(component.getX(), component.getY() + this.scrollOffset, component.getPreferredWidth(), index);
        this.atStart = (this.scrollOffset == 0);
        this.atEnd = (this.scrollOffset == n);
        this.bodyPanel.showArea(y, component);
        final Component focusedComponent = this.getFocused();
        // When focus is on some other component, the soft label is cleared.
        if (focusedComponent != null && focusedComponent != component) {
            this.setSoftLabel((Component) null);
        }
        return true;
    }

    /**
     * Rebuilds only when the list was dropped. focusIndex comes from savedFocus (-1 if it is
     * gone), and the focused component overrides it. If the focused component is missing, leaves
     * are collected once more, and focusIndex can still end at -1. A focused item already taller
     * than the view gets offset -2, so the first down press pans into it.
     */
    private void buildItemList() {
        if (this.menuItems == null) {
            this.menuItems = new Vector();
            if (this.bodyPanel != null) {
                this.collectItems(this.bodyPanel);
            }
            this.focusIndex = 0;
            if (this.savedFocus != null) {
                this.focusIndex = this.menuItems.indexOf(this.savedFocus);
                this.savedFocus = null;
            }
            final Component focusedComponent;
            if ((focusedComponent = this.getFocused()) != null) {
                if (this.menuItems.indexOf(focusedComponent) == -1) {
                    this.menuItems.removeAllElements();
                    if (this.bodyPanel != null) {
                        this.collectItems(this.bodyPanel);
                    }
                }
                this.focusIndex = this.menuItems.indexOf(focusedComponent);
            }
            if (this.focusIndex != -1 && this.menuItems.size() > 0 && itemHeight((Component) this.menuItems.elementAt(this.focusIndex)) > this.getIndex()) {
                this.scrollOffset = -2;
            }
        }
    }

    public final void saveFocusState() {
        // Remembers the current item only when focusIndex is in range. The list is always dropped,
        // so the next build re-collects the body.
        if (this.menuItems != null && this.focusIndex >= 0 && this.focusIndex < this.menuItems.size()) {
            this.savedFocus = (Component) this.menuItems.elementAt(this.focusIndex);
        }
        this.menuItems = null;
    }

    /**
     * Inner height of contentPanel: preferred height less padding sides 0 and 2. Example: 240 - (4
     * + 4) = 232.
     */
    private int getIndex() {
        return this.contentPanel.getPreferredHeight() - (this.contentPanel.getStyle().getPadding(0) + this.contentPanel.getStyle().getPadding(2));
    }

    private static int itemHeight(final Component component) {
        // Bounds height plus margin sides 0 and 2. Example: 30 + 2 + 2 = 34.
        return component.getBounds().getHeight() + component.getStyle().getMargin(0) + component.getStyle().getMargin(2);
    }

    /**
     * Rebuilds menuItems only if saveFocusState dropped it. Synchronized on the screen.
     */
    protected final synchronized void restoreFocusState() {
        this.buildItemList();
    }

    public void onFocusChanged(final boolean nightMode) {
        // true loads the base "OptionsMenu" and "TMMenuBar" selections, false loads their "Night"
        // variants. The menu's dayMode and the bar's daylight take the same value.
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            HttpLink.loadSelection("OptionsMenu" + (nightMode ? "" : "Night"), this.optionsMenu);
            this.optionsMenu.dayMode = nightMode;
            HttpLink.loadSelection("TMMenuBar" + (nightMode ? "" : "Night"), this.menuBar);
            this.menuBar.setDaylight(nightMode);
        }
    }

    public final void updateLayout() {
        ScreenManager.popScreen(true);
    }

    public final void stopCurtain() {
        // Cancels the curtain's animation only while it is shown. getScrollable(false) never
        // creates one.
        if (this.isScrollable()) {
            this.getScrollable(false).cancelAnimation();
        }
    }

    public final void setDialog(final DialogContainer alert) {
        super.setDialog(alert);
        // The dialog's root is started after the superclass installs it; alert must not be null.
        alert.getRoot().onStart();
    }

    protected final void onStartGame() {
        // onStartGame and onEndGame pair init and release on the shared Globals instance, when one
        // exists.
        if (Globals.instance != null) {
            Globals.instance.init();
        }
    }

    protected final void onEndGame() {
        if (Globals.instance != null) {
            Globals.instance.release();
        }
    }
}
