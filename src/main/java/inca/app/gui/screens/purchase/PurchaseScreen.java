/*
 * Lists the packages in the session's route groups as static text areas, wrapped panels or
 * selectable buttons, and sends purchase or unregister requests for the selected one. buildScreen
 * must run first. It resets all per-build state and maps each shown text area and button to its
 * RouteItem in itemMap. It adds the Details, Disclaimer and Purchase menu buttons only when the
 * build found notes, inactive buttons or an active one, respectively. Those button classes reach
 * the private state through the static package accessors. A confirmation dialog calls back
 * onLayout, which uses state to choose between sending pendingIds as a purchase and running the
 * unregister. Each request is preceded by a loading dialog that buildItemList closes.
 */
package inca.app.gui.screens.purchase;

import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.ui.callback.LayoutCallback;
import app.textfield.TextArea;
import app.textfield.TmtaButton;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.map.util.StringPool;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.protocol.RecordArray;
import inca.app.protocol.RouteItem;
import inca.app.handlers.SessionController;
import inca.app.handlers.UpdateHandler;
import inca.app.resource.ResourceManager;
import app.net.HttpLink;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Screen displaying available package information
  */
public final class PurchaseScreen extends BaseScreen implements LayoutCallback
{
    /**
     * Values of state: STATE_FREE means no confirmation is pending, while STATE_BUY and
     * STATE_UNREG tell onLayout what a confirmed dialog should do.
     */
    private static final int STATE_FREE = 10;
    private static final int STATE_BUY = 12;
    private static final int STATE_UNREG = 13;

    private SessionController session = null;
    private UpdateHandler request = null;
    /**
     * Maps each shown TmtaButton and static TextArea to its RouteItem; wrapped panels are never
     * entered.
     */
    private Hashtable itemMap = null;
    /**
     * Holds the route group index of the last active button, not an item index. A value of -1
     * means none, which leaves out the Purchase button.
     */
    private int selectedIndex = -1;
    /* package */ int[] pendingIds = null;
    private int itemType;
    private DialogContainer loader;
    private RouteItem currentItem = null;
    private int state = STATE_FREE;
    private boolean hasInactiveButton = false;
    private boolean hasNotes = false;

    /* package */ Vector freeIds = null;

    /**
      * Constructor
      *
      */
    public PurchaseScreen(MainApp application)
    {
        super(application, 126);

        itemMap = new Hashtable();

        setLayout(new GridLayout(2));

        ComponentContainer bodyPanel = getBodyPanel();
        bodyPanel.setScrollable(true);
        bodyPanel.setFocusable(true);
    }

    /**
      * Handle an action on the focused package button
      *
      * @param e   input action
      */
    public final void onAction(ActionEvent e)
    {
        Component component = getFocusedComponent();
        Object source;
        // Only events raised by the focused component itself are handled;
        // DialogContainer.DEFAULT_IMAGE and events from other sources are ignored.
        if ((source = e.getSource()) == DialogContainer.DEFAULT_IMAGE || source != component)
        {
            return;
        }

        ResourceManager res = ResourceManager.getInstance();
        boolean showDisclaimer = res.getSettings().getBoolean("PURCHASE_SHOW_DISCLAIMER");

        // Reset first so that a focused component that is not a button leaves no stale item for
        // processUnregister to read.
        currentItem = null;

        if (component instanceof TmtaButton)
        {
            currentItem = (RouteItem)itemMap.get(component);
        }

        if (!showDisclaimer ||
            currentItem == null ||
            currentItem.label == null)
        {
            return;
        }

        Component currentFocus = getFocusedComponent();
        PackageDetailScreen screen =
            (PackageDetailScreen)game.createScreen(157);
        RouteItem item;
        if ((item = (RouteItem)itemMap.get(currentFocus)) != null)
        {
            screen.setPackageInfo(item);
            int count = this.getCount();
            for (int i = 0; i < count; i++)
            {
                // Copies this screen's menu items to the detail screen, leaving out those whose
                // label equals the Details button's label (string 173).
                if (this.getItemAt(i).getLabel() != null &&
                    !this.getItemAt(i).getLabel().equals(
                        StringPool.getString(173)))
                {
                    screen.addItem(this.getItemAt(i));
                }
            }

            screen.onStart();
        }
    }

    private void processUnregister(boolean skipCheck)
    {
        ResourceManager res = ResourceManager.getInstance();

        // Without the custom setting, request 2 is sent with no ids and no loader.
        if (!res.getSettings().getBoolean("USE_CUSTOM_PACKAGES_UNREGISTER"))
        {
            session.sendRequest((byte) 2, request);
            return;
        }

        RouteItem item = currentItem;

        // With skipCheck false, item is not read at all. With skipCheck true and a label, a
        // confirmation dialog showing that label opens instead, and its answer comes back through
        // onLayout. With skipCheck true but no label, ids are collected as in the false case.
        if (!skipCheck || item.label == null)
        {
            // Only the selected button's index is used: with one button selected at index 7,
            // pendingIds becomes {7}, then {-7} below.
            pendingIds = collectIds(false);
        }
        else
        {
            String msg = item.label;
            loader = new DialogContainer(msg, true);
            loader.addDialogListener(this);
            loader.attachToScreen();
            return;
        }

        // Purchase and unregister both send request 4, and only the sign of the ids differs.
        for (int i = 0; i < pendingIds.length; i++)
        {
            pendingIds[i] =
                    0 -
                    pendingIds[i];
        }
        // This is the same array object as pendingIds, so the session sends the negated values.
        session.selectedIds = pendingIds;

        // Any current dialog, such as the confirmation, is hidden before
        // showLoader replaces loader.
        if (loader != null)
        {
            loader.hide();
        }

        showLoader(StringPool.getString(179));
        session.sendRequest(
            (byte) 4, request);
    }

    /**
     * Sends ids unchanged as request 4, after replacing any shown dialog with a loader; onLayout
     * passes pendingIds here when state is STATE_BUY.
     */
    private void sendPurchase(int[] ids)
    {
        if (loader != null)
        {
            loader.hide();
        }

        showLoader(StringPool.getString(179));

        session.selectedIds = ids;

        session.sendRequest(
            (byte) 4, request);
    }

    /**
      * Build screen
      *
      * @param request   Current request handler
      */
    public final void buildScreen(UpdateHandler request)
    {
        this.request = request;
        session = request.screen;

        // Everything from the previous build is reset, so repeated calls carry over no components,
        // flags or freeIds.
        removeAll();
        itemMap.clear();
        selectedIndex = -1;
        hasInactiveButton = false;
        hasNotes = false;
        freeIds = null;

        ComponentContainer bodyPanel = getBodyPanel();
        bodyPanel.setScrollableX(false);

        if (session.userName != null)
        {
            setHeader(createHeaderLabel(session.userName));
        }

        for (int x = 0; x < session.routeGroups.length; x++)
        {
            RecordArray group;
            RouteItem[] items = (group = session.routeGroups[x]).getEntries();

            // A group kind of 1 defers to the session's protocol version; any resulting type other
            // than 4, 5 or 6 adds nothing.
            itemType = (group.getKind() != 1) ?
                       group.getKind() : session.protocolVersion;

            switch (itemType)
            {
                case 5:
                    TextArea[] tl = new TextArea[items.length];
                    for (int i = 0; i < items.length; i++)
                    {
                        // Unselected items leave a null slot in tl and get no component.
                        if (!items[i].selected)
                        {
                            continue;
                        }

                        tl[i] = new TextArea();
                        HttpLink.loadSelection("PurchasePackageTAStatic", tl[i]);
                        tl[i].setWrap(true);
                        tl[i].setRows(4);
                        tl[i].setAutoMargin(false);
                        tl[i].setBorderVisible(true);
                        tl[i].setText(items[i].shortName);
                        tl[i].setEnabled(false);
                        bodyPanel.addComponent(tl[i]);
                        itemMap.put(tl[i], items[i]);
                    }
                    break;
                case 4:
                    WrapperPanel[] cl = new WrapperPanel[items.length];
                    for (int i = 0; i < items.length; i++)
                    {
                        PackageSelectionUpdater su =
                            new PackageSelectionUpdater(this, items[i]);
                        WrapperPanel wrap;
                        (wrap = new WrapperPanel(su)).setVisible(items[i].visible);
                        cl[i] = wrap;
                        HttpLink.loadSelection("PurchaseScreenItem", cl[i]);
                        if (items[i].selected)
                        {
                            bodyPanel.addComponent(cl[i]);
                        }
                    }
                    break;
                case 6:
                    TmtaButton[] rl = new TmtaButton[items.length];
                    for (int i = 0; i < items.length; i++)
                    {
                        if (items[i].selected)
                        {
                            rl[i] = new TmtaButton();
                            rl[i].setLabelEnabled(false);
                            rl[i].setBorderVisible(true);
                            rl[i].setListener(this);

                            // Set look of active / inactive buttons
                            if (items[i].enabled)
                            {
                                if (items[i].visible)
                                {
                                    HttpLink.loadSelection("PurchasePackageTAButtonActive", rl[i].getLabel());
                                    HttpLink.loadSelection("PurchasePackageTAButtonTitleActive", rl[i].getCaption());
                                    rl[i].setHighlighted(true);

                                    // x is the group index, so a later active button in another
                                    // group overwrites it.
                                    selectedIndex = x;
                                }
                                else
                                {
                                    HttpLink.loadSelection("PurchasePackageTAButtonTitle", rl[i].getCaption());
                                    HttpLink.loadSelection("PurchasePackageTAButton", rl[i].getLabel());
                                    hasInactiveButton = true;
                                }
                            }
                            else
                            {
                                // Disabled
                                HttpLink.loadSelection("PurchasePackageTAButtonTitleDisabled", rl[i].getCaption());
                                HttpLink.loadSelection("PurchasePackageTAButtonDisabled", rl[i].getLabel());
                            }

                            // Offset the label by the caption's row count
                            rl[i].setCaption(items[i].shortName);
                            // A one-row caption gives an offset of 3; a four-row caption gives 0.
                            rl[i].setLabelOffset(4 - rl[i].getCaption().getRowCount());

                            // A long name counts as a note only if it is non-empty and not NA in
                            // any letter case; only then does the Details button appear.
                            if (items[i].longName != null && items[i].longName.length() > 0 &&
                                !items[i].longName.equalsIgnoreCase("NA"))
                            {
                                hasNotes = true;
                                rl[i].setLabelText(items[i].longName);
                            }

                            HttpLink.loadSelection("TAButton", rl[i]);

                            itemMap.put(rl[i], items[i]);
                            bodyPanel.addComponent(rl[i]);
                        }
                        else if (items[i].visible && freeIds == null)
                        {
                            // Remember the first visible package that is not shown
                            freeIds = new Vector(1);
                            // freeIds was cleared at the start of the build, so this runs once
                            // across all groups together and freeIds never holds more than one id.
                            Integer id = new Integer(items[i].index);
                            freeIds.addElement(id);
                        }
                    }
                    break;
            }
        }

        ScreenManager.hideOverlay();
        // Menus are cleared before the buttons chosen by the flags above are added.
        clearMenus();

        ComponentContainer bodyPanel1 = getBodyPanel();
        if (hasNotes)
        {
            // Details button
            addItem(
                new DetailsButton(
                    this,
                    StringPool.getString(173),
                    1004,
                    bodyPanel1));
        }

        if (hasInactiveButton)
        {
            // Disclaimer button
            addItem(
                new DisclaimerButton(
                    this,
                    StringPool.getString(171),
                    1002,
                    bodyPanel1,
                    this));
        }

        if (selectedIndex >= 0)
        {
            // Add purchase button
            addItem(
                new PurchaseButton(
                    this,
                    StringPool.getString(172),
                    1003));
        }

        if (game.navigationStarted)
        {
            setCommand(AppScreen.helpCommand);
        }
        else
        {
            setCommand(game.yesCommand);
        }
        setCaption(StringPool.getString(8));

        // Keep focus on the first and last children at the ends of the list
        ComponentContainer bodyPanel2 = getBodyPanel();
        // An empty body skips the focus setup. Since onComplete and findLastLeaf never return
        // null, both ends always get a component.
        if (bodyPanel2.getComponentCount() != 0)
        {
            Component lastChild = findLastLeaf(bodyPanel2);
            lastChild.setFocusLeft(lastChild);
            lastChild.setFocusRight(lastChild);

            Component firstChild = onComplete(bodyPanel2);
            firstChild.setFocusUp(firstChild);
            // lastChild is also its own down neighbour and firstChild its own up neighbour; with a
            // single leaf both are the same component.
            lastChild.setFocusDown(lastChild);
        }
        super.onStart();
    }

    /**
      * Collect list of ids to be included in a request
      */
    private int[] collectIds(boolean showAll)
    {
        int size = itemMap.size();
        Enumeration elements = itemMap.keys();
        int id = 0;
        boolean done = false;
        // The loop stops at the first selected button the key enumeration yields; if no button is
        // selected, id stays 0.
        for (int i = 0; !done && i < size; i++)
        {
            Component component;
            if ((component = (Component)elements.nextElement()) instanceof TmtaButton)
            {
                TmtaButton rl = (TmtaButton)component;
                if (rl.isSelected())
                {
                    RouteItem item =
                        (RouteItem)itemMap.get(component);
                    id = item.index;
                    done = true;
                }
            }
        }

        /* First element is the selected package */
        int length = !showAll || freeIds == null ? 0 : freeIds.size();
        // Extra ids are appended only with showAll and a non-null freeIds. Example: with selected
        // index 3 and freeIds {5}, showAll gives {3, 5}, otherwise {3}. The array also replaces
        // the pendingIds field, which onLayout and processUnregister read.
        pendingIds = new int[length + 1];
        pendingIds[0] = id;

        /* If showing all then append additional ids */
        for (int i = 0; showAll && i < length; i++)
        {
            Integer obj = (Integer)freeIds.elementAt(i);
            id = obj.intValue();
            pendingIds[i + 1] = id;
        }

        return pendingIds;
    }

    /**
      * Close the loading dialog if one is shown
      */
    public final void buildItemList()
    {
        // Only hides the dialog; loader still refers to it afterwards until the next showLoader
        // replaces it.
        if (loader != null)
        {
            loader.hide();
        }
    }

    /**
      * Show a loading dialog
      *
      * @param  title - title to display
      */
    private void showLoader(String title)
    {
        // The previous dialog is replaced without being hidden here, so callers hide it first.
        loader = new DialogContainer(title, null, null);
        loader.setTimeout(100000);
        ScreenManager.popScreen(true);
        loader.attachToScreen();
    }

    /**
      * Get the first leaf of the children tree, following the first child of each
      * nested container.
      *
      * @return Descendant of the input container or the container itself if it has no children
      * @param  container - panel to start search from
      */
    private Component onComplete(ComponentContainer container)
    {
        int count;
        // An empty container is its own first leaf, so the result is never null. Focusability is
        // not checked: for a body [panel[text, button]] the result is text.
        if ((count = container.getComponentCount()) == 0)
        {
            return container;
        }

        Component comp;
        if ((comp = container.getComponent(0)) instanceof ComponentContainer)
        {
            return onComplete((ComponentContainer)comp);
        }

        return comp;
    }

    /**
      * Get the last leaf of the children tree, following the last child of each
      * nested container.
      *
      * @return Descendant of the input container or the container itself if it has no children
      * @param  container - panel to start search from
      */
    private Component findLastLeaf(ComponentContainer container)
    {
        int count;
        if ((count = container.getComponentCount()) == 0)
        {
            return container;
        }

        Component comp;
        // Follows the last child at each level: for a body [button, panel[text, label]] the result
        // is label.
        if ((comp = container.getComponent(count - 1)) instanceof ComponentContainer)
        {
            return findLastLeaf((ComponentContainer)comp);
        }

        return comp;
    }

    /* Package accessors for the menu buttons. setState writes this screen's own state, which
       onLayout reads after the confirmation dialog. */
    static void setState(PurchaseScreen screen, int state)
    {
        screen.state = state;
    }

    static Hashtable getItemMap(PurchaseScreen screen)
    {
        // The screen's own Hashtable is returned, so a button that changes it changes this
        // screen's map.
        return screen.itemMap;
    }

    static void setCurrentItem(PurchaseScreen screen, RouteItem item)
    {
        screen.currentItem = item;
    }

    static DialogContainer getLoader(PurchaseScreen screen)
    {
        return screen.loader;
    }

    static void setLoader(PurchaseScreen screen, DialogContainer loader)
    {
        screen.loader = loader;
    }

    static int[] collectAllIds(PurchaseScreen screen)
    {
        // Returns the selected id followed by freeIds, and also overwrites pendingIds.
        return screen.collectIds(true);
    }

    static void sendPurchaseFor(PurchaseScreen screen, int[] ids)
    {
        screen.sendPurchase(ids);
    }

    static void processUnregisterFor(PurchaseScreen screen, boolean skipCheck)
    {
        screen.processUnregister(skipCheck);
    }

    public final void onLayout(DialogContainer dialog, Command2 command)
    {
        // A dialog closed without a command changes nothing.
        if (command == null)
        {
            return;
        }

        // Commands are compared by their text, case-insensitively, against
        // DialogContainer.DEFAULT_IMAGE. state is reset before the request, so a repeated callback
        // does not send it again; any other command leaves state as it was.
        if (state == STATE_BUY && command.toString().equalsIgnoreCase(DialogContainer.DEFAULT_IMAGE.toString()))
        {
            state = STATE_FREE;
            sendPurchase(pendingIds);
        }
        else if (state == STATE_UNREG && command.toString().equalsIgnoreCase(DialogContainer.DEFAULT_IMAGE.toString()))
        {
            state = STATE_FREE;
            // Passing false makes processUnregister collect and negate the selected id and send it
            // without asking again.
            processUnregister(false);
        }
    }
}
