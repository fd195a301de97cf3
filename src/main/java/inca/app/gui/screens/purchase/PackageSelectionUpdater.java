package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.event.ActionEvent;

import inca.app.protocol.RouteItem;

/** Starts a purchase of the package together with the screen's free items. */
final class PackageSelectionUpdater extends Command2 {

    /** The state context the button performs under */
    private final PurchaseScreen screen;
    
    private RouteItem info;
    
    public PackageSelectionUpdater(PurchaseScreen screen, RouteItem info) {
        super(info.shortName);
        this.screen = screen;
        this.info = info;
    }
    
    
    /** Fire action on purchase. */
    public final void onAction(ActionEvent aevt) {
        int count = 0;
        if (screen.freeIds != null) {
            count = screen.freeIds.size();
        }
        // Slot 0 holds the package's own index, then each free id in order. With no free ids the
        // array has one entry.
        screen.pendingIds = new int[count + 1];
        screen.pendingIds[0] = info.index;
        
        for (int i = 0; i < count; i++) {
            // Elements must be Integer; any other type fails the cast.
            Integer idInt = (Integer) screen.freeIds.elementAt(i);
            screen.pendingIds[i + 1] = idInt.intValue();
        }
        PurchaseScreen.sendPurchaseFor(screen, screen.pendingIds);
        
    }
    
}
