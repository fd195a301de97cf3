/*
 * Command with id 1002 that offers a purchase for the focused package. Its action name comes from
 * the RouteItem that the purchase screen's item map holds for the focused TmtaButton. When fired,
 * it does one of three things: sends the purchase at once, first shows the package's label in a
 * disclaimer dialog, or, with no pending ids, shows only a message dialog. Focus, item map, state
 * and pending ids are read from parentScreen, and childScreen only listens to the disclaimer
 * dialog.
 */
package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.map.util.StringPool;
import app.screen.DialogContainer;
import app.textfield.TmtaButton;

import inca.app.protocol.RouteItem;
import inca.app.resource.ResourceManager;

/** Purchases the focused package, showing its disclaimer first when configured. */
final class DisclaimerButton extends Command2 {

    /** The state context the button performs under */
    private final PurchaseScreen screen;

    /**
     * Screen whose focus, item map, state and pending ids this button reads and writes.
     */
    private final PurchaseScreen parentScreen;

    /**
     * A container with no components makes getActionName return null, so the button offers no
     * action.
     */
    private final ComponentContainer container;
    
    DisclaimerButton(PurchaseScreen parentScreen, String loadingMessage, int select,
                    ComponentContainer c, PurchaseScreen childScreen) {
        super(loadingMessage, 1002);
        this.parentScreen = parentScreen;
        this.screen = childScreen;
        container = c;
    }
    
    /**
     * Yields the name of the context sensitive action. <p>
     *
     * Renders the button inactive if there's no items.
     * 
     * @return The name of the current action context or <code>null</code> if there's no action.
     */
    public final String getActionName() {
    
        if (container.getComponentCount() > 0) {
            Component focus = parentScreen.getFocusedComponent();
            if (focus == null) return null;
            
            RouteItem info = null;
            // Focus on anything other than a TmtaButton leaves info null, so no action name is
            // returned.
            if (focus instanceof TmtaButton) {
                info = (RouteItem) PurchaseScreen.getItemMap(parentScreen).get(focus);
            } 
            
            if (info != null) {
                // An item with visible set gets PurchaseButton's action instead, and a disabled
                // item gets none, so string 171 is offered only for an enabled item whose visible
                // flag is false.
                if (info.visible || !info.enabled) {
                    return null;
                } else {
                    return StringPool.getString(171);
                }
            }
        }
        
        return null;
    }
    
    
    /** Fire action on purchase. */
    public final void onAction(ActionEvent aevt) {
        PurchaseScreen.setState(parentScreen, 12);
        // The ids are gathered before the branch below and stored on the screen, so they stay
        // there while the disclaimer dialog is open.
        int[] pendingIds = PurchaseScreen.collectAllIds(parentScreen);
        parentScreen.pendingIds = pendingIds;
        boolean showDisclaimer = false;
        RouteItem selectedItem = null;

        // The setting is read only when the body panel has components; otherwise showDisclaimer
        // stays false and the purchase is sent directly.
        if (parentScreen.getBodyPanel().getComponentCount() > 0) {
            showDisclaimer = ResourceManager.getInstance().getSettings().getBoolean("PURCHASE_SHOW_DISCLAIMER");
        }
        Component cmp = parentScreen.getFocusedComponent();
        if (cmp instanceof TmtaButton) {
            selectedItem = (RouteItem) PurchaseScreen.getItemMap(parentScreen).get(cmp);
        } 

        if (pendingIds.length > 0) {
            // The item's label is the disclaimer text. No selected item, or a null or empty label,
            // skips the dialog; for example, label "" with the setting on still sends the purchase
            // at once.
            if (showDisclaimer && selectedItem != null && selectedItem.label != null && selectedItem.label.length() > 0) {
                String error = selectedItem.label;
                PurchaseScreen.setLoader(parentScreen, new DialogContainer(error, true)); 
                // In this branch nothing is sent here; the child screen receives the dialog's
                // answer.
                PurchaseScreen.getLoader(parentScreen).addDialogListener(screen);
                PurchaseScreen.getLoader(parentScreen).attachToScreen();
            } else {
                PurchaseScreen.sendPurchaseFor(parentScreen, pendingIds);
            }
        } else {
            // With no ids nothing is sent, and the dialog only shows message 182.
            PurchaseScreen.setLoader(parentScreen, new DialogContainer(StringPool.getString(182), true)); 
            PurchaseScreen.getLoader(parentScreen).attachToScreen();
        }
    }
    
}
