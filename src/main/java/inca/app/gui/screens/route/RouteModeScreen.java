/*
 * Lets the user pick a point on the map as the route's origin, accepted by command 1001 or the
 * fire key. setMode starts the screen and records which flow it serves. On acceptance the origin
 * is set and the flow continues by mode: 1 pops one more screen, 2 opens summary screen 123, and 3
 * or 4 open browse screen 119. It also relays completion from a screen above: onComplete unwinds
 * back to this screen, pops it, and passes the place to the screen that is then on top.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.screen.ScreenTooltip;

import app.place.Place;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.listener.LifecycleListener;
import inca.app.resource.ResourceManager;

public final class RouteModeScreen extends BaseMapScreen implements LifecycleListener {
	
	private byte mode;
	
	public RouteModeScreen( MainApp m )
	{
		super(m, 133);
		hasTarget = true;
        // captureKeys is set so that handleKeyReleased below can take the fire key as acceptance.
        captureKeys = true;
		mapComponent.setSource( (byte) 2 , false );
		mapComponent.mode = 1;
		setCommand(AppScreen.backCommand);
		setLeftCommand( new Command2(StringPool.getString(8), 1001) );
		
		floatingTitleMode = true;
		mapStyle = 11;
	}
	
	public void onAction( ActionEvent e )
	{
    	switch( e.getCommand().getId() )
    	{
          	case 1001 :
          		resetNavigation();
          		e.consume();
          		break;
          		                		
    	}
	}
	
    private void resetNavigation()
	{
    	Place loc = game.getCurrentLocation();
        // In modes 1 and 2, picking the destination's own coordinates is refused with a message,
        // and nothing changes.
        if( (mode == 2 || mode == 1) && loc.latitude ==
        	game.locationRepository.destination.latitude
        	&& loc.longitude ==
        		game.locationRepository.destination.longitude )
        	{
        		DialogContainer.createSimple(StringPool.getString(307) , false );
        		return;
        	
        	}
    	// The map component is stopped before the screen leaves, but only when isFinished reports
    	// true.
    	if( mapComponent.isFinished() ) mapComponent.stop();
        game.setMode( (byte) 1 );
        // This screen is popped before the origin is stored. In mode 1, the case below pops a
        // second screen.
        ScreenManager.popScreen(false);
        game.locationRepository.setOrigin( loc );
        switch( mode )
        {
        case 1:
        	ScreenManager.popScreen(true);
        	break;
    	case 2:
            RouteSummaryScreen screen = (RouteSummaryScreen) game.createScreen(123);
            screen.onStart();
        	break;
        case 3:
        case 4:	
            game.createScreen(119).onStart();
            break;
        // Any other mode stores the origin and pops this screen, with nothing more.
        default:
            break;
        }
	}
    
    public boolean handleKeyReleased( int keyCode) {
        if(keyCode == AppScreen.keyFire) {
            resetNavigation();
            return true;
        }
        return super.handleKeyReleased( keyCode );
    }
	
    public void setMode( byte newMode )
    {
    	// The screen is started before mode is stored; mode is read only when the user accepts a
    	// point.
    	super.onStart();
    	mode = newMode;
    }
    
	public void onResume()
	{
		super.onResume();
		 
		setSoftLabel(mapComponent);
		
		// The tooltip's timeout comes from the TOOLTIP_TIMEOUT setting.
		int toolTipTimeOut = ResourceManager.getInstance().getSettings().getInt("TOOLTIP_TIMEOUT");
		String text = new String(StringPool.getString(611));
		setTooltip( new ScreenTooltip( this, text, null, false, 2, toolTipTimeOut ) );
		game.clearOverlay(this);
	}
	
	public void onPause()
	{
		game.clearOverlay(this);
		super.onPause();
	}

	public void onComplete( Place o ) {
		game.clearOverlay(null);
        ScreenManager.popToScreen( 133, false );
        ScreenManager.popScreen( false );
        // The screen under this one is cast to LifecycleListener; if it does not implement it, a
        // ClassCastException is thrown here.
        LifecycleListener screen = (LifecycleListener) ScreenManager.peekScreen();
        screen.onComplete(o);
	}

	public void onClose(Place o) {
		ScreenManager.popToScreen( 133, true );	
		// The stack is unwound to this screen and pendingClose is set; nothing is popped past it.
		pendingClose = true; 
	}

	public void flush() {
		game.clearOverlay(null);
		ScreenManager.popToScreen( 133, true );			
	}

}
