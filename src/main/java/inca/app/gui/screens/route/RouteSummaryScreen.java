/*
 * Shows the route between origin and destination on a map, with a curtain of navigation choices
 * and a command menu. Each navigation command sets game.navigationType and calls startNavigating:
 * 1001 gives 16, 1002 gives 17, 1003 gives 13, 1007 gives 14 and 1008 gives 15, while 1006 pops
 * the screen. When the destination is synced, its display name is kept in pendingRoute and shown
 * as a tooltip while curtain item 1 is selected. The first resume selects item 2, and debug mode
 * adds a traffic toggle, command 1004 or key 2.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.event.SelectionListener;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.curtain.Curtain;
import app.curtain.CurtainMenu;

import app.place.Place;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.map.MapAction;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.gui.screens.cells.ToggleLabel;
import inca.app.settings.AppSettings;

import java.util.Vector;

public final class RouteSummaryScreen extends BaseMapScreen implements CommandListener2, SelectionListener {

	private boolean routeSaved;
	private String pendingRoute;
	private ToggleLabel avoidButton;

	public RouteSummaryScreen( MainApp m )
	{
		super( m, 123, (byte) 0 );
		mapComponent.setSource( (byte) 1 , false );
		mapComponent.mode = 1;
		// routeSaved starts true, so only the first onResume selects curtain item 2 before
		// clearing it.
		routeSaved = true;
		
		setCaption(StringPool.getString(8));
		setCommand(AppScreen.helpCommand);
		
		if(AppSettings.debugMode)
		{
		    // The toggle exists only in debug mode; otherwise avoidButton stays null.
		    avoidButton = new ToggleLabel( ImageLoader.loadImage("/i/btn/2.png", false ), StringPool.getString(13), StringPool.getString(12),  AppSettings.trafficEnabled, 1004);
		    addItem(avoidButton);
	     }
		
		addItem(new Command2(StringPool.getString(53), 1005));
		addItem(new Command2(StringPool.getString(54), 1001));
		addItem(new Command2(StringPool.getString(55), 1002));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(18), 2553));
		addItem(new Command2(StringPool.getString(20), 2554));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(19), 2555));
		addItem(game.yesCommand);
	
		setHeader(createHeaderLabel( StringPool.getString(162) ));
		
		overlay = new CurtainMenu(this);
		overlay.addItem(new Command2(StringPool.getString(48), 1006));
		overlay.addItem(new Command2(StringPool.getString(49), 1007));
		overlay.addItem(new Command2(StringPool.getString(50), 1008));
		
		getScrollable(true).setContent( overlay );
		getBodyPanel().setScrollable(false);
		setBackgroundColor(0xb2000000);
		mapStyle = -1;
	}

	private void resetNavigation()
	{
		// The tooltip shows only while index 1 is selected and a name is known. Any other
		// selection removes it.
		if(overlay.selectedIndex == 1 && pendingRoute != null )
            showTooltip(pendingRoute, false, 0, 1);
		else
			removeTooltip();
	}


	public boolean handleKeyReleased(int keyCode) {
		if(AppSettings.debugMode)
		{
		    // Key code 50 is the character '2'; matchesKey also lets a mapped key count as '2'.
		    if(keyCode == 50 || game.matchesKey((char)keyCode, '2'))
            {
			    toggleTraffic( avoidButton );
			    refresh();
			    return true;
		    }
		}
		
		return super.handleKeyReleased( keyCode );
	}

	public void onResume()
	{
		super.onResume();

		Place destination = game.locationRepository.destination;
		// With no destination, the screen pops itself and skips the map and curtain setup.
		if( destination == null )
		{
			ScreenManager.popScreen(true);
			return;
		}

		Place startingPoint = game.locationRepository.origin;
		Place center = new Place( (byte) 11 ); //avg of both ends
		// A place from search has only latitude and longitude: pack both ends, as PinMarker does.
		startingPoint.packLocation();
		destination.packLocation();
			// The centre is the midpoint of the two packed positions: each X and Y sum is halved
			// by >> 1, rounding down.
			center.packedLocation = GeoMath.packXY((
				GeoMath.unpackX(startingPoint.packedLocation)
				+ GeoMath.unpackX(destination.packedLocation)) >> 1,
				
				(GeoMath.unpackY(startingPoint.packedLocation) 
				+ GeoMath.unpackY(destination.packedLocation)) >> 1);
		center.unpackLocation();

		Vector v = new Vector(2);
		v.addElement(destination);
		v.addElement(startingPoint);
		game.runMapAction( new MapAction( center,  game.buildPoints(v) ) );
		// A destination that is not synced gets no tooltip name and is added to recent
		// destinations on every resume.
		if( destination.synced )
		{
		    pendingRoute = game.locationRepository.destination.getDisplayName();
	    }
		else  {
			pendingRoute = null;
			game.addRecentDestination( destination );
		}
		if( routeSaved )
		{
			overlay.selectItem(2, false);
			routeSaved = false;
		} 
			
		getScrollable(true).open();
		// The listener is added on each resume and removed in onHide, so selection changes reach
		// this screen only while it is showing.
		overlay.addListener(this);
	}

	public void onHide()
	{
        Curtain.setCurrent((Curtain) null);
		overlay.removeListener(this);
		super.onHide();
	}

	public void onAction(ActionEvent e) {
		boolean relayout = false;
		String errorMessage = null;
		switch( e.getCommand().getId() )
		{
          	case 1001 :
          		game.navigationType = 16;
          		errorMessage = game.startNavigating();
				break;
          	
          	case 1002 :
          		game.navigationType = 17;
          		errorMessage = game.startNavigating();
				break;
          	
          	case 1003 :
          		game.navigationType = 13;
          	    errorMessage = game.startNavigating();
				break;
          	
          	case 1004:
				toggleTraffic( avoidButton );
				AppSettings.settingsDirty = true;
				relayout = true;
				break;
          	
          	case 1005 :
          		Place destination = game.locationRepository.destination;
                Place origin = game.locationRepository.origin;
                // Both ends are held in locals so that the route can be cleared and then set
                // again, origin first and destination second.
                game.locationRepository.clearRoute();
                game.locationRepository.setDestination((Place) null);
                game.locationRepository.setOrigin(origin);
                game.locationRepository.setDestination(destination);
                // This assumes the destination set again just above is not null.
                if ( game.locationRepository.destination.synced )
				{
					pendingRoute = game.locationRepository.destination.getDisplayName();
				}
                mapComponent.refresh();
                DialogContainer dialog = new DialogContainer(StringPool.getString(190), false);
                // The confirmation dialog with string 190 closes itself after its timeout of 3000.
                dialog.setTimeout(3000);
                dialog.onRefresh();
				break;
                
            case 1006 :
            	ScreenManager.popScreen(true);
				break;
            
            case 1007 :
            	game.navigationType = 14;
            	errorMessage = game.startNavigating();
                break;
    
            case 1008 :
            	game.navigationType = 15;
            	errorMessage = game.startNavigating();
                break;
          	
          	default :
          		super.onAction(e);
          		return;
          	
		}
		// The event is consumed before refreshing. Only the startNavigating branches can set
		// errorMessage, and a non-null value is shown in a dialog.
		e.consume();
		if( relayout ) refresh();
		if(errorMessage != null)
		{
		    DialogContainer.createSimple(errorMessage, false);
		}
	}
	
	public void onAdd( Place place ) {
		// Only a synced place whose class name matches the current destination updates the name.
		// An empty display name becomes null, so no tooltip is shown.
		if( place.synced && place.getClassName().equals(
            game.locationRepository.destination.getClassName()))
		{
			pendingRoute = game.locationRepository.destination.getDisplayName();
            if( pendingRoute.length() <= 0 ) pendingRoute = null;
            resetNavigation();
		}
		super.onAdd( place );
	}
	
	public void onSelectionChange( int vertical, int horizontal )
	{
		// Every selection change re-checks whether the tooltip should show.
		resetNavigation();
	}
}
