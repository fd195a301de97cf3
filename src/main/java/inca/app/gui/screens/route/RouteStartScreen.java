/*
 * Asks where the route should start, using a curtain of three choices. 1001 opens a dialog with
 * this screen as listener, 1002 hands over to SmsMessage command 1674, and 1003 opens
 * RouteModeScreen to pick a point on the map. Results come back through onComplete: a non-null
 * place becomes the origin and browse screen 119 opens. fromSaved is recomputed on each resume and
 * decides both the RouteModeScreen mode and the navigationType set in onBack.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.screen.AppScreen;
import app.screen.ScreenManager;
import app.curtain.CurtainMenu;
import app.ui.callback.Lifecycle;

import app.place.Place;
import app.core2.SmsMessage;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.listener.LifecycleListener;

public final class RouteStartScreen extends BaseMapScreen implements Lifecycle, LifecycleListener {
	
	private boolean fromSaved;

	public RouteStartScreen( MainApp m )
	{
		super(m, 118);
		mapComponent.setSource( (byte) 1 , false );
		mapComponent.mode = 0;
		floatingTitleMode = true;
		setCommand(AppScreen.backCommand);
		setCaption(StringPool.getString(8));
		
		overlay = new CurtainMenu(this);
		overlay.addItem(new Command2(StringPool.getString(44), 1001));
		overlay.addItem(new Command2(StringPool.getString(43), 1002));
		overlay.addItem(new Command2(StringPool.getString(46), 1003));
		getScrollable( true ).setContent( overlay );
		getScrollable( true ).addListener( this );
	}
	
	public void onAction( ActionEvent e )
	{
		switch( e.getCommand().getId() ) {
			case 1001 : 
				showDialog( (String)null, this );
				break;
			case 1002 : 
				game.setActiveOverlay(this);
				SmsMessage.handleCommand(game, 1674);
				break;
			case 1003 :
				resetNavigation();
				break;
			// Unknown commands go to the base class and return without consuming the event here.
			default : {
				super.onAction( e );
				return;
			}
		}
		e.consume();
	}
	
	private void resetNavigation()
	{        
        int mode = 4;
        // Saved routes and navigationType 13 get mode 3, and all others get mode 4.
        // RouteModeScreen opens screen 119 for both.
        if( fromSaved || 13 == this.game.navigationType)
        {
            mode = 3;
        }
        
        RouteModeScreen screen = (RouteModeScreen)game.createScreen(133);
        screen.setMode( (byte) mode );
	}
	
	public void onResume() {
		// navigationType 11, 15 or 17 counts as a saved route. This is evaluated before
		// super.onResume.
		fromSaved = game.navigationType == 11
		|| game.navigationType == 17 
		|| game.navigationType == 15;

		super.onResume();
		getScrollable( true ).open();
		game.checkFeature(20);
		game.clearOverlay(this);
	}
	
	public void onHide()
	{
		super.onHide();
		removeTooltip();
	}
	
	public void onBack() 
	{
		// Per fix: once there is a position (the one startNavigating routes from) and a
		// destination, navigationType maps 13 to 12, saved routes to 11, and the rest to 10. The
		// screen pops before navigation starts.
		if( game.hasPosition() && game.hasRoute() )
		{
			game.navigationType = 13 == this.game.navigationType ?
		     (byte) 12 : 
		     (fromSaved ? (byte) 11 : 
		    	 (byte) 10);
			 ScreenManager.popScreen(false);
			 this.game.startNavigating();
		} 
	}
	
	public void onPause()
	{
		game.clearOverlay(this);
		super.onPause();
	}
	
	public void onComplete( Place o ) {
		game.clearOverlay(null);
        ScreenManager.popToScreen( 118, true );
        // A null place only unwinds the stack back to this screen.
        if( o != null )
		{
		    game.locationRepository.setOrigin( o );
		    game.createScreen(119).onStart();
		}
	}

	public void onClose(Place o) {
		ScreenManager.popToScreen( 118, true );
		pendingClose = true;
	}

	/**
	 * After unwinding, flush opens map picking, the same as command 1003.
	 */
	public void flush() {
		game.clearOverlay(null);
		ScreenManager.popToScreen( 118, true );
		resetNavigation();
	}

	public void stop() {}
	
	public void start4() {
		// The tooltip text reflects GPS availability at the moment the curtain shows (start4).
		if( game.gpsReceiver.isAvailable() ) {
			showTooltip(StringPool.getString(160) , true, 0, 2 );
		} else showTooltip(StringPool.getString(159), true, 0, 2 );
		
	}

}
