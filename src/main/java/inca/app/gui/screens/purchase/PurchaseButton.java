package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.Component;
import app.core.event.ActionEvent;
import app.map.util.StringPool;
import app.textfield.TmtaButton;

import inca.app.protocol.RouteItem;

/** Command acting on a package that is already purchased. */
final class PurchaseButton extends Command2 {

    /** The state context the button performs under */
    private final PurchaseScreen screen;
    
    PurchaseButton(PurchaseScreen screen, String loadingMessage, int select) {
        super(loadingMessage, 1003);
        this.screen = screen;
    }
    
    
    /**
     * Yields the name of the context sensitive action. <p>
     *
     * Renders the button inactive if there's no items.
     * 
     * @return The name of the current action context or <code>null</code> if there's no action.
     */
    public final String getActionName() {
    
        // Returns pooled string 172 only when the focus is a TmtaButton mapped to a visible item.
        // Any other focus, or an empty body, yields null.
        if (screen.getBodyPanel().getComponentCount() > 0) {
            Component focus = screen.getFocusedComponent();
            if (focus == null) return null;
            
            RouteItem info = null;
            if (focus instanceof TmtaButton) {
                info = (RouteItem) PurchaseScreen.getItemMap(screen).get(focus);
            } 
            
            if (info != null) {
                if (info.visible) {
                    return StringPool.getString(172);
                } else {
                    return null;
                }
            }
        }
        
        return null;
    }

    /** Fire action on unpurchase. */
    public final void onAction(ActionEvent aevt) {
        // State 13 is set before the focused item is resolved.
        PurchaseScreen.setState(screen, 13);

        Component cmp = screen.getFocusedComponent();
        // HACK TO RETRIEVE A BUTTONS ASSOCIATED IMPLEMENTATION
        PurchaseScreen.setCurrentItem(screen, null);
        if (cmp instanceof TmtaButton) {
            PurchaseScreen.setCurrentItem(screen, (RouteItem) PurchaseScreen.getItemMap(screen).get(cmp));
        }
        PurchaseScreen.processUnregisterFor(screen, true);
        
    }
    
}
