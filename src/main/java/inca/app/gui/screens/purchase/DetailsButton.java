package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.map.util.StringPool;
import app.textfield.TmtaButton;

import inca.app.protocol.RouteItem;

/** Shows the details of the focused package. */
final class DetailsButton extends Command2 {

    /** The state context the button performs under */
    private final PurchaseScreen screen;

    private final ComponentContainer container;

    
    DetailsButton(PurchaseScreen screen, String loadingMessage, int select, ComponentContainer c) {
        super(loadingMessage, 1004);
        this.screen = screen;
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
    
        // Returns pooled string 173 when the focus is a mapped TmtaButton with at least one name
        // other than "NA" (case ignored).
        if (container.getComponentCount() > 0) {
            Component focus = screen.getFocusedComponent();
            if (focus == null) return null;
            
            if (!(focus instanceof TmtaButton)) {
                return null;
            }
            RouteItem info = (RouteItem) PurchaseScreen.getItemMap(screen).get(focus);
            if (info != null) {
                if (info.longName.equalsIgnoreCase("NA") && info.shortName.equalsIgnoreCase("NA")) {
                    return null;
                } else {
                    return StringPool.getString(173);
                }
            }
        }
        
        return null;
    }

    /** Opens the detail screen for the focused package. */
    public final void onAction(ActionEvent aevt) {
        PurchaseScreen.setState(screen, 11);
        Component cmp = screen.getFocusedComponent();
        // Screen 157 must be a PackageDetailScreen, or the cast fails.
        PackageDetailScreen packageDetailedScreen = (PackageDetailScreen) screen.game.createScreen(157);
        // HACK TO RETRIEVE A BUTTONS ASSOCIATED IMPLEMENTATION
        RouteItem info = (RouteItem) PurchaseScreen.getItemMap(screen).get(cmp);
        // A focus with no mapped item does nothing beyond setting state 11.
        if(info != null) {
                packageDetailedScreen.setPackageInfo(info);
                
                // Copies every command with an action name except this details command (173). The
                // detail screen's addItem then picks 171 or 172 as its action button.
                int count = screen.getCount();
                for (int i=0; i < count; i++) {
                    if(screen.getItemAt(i).getActionName() != null && !screen.getItemAt(i).getActionName().equals(StringPool.getString(173))) {
                        packageDetailedScreen.addItem(screen.getItemAt(i));
                    }
                }
                // Started only after info and items are set, because onStart reads both.
                packageDetailedScreen.onStart();
            
        }
        
    }
    
}
