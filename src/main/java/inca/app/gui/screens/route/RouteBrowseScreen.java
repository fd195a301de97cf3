/*
 * Shows origin and destination on a map centred between them, with one command to start navigating
 * (1001) and one to leave (1002). On resume it makes the map non-interactive and saves the game's
 * current location, zoom level and search state into the three fields. It then runs a map action
 * that fits both ends. Leaving runs a map action built from those saved values before popping, and
 * onHide makes the map interactive again.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;

import app.place.Place;
import app.map.util.GeoMath;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseMapScreen;

import java.util.Vector;

public final class RouteBrowseScreen extends BaseMapScreen {

	private int routeIndex;
	private byte routeMode;
	private Place route;

	public RouteBrowseScreen( MainApp m )
	{
		super( m, 119 );
		mapComponent.setSource( (byte) 1 , false );
		mapComponent.mode = 1;
		addItem( new Command2(StringPool.getString(45), 1001) );
		setCommand( new Command2(StringPool.getString(23), 1002) );
		mapStyle = -1;
		floatingTitleMode = true;
	}

	public void onAction( ActionEvent e )
	{
		switch( e.getCommand().getId() )
		{
          	case 1001 :
          		ScreenManager.popScreen(false);
          		// The screen is popped before navigation starts, so any error dialog from
          		// startNavigating opens over whatever screen is left.
          		String errorMsg = game.startNavigating();
          		if (errorMsg != null) {
          			DialogContainer.createSimple(errorMsg, false);
          		}
				break;
          	case 1002 :
          		game.runMapAction( new MapAction( route ,
          			routeIndex, routeMode ) );
          		AppScreen.setInputEnabled(true);
          		ScreenManager.popScreen(true);
				break;
          	default :
          		// Other commands return here, so the event is left unconsumed for other handlers.
          		return;
		}
		e.consume();
	}
	
	public void onHide() {		
		mapComponent.setInteractive(true);
		super.onHide();
	}
	
	public void onResume() {
		mapComponent.setInteractive(false);
        mapComponent.setFollowLocation(false);  
		super.onResume();
		
		
		Place destination = game.locationRepository.destination;
		Place startingPoint = game.locationRepository.origin;
		Place center = new Place( (byte) 11 ); //avg of both ends
		// The midpoint is the integer mean of the two ends' packed X and Y. For example, X values
		// 100 and 301 sum to 401, and >> 1 gives 200, rounding down.
		center.packedLocation = GeoMath.packXY((
					GeoMath.unpackX(startingPoint.packedLocation)
					+ GeoMath.unpackX(destination.packedLocation)) >> 1,
					
				  (GeoMath.unpackY(startingPoint.packedLocation) 
					+ GeoMath.unpackY(destination.packedLocation)) >> 1);
		
		center.unpackLocation();

		Vector v = new Vector(2);
		v.addElement(destination);
		v.addElement(startingPoint);
		// These are read before the map action at the end changes the view, so command 1002 can
		// later restore them.
		route = game.getCurrentLocation();
		routeIndex = game.getZoomLevel();
		routeMode = game.getSearchState();
		game.runMapAction( new MapAction(center,  game.buildPoints(v) ) );
	}

}
