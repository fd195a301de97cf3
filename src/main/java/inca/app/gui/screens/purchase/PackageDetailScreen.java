/*
 * Scrollable detail view of one package. setPackageInfo must run before onStart, which shows the
 * short name as a title when one exists and the long name or a fallback text below it. Commands
 * still pass through addItem as usual. One whose action name is string 171 or 172 is also wrapped
 * as a focusable button, which onStart places after the text.
 */
package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.WrapperPanel;
import app.core.layout.GridLayout;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.AppScreen;
import app.textfield.TextArea;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.protocol.RouteItem;

/** Screen showing the details of a package. */
public final class PackageDetailScreen extends BaseScreen {

    /**
     * onStart reads this without a null check, so it must be set first.
     */
    private RouteItem packageInfo;

    /** Purchase Button */
    private TextArea purchaseButton;
    
    /** Purchase Button Title*/
    private TextArea purchaseTitleField;
        
    /**
     * Holds the most recent command added whose action name was 171 or 172. It stays null if there
     * was none, and then onStart adds no button.
     */
    private WrapperPanel actionButton;
    
    public PackageDetailScreen(MainApp app) {
        super(app, 157);
        setLayout(new GridLayout(2));
        
        ComponentContainer container = getBodyPanel();
        container.setScrollable(true);
        container.setScrollVisible(true);
    }

    public final void setPackageInfo(RouteItem packageInfo) { 
        this.packageInfo = packageInfo;
    }
    
    public final void onStart() {
        HttpLink.loadSelection("PackageDetailesScreen", this);
        setCommand(AppScreen.helpCommand);
        ComponentContainer container;
        container = getBodyPanel();
        // Horizontal scrolling is turned off on each start, while the vertical scrolling set in
        // the constructor stays on.
        container.setScrollableX(false);

        setHeader(createHeaderLabel(ServerParams.serverName));
        
        // "NA" marks a missing name. The title field is only added when a short name exists. The
        // package's name and its text are what this screen shows: neither is hidden.
        if (!packageInfo.shortName.equals("NA")) {
            purchaseTitleField = new TextArea();
            HttpLink.loadSelection("PurchasePackageTAButtonTitle", purchaseTitleField);
            purchaseTitleField.setText(packageInfo.shortName); 
            purchaseTitleField.setRows(2);
                    
            container.addComponent(purchaseTitleField);
        }

        purchaseButton = new TextArea();
        HttpLink.loadSelection("PurchasePackageTAButton", purchaseButton);
        purchaseButton.setWrap(true);
        
        // A long name of "NA" shows string 175 in its place.
        if (!packageInfo.longName.equals("NA")) {
            purchaseButton.setText(packageInfo.longName);
        } else {
            purchaseButton.setText(StringPool.getString(175));
        }
        
        container.addComponent(purchaseButton);
        // The button goes after the text, and only if addItem saw a matching command before
        // onStart ran.
        if (actionButton != null) {
            container.addComponent(actionButton);
        }
        setCaption(StringPool.getString(8));

        super.onStart();        
    }
    
    public final void addItem(Command2 item) {
        super.addItem(item);
        // The action name is read when the item is added, so it reflects the focus at that moment.
        // Both strings lead to the same wrapped button, and a later match replaces an earlier one.
        if (item.getActionName() != null && item.getActionName().equals(StringPool.getString(171))) {
            actionButton = new WrapperPanel(item);
            actionButton.setAlignment(1);
            actionButton.setFocusable(true);
            HttpLink.loadSelection("PurchasePackageTAButtonButton", actionButton);
        }  else if (item.getActionName() != null && item.getActionName().equals(StringPool.getString(172))) {
            actionButton = new WrapperPanel(item);
            actionButton.setAlignment(1);
            actionButton.setFocusable(true);
            HttpLink.loadSelection("PurchasePackageTAButtonButton", actionButton);
        } 
    }
    
}
