/*
 * Lets the user choose one of the parking controller's vehicles and then opens the parking screen
 * at the matching step. The constructor lays out a banner, a label and a SelectableList filled
 * from ParkingController.getVehicles, styles each part by name through HttpLink.loadSelection and
 * adds command 1001. The list gets its rows by calling getItem on this screen, which reuses one of
 * two shared components depending on whether parking is active for the vehicle. On command 1001
 * the selected index goes to the controller, and screen 161 opens at step 1 when parking is
 * inactive or at step 2 when it is active.
 */
package inca.app.gui.screens.pango;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.ListBase;
import app.core.resource.Alignment;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.core.list.CellRenderer;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.textfield.AnimatedItem;
import app.textfield.SelectableList;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.parking.session.ParkingController;
import inca.app.parking.session.VehicleInfo;

import java.util.Vector;

public final class PangoVehicleScreen extends BaseScreen implements CellRenderer
{
    private SelectableList vehicleList;

    /**
     * Shared row component for vehicles without active parking; getItem rewrites and returns this
     * same instance for each such row.
     */
    private AnimatedItem vehicleItem;

    /**
     * Same role as vehicleItem for vehicles whose parking is active, styled as
     * PangoVehicleListItemIndicator.
     */
    private AnimatedItem indicatorItem;


    public PangoVehicleScreen(MainApp app)
    {
        super(app, 162);

        ComponentContainer body = getBodyPanel();
        // The body itself does not scroll; the screen uses GridLayout(2).
        body.setScrollable(false);
        setLayout(new GridLayout(2));

        HttpLink.loadSelection("PangoScreen", body);

        ImageComponent bannerItem = new AnimatedItem(ImageLoader.loadImage("/i/widgets/pango/pango_banner.png"));
        HttpLink.loadSelection("PangoVehicleSelectionHeader", bannerItem);
        bannerItem.setAlignment(4);
        insertAtFront((Component) bannerItem);


        AnimatedItem title = new AnimatedItem(StringPool.getString(658));
        HttpLink.loadSelection("PangoChooseVehicleLabel", title);
        title.setAlignment(1);
        insertAtFront((Component) title);


        this.vehicleItem = new AnimatedItem();
        this.vehicleItem.setAlignment(4);
        HttpLink.loadSelection("PangoVehicleListItem", this.vehicleItem);

        this.indicatorItem = new AnimatedItem();
        this.indicatorItem.setAlignment(4);
        HttpLink.loadSelection("PangoVehicleListItemIndicator", this.indicatorItem);


        this.vehicleList = new SelectableList();

        // The list takes its row components from getItem on this screen.
        this.vehicleList.setDataSource(this);
        this.vehicleList.getStyle().setAlignment((Alignment) null);

        ParkingController parkingController = ParkingController.getInstance();
        Vector vehicles = parkingController.getVehicles();

        // With no vehicle vector the list stays empty.
        if (vehicles != null)
        {
            int cnt = vehicles.size();
            for (int idx = 0; idx < cnt; idx++)
            {
                this.vehicleList.addItem(vehicles.elementAt(idx));
            }
        }


        insertAtFront(this.vehicleList);

        addCommand(new ActionItem(StringPool.getString(8), 1001));

        setCommand(AppScreen.helpCommand);
    }

    public final void onAction(ActionEvent event)
    {
        // Events already consumed elsewhere are ignored.
        if (event.isConsumed())
        {
            return;
        }
        Command2 cmd = event.getCommand();
        switch (cmd.getType())
        {
            case 1001:
            {

                ParkingController parkingController = ParkingController.getInstance();

                int selectedIndex = this.vehicleList.getSelectedIndex();
                // The controller receives the list index, and the vehicle it then reports as
                // selected decides the step.
                parkingController.selectVehicle(selectedIndex);

                VehicleInfo selVeh = parkingController.getSelectedVehicle();
                if (!selVeh.isParkingActive())
                {
                    PangoActivateDeactivateParkingScreen adDeactivateScreen = (PangoActivateDeactivateParkingScreen) this.game.createScreen(161);
                    adDeactivateScreen.showStep(1);
                    adDeactivateScreen.onStart();
                } else
                {
                    PangoActivateDeactivateParkingScreen adDeactivateScreen = (PangoActivateDeactivateParkingScreen) this.game.createScreen(161);
                    adDeactivateScreen.showStep(2);
                    adDeactivateScreen.onStart();
                }

                event.consume();
            }
            // Other command types fall through without consuming the event.
            break;
        }
    }

    /**
     * The last flag becomes the row's focus state; because the same component is returned for
     * every row of its kind, its text holds only until the next call.
     */
    public final Component getItem(ListBase context, Object item, int idx, boolean paramBoolean2)
    {
        VehicleInfo vi = (VehicleInfo) item;

        if (vi.isParkingActive())
        {
            this.indicatorItem.setText(vi.getPlateNumberFormatted());
            this.indicatorItem.setFocus(paramBoolean2);

            return this.indicatorItem;
        }


        this.vehicleItem.setText(vi.getPlateNumberFormatted());
        this.vehicleItem.setFocus(paramBoolean2);

        return this.vehicleItem;
    }

    public final Component getDefaultItem(ListBase context)
    {
        return null;
    }
}
