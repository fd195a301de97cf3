/*
 * Provides the abstract base for an application screen built on Scheduler. The constructor reads
 * per-screen margins from ResourceConfig under keys prefixed with menuName(), falling back to the
 * "Screen." keys, and places a DismissableDialog as the screen's Center. A subclass must then call
 * setBodyLayout, which installs the LayeredLayout and builds the content and body panels. Every
 * layer setter (header, notification, widget, banner, tooltip, dialog, custom) goes through
 * addToLayer, which needs that layout first, while addComponent and its siblings fill the
 * scrollable body panel. Key releases, presses and repeats each run a chain of handlers
 * (notification, banner content, subclass hooks, registered listeners, then Scheduler) that stops
 * at the first one that handles the key.
 */
package app.screen;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.Scheduler;
import app.core.animation.EffectPlayer;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.layout.BorderLayout;
import app.core.layout.FlowLayout;
import app.core.layout.LayoutManager;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.curtain.Curtain;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.textfield.AnimatedItem;
import app.ui.carousel.Carousel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements CommandListener2 so that the constructor can make the screen its own model.
 */
public abstract class AppScreen extends Scheduler implements CommandListener2 {
    // ========== Alignment flags ==========
    public static final int alignTop = Component.TOP;
    public static final int alignBottom = Component.BOTTOM;
    public static final int alignLeft = Component.LEFT;

    // ========== Key flags reference ==========

    public static final int defaultKeyFlags = Display2.getInstance().getKeyFlags();

    /**
     * Filled by the static block below with k = 1..5 stored as -k, so keyUp = -1, keyDown = -2,
     * keyLeft = -3, keyRight = -4 and keyFire = -5. Static initialisers run in textual order, so
     * the array and its block must stay above the constants that read it; otherwise they would all
     * read 0.
     */
    private static final int[] keyCodes = new int[5];
    static {
        for (int k = 1; k <= 5; k++) {
            keyCodes[k - 1] = -k;
        }
    }
    public static final int keyUp = keyCodes[0];
    public static final int keyDown = keyCodes[1];
    public static final int keyLeft = keyCodes[2];
    public static final int keyRight = keyCodes[3];
    public static final int keyFire = keyCodes[4];

    /**
     * Stays null until initCommands runs, and the constructor uses that null to call initCommands
     * only for the first screen built.
     */
    protected static Command2 backCommand;
    public static Command2 helpCommand;
    public static Command2 selectCommand;
    public static Command2 spaceCommand;
    /**
     * A process-wide switch, shared by every screen, read and written only through setInputEnabled
     * and isInputEnabled; it starts true.
     */
    private static boolean enabled;
    public static boolean fullScreen;

    /**
     * Copied into each screen's spacing in the constructor, so changing it affects only screens
     * built afterwards.
     */
    protected static int defaultMargin;

    /**
     * Null until setBodyLayout runs; addToLayer and removeFromLayout dereference it, so no layer
     * can be added or removed before that call.
     */
    protected LayeredLayout layoutManager;
    /**
     * Created in the constructor and added as the screen's Center; it is the parent of every layer
     * component and its dismissing flag is set by markDirty and hideTooltip.
     */
    private DismissableDialog screenLayout;

    // ========== Notification and dialog layers ==========
    Component notificationComponent;
    Notification notification;

    // ========== Panel composition ==========
    MenuHeader header;
    ComponentContainer contentPanel;
    Carousel scrollable;
    Widget widget;
    Banner banner;
    ScreenTooltip tooltip;
    DialogContainer dialog;
    Component overlayComponent;

    // ========== Input handling ==========
    private Vector keyListeners;
    private CommandListener2 model;

    public int screenIndex;

    Command2 titleCommand;
    Command2 exitCommandLabel;
    ComponentContainer bodyPanel;
    private AnimatedItem headerLabel;
    /**
     * When set, key presses and releases that nothing else handled are not passed on to Scheduler;
     * key repeats ignore this flag.
     */
    boolean keyLocked;
    boolean closed;

    /**
     * The four lock flags combine in isInteractive, which is true only while all four are clear.
     */
    private boolean displayLocked;
    private boolean inputLocked;
    private boolean focusLocked;
    private boolean touchLocked;

    /**
     * Each array has four slots. The constructor fills widgetMargins and bannerMargins from
     * four-element config arrays with elements 1 and 2 swapped, and fills floatingMargins in
     * order.
     */
    protected int[] bannerMargins;
    protected int[] widgetMargins;
    public int[] floatingMargins;

    protected int spacing;

    /**
     * Prefix for every per-screen config key built in the constructor. The base name "Screen"
     * matches the fallback keys. The constructor calls this before a subclass's own constructor
     * body runs, so an override must not depend on subclass fields.
     */
    protected String menuName() {
        return "Screen";
    }

    public int getCount() {
        return 0;
    }

    public Curtain getScrollable(boolean returnNull) {
        return null;
    }

    public boolean isScrollable() {
        return false;
    }

    static {
        // The special commands carry negative ids (-100 here, -101 for selectCommand in
        // initCommands); the title and exit commands built per screen carry none.
        spaceCommand = new Command2(" ", -100);
        enabled = true;
        fullScreen = false;
        defaultMargin = 7;
    }

    public abstract void setCommand(Command2 command);

    public abstract void addItem(Command2 command);

    public abstract void setItems(Object[] items, int flags);

    public abstract void updateLayout();

    /** Stops the curtain's open or close animation (a screen's repaint is Scheduler.repaint). */
    public abstract void stopCurtain();

    /**
     * Last subclass hook on the key-press path, asked only after the banner, handleKeyPressed and
     * every key listener have declined the key.
     */
    abstract boolean isKeyConsumed(int keyCode);

    public abstract int getState();

    public abstract Carousel getCurrentForm();

    public abstract void onClose(ComponentContainer container);

    public abstract void setBody(ComponentContainer bodyPanel);

    public void onCreate() {
    }

    public void onAction(ActionEvent event) {
    }

    /**
     * Hands the screen to ScreenManager instead of starting it directly; showDirect is the route
     * to Scheduler's own onStart that skips this override.
     */
    public void onStart() {
        ScreenManager.showScreen(this);
    }

    final void showDirect() {
        super.onStart();
    }

    protected final void resumeUnlessBusy() {
        // onResume is skipped while ScreenManager.transitioning is set.
        if (!ScreenManager.transitioning) {
            onResume();
        }
    }

    public void onLayout() {
    }

    /**
     * Gives the current carousel its remembered focus back and, when a tooltip has content, puts
     * it in day mode.
     */
    public void onResume() {
        if (scrollable != null) {
            scrollable.restoreFocus();
        }
        if (tooltip != null) {
            ScreenTooltip ttm = tooltip;
            if (ttm.content != null) {
                ttm.setDayMode(true);
            }
        }
    }

    public void onPause() {
    }

    /**
     * Runs the onLayout hook first, then releases the header and removes any notification, so a
     * hidden screen keeps no notification layer.
     */
    public void onHide() {
        onLayout();
        if (header != null) {
            header.release();
        }
        if (notification != null) {
            clearNotifications();
        }
    }

    public void onDestroy() {
    }

    public void onBack() {
    }

    /**
     * Sends the current focus through setFocused again, which requests a layout when that
     * component sits inside a vertically scrolling container.
     */
    public void refreshFocus() {
        setFocused(getFocused());
    }

    public boolean isInteractive() {
        return !displayLocked && !inputLocked && !focusLocked && !touchLocked;
    }

    /**
     * Modes 0 and 2 set focusLocked, modes 1 and 3 clear it, and any other value changes nothing.
     */
    public final void setDisplayLock(int mode) {
        if (mode == 0) {
            focusLocked = true;
        } else if (mode == 1) {
            focusLocked = false;
        } else if (mode == 2) {
            focusLocked = true;
        } else if (mode == 3) {
            focusLocked = false;
        }
    }

    /**
     * Mode 0 sets displayLocked, modes 1 and 2 clear it, and any other value changes nothing.
     */
    public final void setInputLock(int mode) {
        if (mode == 0) {
            displayLocked = true;
        } else if (mode == 1) {
            displayLocked = false;
        } else if (mode == 2) {
            displayLocked = false;
        }
    }

    /**
     * Mode 0 sets inputLocked, mode 1 clears it, and mode 2 clears it and also takes the widget
     * off the screen. The inputLocked flag also decides whether setExpanded adds the widget's
     * animation offset.
     */
    public final void setFocusLock(int mode) {
        if (mode == 0) {
            inputLocked = true;
        } else if (mode == 1) {
            inputLocked = false;
        } else if (mode == 2) {
            inputLocked = false;
            setWidget(null, false);
        }
    }

    /**
     * Modes 1 and 2 set touchLocked, modes 3 and 4 clear it, and 0 or any other value changes
     * nothing.
     */
    public final void setTouchLock(int mode) {
        if (mode == 1) {
            touchLocked = true;
        } else if (mode == 2) {
            touchLocked = true;
        } else if (mode == 3) {
            touchLocked = false;
        } else if (mode == 4) {
            touchLocked = false;
        }
    }

    public final boolean isClosed() {
        return closed;
    }

    public void onFocusChanged(boolean hasFocus) {
    }

    /**
     * Gives the current form's position while that form is visible, and 0 when there is no form or
     * it is hidden.
     */
    public final int getFormHeight() {
        int h = 0;
        Carousel carousel = getCurrentForm();
        if (carousel != null && carousel.isVisible()) {
            h = carousel.getPosition();
        }
        return h;
    }

    /**
     * Passes false to getHeader so that asking for the height never creates a header. When shown
     * is false, the bar height is subtracted: a header 60 high with a 20 bar gives 40.
     */
    public final int getHeaderHeight(boolean shown) {
        int headerh = 0;
        MenuHeader header = getHeader(false);
        if (header != null) {
            headerh = header.getHeight();
            if (!shown) {
                headerh -= header.getBarHeight();
            }
        }
        return headerh;
    }

    /**
     * Returns a height, not a flag. It is non-zero only when anchor bit 0x20 is set and the widget
     * is fully opaque (alpha 255) or expanded is false. While inputLocked, the widget's slide offset is added:
     * height 40 plus extra 8 gives 48.
     */
    public final int setExpanded(boolean expanded) {
        int widgeth = 0;
        if (widget != null && (widget.resolveAnchor() & 0x20) != 0
                && ((widget.getStyle().getAlpha() & 0xFF) == 255 || !expanded)) {
            if (inputLocked) {
                widgeth = widget.getHeight() + widget.animationPos;
            } else {
                widgeth = widget.getHeight();
            }
        }
        return widgeth;
    }

    /**
     * The bottom edge of the notification component: y 10 and height 30 give 40. It is 0 when no
     * notification is shown or it has no component.
     */
    public final int getNotificationHeight() {
        int h = 0;
        Notification notification = this.notification;
        if (notification != null && notification.isShown()) {
            if (notificationComponent != null) {
                h = notificationComponent.getY() + notificationComponent.getHeight();
            }
        }
        return h;
    }

    public final boolean hasNotification() {
        if (notification == null || !notification.isShown())
            return false;
        return true;
    }

    /**
     * A null argument is ignored. The notification's container is built and added to the
     * Notification layer before animating. A notification already shown animates to its own
     * direction; any other animates to 0.
     */
    public final void setNotification(Notification n) {
        if (n == null)
            return;

        notification = n;

        notificationComponent = notification.createContainer();
        addToLayer("Notification", notificationComponent);
        markDirty(notificationComponent);

        int direction = notification.isShown() ? notification.direction : 0;
        notification.animateTo(direction);
    }

    public final Notification getNotification() {
        return notification;
    }

    /**
     * Detaches the component from its layer first, then stops the notification's effect, releases
     * it and reports state 4 to the NotificationQueue. Both fields end null, so calling it again
     * does nothing.
     */
    public final void clearNotifications() {
        if (notificationComponent != null) {
            removeFromLayout(notificationComponent);
            markDirty(notificationComponent);
            notificationComponent = null;
        }
        if (notification != null) {
            removeEffect(notification);
            notification.release();
            NotificationQueue.getInstance().updateState(notification, 4);
            notification = null;
        }
    }

    public final int getSpacing() {
        return spacing;
    }

    /**
     * Labels come from StringPool by index, so the pool must be loaded before the first screen is
     * constructed, since the constructor calls this method.
     */
    public static void initCommands() {
        helpCommand = new ScreenCloseAction(StringPool.getString(23));
        backCommand = new ScreenBackAction(StringPool.getString(0));
        selectCommand = new Command2(StringPool.getString(24), -101);
        new Command2(StringPool.getString(0), -102);
    }

    /**
     * Adds a component (a dialog) that gets the released keys the screen itself does not take; it
     * is dropped once it is detached.
     */
    public final void registerDialog(Component listener) {
        // The vector is created on first use. A listener already present is not added again, and a
        // new one goes to the end, so it is offered keys after the listeners added earlier through
        // addKeyListener.
        if (keyListeners == null) {
            keyListeners = new Vector();
        }
        if (!keyListeners.contains(listener)) {
            keyListeners.addElement(listener);
        }
    }

    /**
     * Adds the dialog to the Dialog layer and marks it before calling show. A null dialog is not
     * checked for.
     */
    public void setDialog(DialogContainer dialog) {
        addToLayer("Dialog", dialog);
        this.dialog = dialog;
        markDirty(dialog);
        dialog.show();
    }

    /**
     * The index is not range-checked here: an index outside 0..3 throws
     * ArrayIndexOutOfBoundsException, whereas setWidgetMargin throws IllegalArgumentException.
     */
    public final void setBannerMargin(int which, int value) {
        bannerMargins[which] = value;
        if (banner != null) {
            markDirty(banner);
            requestLayout();
        }
    }

    public final void setWidgetMargin(int which, int value) {
        if (which < 0 || which >= widgetMargins.length) {
            throw new IllegalArgumentException("Orientation must be one of Component.TOP,BOTTOM,LEFT,RIGHT");
        }
        widgetMargins[which] = value;
        if (widget != null) {
            markDirty(widget);
            requestLayout();
        }
    }

    protected void onPointerMove(int x, int y) {
    }

    /**
     * Keeps its own copy of the listener for getListener and for the left-soft-key fallback in
     * scrollBy, and also passes it on to Scheduler.
     */
    public final void setModel(CommandListener2 listener) {
        model = listener;
        super.setModel(listener);
    }

    public final CommandListener2 getListener() {
        return model;
    }

    public byte getPriority() {
        return (byte) -1;
    }

    public String getIndexString() {
        return String.valueOf(screenIndex);
    }

    public final int getScreenIndex() {
        return screenIndex;
    }

    protected final boolean isFirst(Component component) {
        if (bodyPanel.indexOfComponent(component) == 0)
            return true;
        return false;
    }

    protected final boolean isLast(Component component) {
        if (bodyPanel.indexOfComponent(component) == bodyPanel.getComponentCount() - 1)
            return true;
        return false;
    }

    /**
     * Finds the nearest ancestor that scrolls vertically and asks it to bring the component's
     * bounds into view. Nothing happens when no such ancestor exists.
     */
    public final void forwardInput(Component sourceComponent) {
        ComponentContainer focusable = findFocusable(sourceComponent);
        if (focusable != null) {
            Bounds bounds = new Bounds(sourceComponent.getX(), sourceComponent.getY(), sourceComponent.getWidth(),
                    sourceComponent.getHeight());
            focusable.showArea(bounds, sourceComponent);
        }
    }

    /**
     * The walk starts at the component's parent, so the component itself is never returned. A null
     * component or a chain without a vertically scrolling container gives null.
     */
    private static ComponentContainer findFocusable(Component component) {
        if (component != null) {
            ComponentContainer parent = component.getParent();
            while (parent != null) {
                if (parent.needsVerticalScroll()) {
                    return parent;
                }
                parent = parent.getParent();
            }
        }
        return null;
    }

    public boolean handleKeyPressed(int keyCode) {
        return false;
    }

    public boolean handleKeyReleased(int keyCode) {
        return false;
    }

    /**
     * Release path. The left soft key with a left command fires that command, and if the event is
     * still unconsumed it goes to the model's onAction. The method returns either way, so that key
     * never reaches the rest of the chain.
     */
    public void scrollBy(int keyCode) {
        ActionEvent actionEvt;
        Command2 softKeyCommand = null;

        if (keyCode == Scheduler.KEY_LEFT_SOFT) {
            softKeyCommand = getLeftCommand();
        }
        if (softKeyCommand != null) {
            actionEvt = new ActionEvent(softKeyCommand, keyCode);
            softKeyCommand.fire(actionEvt);
            if (!actionEvt.isConsumed()) {
                if (model != null) {
                    model.onAction(actionEvt);
                }
            }
            return;
        } else if (notification != null && notification.isShown() && notification.isAllowed(keyCode)) {
            return;
        } else {
            boolean handled = false;

            // A banner enables itself (Banner's constructor): its content is offered the key first.
            if (banner != null && banner.isEnabled()) {
                banner.content.scrollBy(keyCode);
                handled = banner.content.isHandled();
            }

            // Registered listeners and Scheduler are tried only if neither the banner nor the
            // subclass's handleKeyReleased took the key.
            if (!handled && !handleKeyReleased(keyCode)) {

                if (keyListeners != null) {
                    Enumeration it = copyOf(keyListeners);
                    while (!handled && it.hasMoreElements()) {
                        Component l = (Component) it.nextElement();

                        // Listeners that have lost their parent are dropped as they are met, so
                        // detached dialogs are pruned on the next key rather than when they are
                        // removed.
                        if (l.getParent() == null) {
                            keyListeners.removeElement(l);
                            continue;
                        }
                        l.scrollBy(keyCode);
                        if (l.isHandled()) {
                            handled = true;
                        }
                    }
                }

                if (!handled && !keyLocked) {
                    super.scrollBy(keyCode);
                }
            }
        }
    }

    /**
     * Press path, in order: a shown notification that can cancel on this key, the banner's
     * content, handleKeyPressed, each attached listener, isKeyConsumed, and then Scheduler unless
     * keyLocked.
     */
    public void scrollTo(int keyCode) {
        if (notification != null && notification.isShown() && notification.canCancel(keyCode))
            return;

        boolean handled = false;

        if (banner != null && banner.isEnabled()) {
            banner.content.scrollTo(keyCode);
            if (banner.content.isHandled()) {
                handled = true;
            }
        }

        if (!handled && !handleKeyPressed(keyCode)) {

            if (keyListeners != null) {
                Enumeration it = copyOf(keyListeners);
                while (!handled && it.hasMoreElements()) {
                    Component l = (Component) it.nextElement();

                    if (l.getParent() == null) {
                        keyListeners.removeElement(l);
                        continue;
                    }
                    l.scrollTo(keyCode);
                    if (l.isHandled()) {
                        handled = true;
                    }
                }
            }

            if (!handled) {
                handled = isKeyConsumed(keyCode);
            }
            if (!handled && !keyLocked) {
                super.scrollTo(keyCode);
            }
        }
    }

    /**
     * Repeat path: no notification check and no keyLocked check, so repeats reach Scheduler even
     * while keys are locked.
     */
    public void dispatchKeyRepeat(int keyCode) {
        boolean handled = false;

        if (banner != null && banner.isEnabled()) {
            banner.content.dispatchKeyRepeat(keyCode);
            if (banner.content.isHandled()) {
                handled = true;
            }
        }

        if (!handled) {
            if (keyListeners != null) {
                Enumeration it = copyOf(keyListeners);
                while (!handled && it.hasMoreElements()) {
                    Component l = (Component) it.nextElement();

                    if (l.getParent() == null) {
                        keyListeners.removeElement(l);
                        continue;
                    }
                    l.dispatchKeyRepeat(keyCode);
                    if (l.isHandled()) {
                        handled = true;
                    }
                }
            }

            if (!handled) {
                super.dispatchKeyRepeat(keyCode);
            }
        }
    }

    /**
     * Other screens are refused outright. A Widget may be registered from anywhere, but any other
     * component needs contentPanel or the banner among its ancestors, otherwise
     * IllegalArgumentException is thrown.
     */
    public final void addKeyListener(Component l) {
        if (l instanceof AppScreen) {
            throw new IllegalArgumentException("Can't add AScreen as a KeyListener, use onKey* methods instead.");
        } else if (!(l instanceof Widget)) {

            Component p;
            // The empty loop only walks up the ancestors; p ends null when neither panel was
            // found.
            for (p = l.getParent(); p != null && p != contentPanel && p != banner; p = p.getParent()) {
            }

            if (p == null) {
                throw new IllegalArgumentException("KeyListeners must be contained within the center component, or be a Widget.");
            }
        }
        if (keyListeners == null) {
            keyListeners = new Vector(1);
        }
        // Inserted at the front, so the newest listener gets keys first. There is no duplicate
        // check here, and removeKeyListener removes only the first matching entry.
        keyListeners.insertElementAt(l, 0);
    }

    public final void removeKeyListener(Component l) {
        if (keyListeners != null) {
            keyListeners.removeElement(l);
        }
    }

    /**
     * The command the menu and clear keys fire (the title command); setCommand makes the right
     * soft command it too.
     */
    Command2 keyTarget;

    /**
     * Stores the command in keyTarget, which getSecondItem returns.
     */
    public final void setTitleCommand(Command2 command) {
        keyTarget = command;
    }

    public final Command2 getSecondItem() {
        return keyTarget;
    }

    /** A copy to enumerate while detached listeners are removed from the original. */
    private static Enumeration copyOf(Vector v) {
        Vector c = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            c.addElement(v.elementAt(i));
        }
        return c.elements();
    }

    /**
     * The soft-key bar sits below every layer, at the bottom of the screen.
     */
    final void addLayer(Component bar) {
        // Uses Scheduler's addConstrained because this class's own addConstrained puts components
        // into bodyPanel.
        super.addConstrained("South", bar);
    }

    /**
     * Consulted only on the release path, and only for KEY_LEFT_SOFT.
     */
    abstract Command2 getLeftCommand();

    protected Object createLayoutRoot() {
        return null;
    }

    /**
     * Only state 1 does anything: it asks the dialog, if any, to lay itself out again. The method
     * returns false for every state.
     */
    public boolean setState(int state) {
        if (state != 1) {
            return false;
        }
        if (dialog != null) {
            dialog.requestLayout();
        }
        return false;
    }

    // ============ LAYOUT ============

    final ComponentContainer getCenterComponent() {
        return screenLayout;
    }

    /**
     * Must run before any layer is added, because it installs the layout that addToLayer uses. It
     * builds the content panel (FlowLayout, no padding) and the vertically scrolling BorderLayout
     * body, hands the body to the subclass through setBody, and finally adds the content panel to
     * the Center layer.
     */
    protected final void setBodyLayout(LayeredLayout layout) {
        layoutManager = layout;
        screenLayout.setLayout(layoutManager);

        contentPanel = new ComponentContainer(new FlowLayout());
        contentPanel.getStyle().setPadding(0);

        bodyPanel = new ComponentContainer(new BorderLayout());
        bodyPanel.setScrollableY(true);
        setBody(bodyPanel);
        addToLayer("Center", contentPanel);
    }

    public final LayeredLayout getLayoutManager() {
        return layoutManager;
    }

    protected final void addToLayer(Object constraint, Component component) {
        // The layout records the component for its layer first; the component is then inserted at
        // that layer's index, so the children's order follows the layer order and not the order of
        // the calls.
        layoutManager.moveComponent(constraint, component, screenLayout);
        screenLayout.addComponentAt(layoutManager.indexOfLayer(constraint), component);
    }

    /** Takes a layer's component off the screen; the layer's placeholder goes back in its slot. */
    protected final void removeFromLayout(Component component) {
        layoutManager.restoreLayer(component);
        screenLayout.removeComponent(component);
    }

    public final void addCustomLayer(Component component) {
        addToLayer("CustLayer", component);
    }

    public final void removeCustomLayer(Component component) {
        removeFromLayout(component);
        repaint(component);
    }

    /**
     * Sets the matching layer's own flag (the content panel instead requests a layout at once).
     * The notification component counts only while a notification exists. Whichever component is
     * passed, even an unknown one, screenLayout is flagged as dismissing.
     */
    public void markDirty(Component component) {
        if (notificationComponent == component && notification != null) {
            notification.modal = true;
        } else if (header == component) {
            header.laidOut = true;
        } else if (widget == component) {
            widget.needsLayout2 = true;
        } else if (contentPanel == component) {
            contentPanel.requestLayout();
        } else if (scrollable == component) {
            scrollable.hasBeenShown = true;
        } else if (widget == component) {
            widget.needsLayout2 = true;
        } else if (banner == component) {
            banner.needsRelayout = true;
        } else if (tooltip == component) {
        	tooltip.markedForRemoval = true;
        } else if (dialog == component) {
        	dialog.hideRequested = true;
        }
        screenLayout.dismissing = true;
    }

    /**
     * Marks the content panel and then requests a layout for the whole screen.
     */
    protected final void relayoutContent() {
        markDirty(contentPanel);
        requestLayout();
    }

    /**
     * Reads "<menuName>.floating"; a missing entry means false. A present value is cast to
     * Boolean, so a value of any other type throws ClassCastException.
     */
    public final boolean isFloating() {
        boolean floating = false;
        Object value;
        if ((value = ResourceConfig.getInstance().getObject(new StringBuffer().append(menuName()).append(".floating").toString())) != null) {
            floating = (Boolean) value;
        }
        return floating;
    }

    // ============ BODY PANEL ============

    /**
     * The panel the screen's content goes in (the Center of the content layer).
     */
    public final ComponentContainer getBodyPanel() {
        return bodyPanel;
    }

    /** Adds the component to the body after those already there: the screens call it in reading order. */
    public final void insertAtFront(Component component) {
        addComponent(component);
    }

    /**
     * Moves the focus to c (null clears it); the soft-key labels follow the focused component.
     */
    public final void setSoftLabel(Component c) {
        setFocused(c);
    }

    /**
     * The focused component, whose commands the soft keys show.
     */
    public final Component getSoftLabel() {
        return getFocused();
    }

    /**
     * Lays the content out again and repaints the screen.
     */
    public final void refresh() {
        relayoutContent();
    }

    /** True while the body's content is taller than the body, so the body scrolls. */
    public final boolean needsScrollbar() {
        return bodyPanel.needsVerticalScroll();
    }

    public final Component getFocusedComponent() {
        return getFocused();
    }

    /**
     * Adds a command to the options menu, as addItem does.
     */
    public final void addCommand(Command2 command) {
        addItem(command);
    }

    /**
     * The component that currently takes the screen's keys (the body, or a carousel or curtain
     * that entered); set and read by them.
     */
    private Component currentComponent;

    public final void setCurrentComponent(Component component) {
        currentComponent = component;
    }

    public final Component getCurrentComponent() {
        return currentComponent;
    }

    /**
     * The screen's background colour, given as 0xAARRGGBB: the alpha byte is the opacity.
     */
    public final void setBackgroundColor(int argb) {
        // For example, 0x80FF0000 gives the colour 0xFF0000 and alpha 128. The unsigned shift
        // keeps an alpha of 0xFF at 255 instead of -1.
        getStyle().setBgColor(argb & 0xFFFFFF);
        getStyle().setAlpha(argb >>> 24);
    }

    /**
     * Shows or hides the header, when there is one.
     */
    public final void setTitleVisible(boolean visible) {
        if (header != null) {
            header.setVisible(visible);
        }
    }

    public final ComponentContainer getRootContainer() {
        return bodyPanel;
    }

    public final void addComponent(Component component) {
        bodyPanel.addComponent(component);
    }

    public final void insertAt(int index, Component component) {
        bodyPanel.addComponentAt(index, component);
    }

    /**
     * Unlike addComponent and insertAt, this also requests a layout of the body straight away.
     */
    public final void addConstrained(Object constraint, Component component) {
        bodyPanel.addConstrained(constraint, component);
        bodyPanel.requestLayout();
    }

    public final void removeAll() {
        bodyPanel.removeAll();
    }

    public final void removeComponent(Component component) {
        bodyPanel.removeComponent(component);
    }

    /**
     * Swaps the component inside the body panel, running the given transition.
     */
    public final void replace(Component current, Component next, EffectPlayer transition) {
        bodyPanel.replaceComponent(current, next, transition);
    }

    public final void setLayout(LayoutManager layout) {
        bodyPanel.setLayout(layout);
    }

    // ============ HEADER ============

    public final void setHeader(Component component) {
        // The first call wraps the component in a new MenuHeader and adds it to the Header layer
        // without requesting a layout. Later calls only swap the content and do request one.
        if (header == null) {
            header = new MenuHeader(this, component);
            addToLayer("Header", header);
            return;
        }
        header.setContent(component);
        requestLayout();
    }

    /** The header, created on first use. */
    public final MenuHeader getHeaderPanel() {
        return getHeader(true);
    }

    /**
     * With create set, a missing header is built empty through setHeader(null); with it clear, the
     * result may be null.
     */
    public final MenuHeader getHeader(boolean create) {
        if (header == null && create) {
            setHeader(null);
        }
        return header;
    }

    /**
     * Puts the screen's own title label back as the header content. A label that sits inside a
     * header panel of the screen's own (the preferences' title over its strip) stays there.
     */
    public void resetTitle() {
        if (headerLabel != null && (headerLabel.getParent() == null || headerLabel.getParent() == header)) {
            setHeader(headerLabel);
        }
    }

    /**
     * A label is created only for a non-null title. Once a label exists, a later null title is
     * passed to it as the text rather than removing it.
     */
    public void setTitle(String title) {
        if (headerLabel == null && title != null) {
            setHeader(createHeaderLabel(title));
        }
        if (headerLabel != null) {
            headerLabel.setText(title);
        }
    }

    /**
     * Stores the new label in headerLabel, so setTitle and resetTitle reuse it. It is styled from
     * the "HeaderLabel" selection and made as wide as the display, at its own preferred height.
     */
    protected final Component createHeaderLabel(String title) {
        headerLabel = new AnimatedItem(title);
        headerLabel.setAlignment(4);
        HttpLink.loadSelection("HeaderLabel", headerLabel);
        headerLabel.setPreferredSize(new Size(Display2.getInstance().getDisplayWidth(), headerLabel.getPreferredHeight()));
        return headerLabel;
    }

    // ============ FOCUS ============

    public final void setFocused(Component component) {
        // The previous focus is read before it changes. A layout is requested only when the old or
        // the new focus sits inside a vertically scrolling container, so that the scroll position
        // can follow.
        Component previous = getFocused();
        super.setFocused(component);
        if (findFocusable(component) != null || findFocusable(previous) != null) {
            requestLayout();
        }
    }

    // ============ WIDGET ============

    public final Widget getWidget() {
        return widget;
    }

    public final void setWidget(Widget newWidget) {
        setWidget(newWidget, false);
    }

    /**
     * The old widget is removed only while it is still attached. The new one is made
     * non-focusable, subscribed to the carousel if there is one, and followed by a layout request.
     * A null widget just removes the old one, without requesting a layout.
     */
    public final void setWidget(Widget newWidget, boolean animated) {
        if (widget != null && widget.getParent() != null) {
            removeFromLayout(widget);
            repaint(widget);
        }
        widget = newWidget;
        if (widget != null) {
            addToLayer("Widget", widget);
            widget.setFocusable(false);
            if (scrollable != null) {
                widget.addListener(scrollable);
            }
            requestLayout();
        }
    }

    // ============ BANNER ============

    protected final void setBanner(Banner newBanner) {
        // A second banner is ignored while one is present. A ready banner slides to 0 at once; any
        // other waits for a layout.
        if (banner != null) {
            return;
        }
        banner = newBanner;
        banner.owner = this;
        addToLayer("Banner", banner);
        markDirty(banner);

        if (newBanner.ready) {
            banner.slideTo(0);
        } else {
            requestLayout();
        }
    }

    /**
     * Marks the banner as closing and unhooks its content from key dispatch before stopping its
     * effect and removing the layer. A layout is requested only when Banner.pending exists and is
     * empty.
     */
    public final void removeBanner(boolean withSpace) {
        if (banner == null)
            return;

        banner.closing = true;
        removeKeyListener(banner.content);
        banner.content = null;
        removeEffect(banner);
        removeFromLayout(banner);
        banner = null;

        if (Banner.pending != null && Banner.pending.size() == 0) {
            requestLayout();
        }
    }

    // ============ TOOLTIP ============

    public final void setTooltip(ScreenTooltip newTooltip) {
        // An existing tooltip is hidden first, so at most one tooltip layer is attached at a time.
        if (tooltip != null) {
            hideTooltip();
        }
        tooltip = newTooltip;
        addToLayer("Tooltip", newTooltip);
        markDirty(newTooltip);
        requestLayout();
    }

    public final ScreenTooltip getTooltip() {
        return tooltip;
    }

    /**
     * True only while the tooltip exists, is attached and is visible.
     */
    public final boolean hasTooltip() {
        if (tooltip != null && tooltip.getParent() != null && tooltip.isVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a tooltip. Otherwise it removes the layer, repaints the area it
     * covered, forgets the tooltip and flags screenLayout as dismissing.
     */
    public void hideTooltip() {
        if (tooltip == null) {
            return;
        }
        removeFromLayout(tooltip);
        repaint(tooltip);
        tooltip = null;
        screenLayout.dismissing = true;
    }

    // ============ MISC ============

    public static void setInputEnabled(boolean enabledx) {
        enabled = enabledx;
    }

    public static boolean isInputEnabled() {
        return enabled;
    }

    // ============ CONSTRUCTOR ============

    public AppScreen(int screenIndex) {
        // Every field is reset before the settings are read. screenIndex briefly holds -1 and is
        // then overwritten by the argument.
        this.screenLayout = null;
        this.notificationComponent = null;
        this.notification = null;
        this.header = null;
        this.contentPanel = null;
        this.scrollable = null;
        this.widget = null;
        this.banner = null;
        this.tooltip = null;
        this.dialog = null;
        this.overlayComponent = null;
        this.screenIndex = -1;
        this.bodyPanel = null;
        this.keyLocked = false;
        this.closed = false;
        this.titleCommand = new Command2(StringPool.getString(0));
        this.exitCommandLabel = new Command2(StringPool.getString(8));
        this.bannerMargins = new int[4];
        this.widgetMargins = new int[4];
        this.floatingMargins = new int[4];
        this.spacing = defaultMargin;

        this.screenIndex = screenIndex;
        // The first screen built sets up the shared commands; Display2 automatic repainting is
        // then turned off.
        if (backCommand == null) initCommands();
        Display2.getInstance().setAutoRepaint(false);

        // The per-screen frame "<menuName>.floatingFrame" is used only when its ".margin" entry
        // exists; otherwise the shared "Screen.floatingFrame" is read. Its four ints are copied to
        // the same slots.
        if (isFloating()) {
            String key = new StringBuffer().append(this.menuName()).append(".floatingFrame").toString();
            Resource frame;
            if (ResourceConfig.getInstance().getObject(new StringBuffer().append(key).append(".margin").toString()) != null) {
                frame = ResourceConfig.getInstance().getResource(key);
            } else {
                frame = ResourceConfig.getInstance().getResource("Screen.floatingFrame");
            }
            floatingMargins[0] = frame.getInt(0);
            floatingMargins[1] = frame.getInt(1);
            floatingMargins[3] = frame.getInt(3);
            floatingMargins[2] = frame.getInt(2);
        }

        String key2 = new StringBuffer().append(this.menuName()).append(".paneMarginWidget").toString();
        int[] widgetValues;
        // Falls back to "Screen.paneMarginWidget". Only a four-element array is used, with
        // elements 1 and 2 swapped: {1,2,3,4} becomes {1,3,2,4}.
        if ((widgetValues = ResourceConfig.getInstance().getIntArray(key2)) == null) {
            widgetValues = ResourceConfig.getInstance().getIntArray("Screen.paneMarginWidget");
        }
        if (widgetValues != null && widgetValues.length == 4) {
            widgetMargins[0] = widgetValues[0];
            widgetMargins[2] = widgetValues[1];
            widgetMargins[1] = widgetValues[2];
            widgetMargins[3] = widgetValues[3];
            if (widget != null) {
                markDirty(widget);
            }
        }

        String key3 = new StringBuffer().append(this.menuName()).append(".paneMarginBanner").toString();
        int[] bannerValues;
        // Unlike the widget margins, banner margins have no shared fallback key; a missing entry
        // or an array of any other length leaves all four at 0.
        if ((bannerValues = ResourceConfig.getInstance().getIntArray(key3)) != null && bannerValues.length == 4) {
            bannerMargins[0] = bannerValues[0];
            bannerMargins[2] = bannerValues[1];
            bannerMargins[1] = bannerValues[2];
            bannerMargins[3] = bannerValues[3];
            if (banner != null) {
                markDirty(banner);
            }
        }

        // The layer holder is built after the margins and added through Scheduler's
        // addConstrained, because this class's addConstrained goes to bodyPanel, which is still
        // null here.
        screenLayout = new DismissableDialog();
        super.setLayout(new FlowLayout());
        super.addConstrained("Center", this.screenLayout);

        // The root container does not scroll, since scrolling belongs to the body panel, and the
        // screen stays hidden until it is shown.
        super.getRootContainer().setScrollable(false);
        setVisible(false);

        // The screen is its own command listener by default.
        setModel(this);
    }

}
