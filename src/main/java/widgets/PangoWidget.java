/*
 * Parking-service entry widget: instead of displaying itself, isDisplayable shows a waiting
 * dialog, builds a "pango" request with the current position and hands it to the ParkingController
 * singleton with this widget as the status listener. The controller later calls onStatus, which
 * closes overlays and opens a screen chosen by the status code and by the vehicles the controller
 * holds. loadProperties binds the controller session to the app's GPS receiver, so this happens
 * before any request is sent.
 */
package widgets;

import app.core.BaseImage;
import app.place.Place;
import app.map.util.ImageLoader;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.screen.Widget;
import inca.app.MainApp;
import inca.app.gui.screens.pango.PangoActivateDeactivateParkingScreen;
import inca.app.gui.screens.pango.PangoErrorScreen;
import inca.app.gui.screens.pango.PangoScreen;
import inca.app.gui.screens.pango.PangoVehicleScreen;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import inca.app.parking.session.ParkingController;
import inca.app.parking.session.StatusListener;
import inca.app.parking.session.VehicleInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget for the parking service
 */
public class PangoWidget extends Widget implements StatusListener {

    // Private fields
    private MainApp app;
    private BaseImage icon,
                      disabledIcon;
    
    public final boolean loadProperties( Object parent, Hashtable props ) {
        // Initialize private fields
        app = (MainApp)parent;
        
        icon         = ImageLoader.loadImage( "/i/widgets/pango/pango_cicon.png", true );
        disabledIcon = ImageLoader.loadImage( "/i/widgets/pango/pango_cicon_dis.png", true );
       
        ParkingController.getInstance().setSession( app.gpsReceiver );
        
        return true;
    }

    public final int getAnchor() {
    	return 0;
    }
    
	public final String componentName() {
		return StringPool.getString( 697 );
	}

	public final BaseImage getNormalImage() {
		return icon;
	}

	public final BaseImage getSelectedImage() {
		return disabledIcon;
	}

	public final Vector getItems() {
		return null;
	}

	public final String getLabel() {
		return null;
	}

	public final boolean isDisplayable() {
		// Get current screen
        AppScreen screen = ScreenManager.peekScreen();
       
        // Pass the current screen index to the controller
        ParkingController.getInstance().setSelectedIndex( screen.getScreenIndex() );

        // Show waiting screen
        DialogContainer waitScr = new DialogContainer( ParkingController.createDialog(), null, null );
        // The wait dialog is set up before the request goes out, so it is in place when the
        // controller reports back through onStatus, which hides overlays first.
        waitScr.setTimeout( 50000 );
        waitScr.onRefresh();
        
        // Get current position
        Place wgsPlace = ParkingController.getInstance().createRequest();
        
        // Create and send the request
        ParamRequest request = new ParamRequest( "pango", (byte) 1 );
        // The request type is sent as the string "0"; the coordinates come from the place returned
        // by the controller's createRequest.
        request.putValue( "request_type", String.valueOf( 0 ) );
        request.putValue( "first_lang", ServerParams.userAgent );
        request.putValue( "second_lang", ServerParams.language );
        request.putValue( "latitude",  String.valueOf( wgsPlace.latitude ) );
        request.putValue( "longitude", String.valueOf( wgsPlace.longitude ) );
        request.putValue( "project_name", AppSettings.cacheKey );
        
        ParkingController.getInstance().request( this, request );
        
		// Returns false on every call: the widget never displays itself, and the outcome is
		// handled later in onStatus.
		return false;
	}

	public final void onStatus(int status) {
        // Close other visible screens
        ScreenManager.hideOverlay();
        
		// Codes 0, 3, 5 and 6 open screens; any other code only closes overlays.
		switch( status ) {
			case 0:
				// Traffic mode 0 opens screen 163 directly; otherwise the screen depends on how
				// many vehicles the controller holds.
				if( AppSettings.trafficMode == 0 ) {
                    PangoScreen screen = (PangoScreen)app.createScreen( 163 );
                    screen.onStart();
                } else {
                    ParkingController pangoCtrl = ParkingController.getInstance();
                    Vector vehicles = pangoCtrl.getVehicles();
                    
                    // With no vehicle list or an empty one, nothing opens after the overlay is
                    // closed.
                    if( vehicles == null || vehicles.size() == 0 ) return;
                    
                    if( vehicles.size() > 1 ) {
                        PangoVehicleScreen screen = (PangoVehicleScreen)app.createScreen( 162 );
                        screen.onStart();
                    } else if( vehicles.size() == 1 ) {
                        // A single vehicle is selected automatically, skipping the selection
                        // screen.
                        pangoCtrl.selectVehicle( 0 );
                        
                        // show parking screen
                        VehicleInfo vi = pangoCtrl.getSelectedVehicle();
                        // Screen 161 opens at step 1 when the vehicle has no active parking and at
                        // step 2 when it does.
                        if( !vi.isParkingActive() ) {
                            // start parking
                            PangoActivateDeactivateParkingScreen prkScreen = (PangoActivateDeactivateParkingScreen)app.createScreen( 161 );
                            prkScreen.showStep( 1 );
                            prkScreen.onStart();
                        } else {
                            // stop parking
                            PangoActivateDeactivateParkingScreen prkScreen = (PangoActivateDeactivateParkingScreen)app.createScreen( 161 );
                            prkScreen.showStep( 2 );
                            prkScreen.onStart();
                        }
                    }
                }
                
				break;
			case 3:
				// Status codes map to error numbers: status 3 shows error 3, status 5 shows 4, and
				// status 6 shows 5, each on screen 160.
				PangoErrorScreen  eScreen = (PangoErrorScreen)app.createScreen( 160 );
                eScreen.showError( 3 );
                eScreen.onStart();
				break;
			case 5:
				 PangoErrorScreen eScreen1 = (PangoErrorScreen)app.createScreen( 160 );
		         eScreen1.showError( 4 );
		         eScreen1.onStart();
			break;
			case 6:
				 PangoErrorScreen eScreen2 = (PangoErrorScreen)app.createScreen( 160 );
		         eScreen2.showError( 5 );
		         eScreen2.onStart();
			break;
		}
	}
}
