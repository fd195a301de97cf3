/*
 * Asks for the route's start point with a curtain of four choices: own position (1001), a dialog
 * (1002), SmsMessage command 1674 (1003), or picking on the map (1004). routeReady starts from
 * hasGpsFix and later follows hasRoute. Without it, choice 1001 opens a waiting dialog until
 * onBack sees a route, then takes the own position as origin and continues. continueRoute refuses
 * an origin equal to the destination; otherwise it opens summary screen 123, or only pops while
 * offline is set.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.screen.AppScreen;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.curtain.CurtainMenu;
import app.ui.callback.LayoutCallback;
import app.textfield.TextArea;

import app.place.Place;
import app.core2.SmsMessage;
import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.listener.LifecycleListener;

public final class RouteWaitScreen extends BaseMapScreen implements LayoutCallback, LifecycleListener {
	
	private DialogContainer waitTask;
	private boolean routeReady, offline;
	/**
	 * Set once 1001 is chosen without a ready route; it switches the tooltip to the waiting text.
	 */
	private boolean waiting = false;
	
	public RouteWaitScreen( MainApp m )
	{
		super( m, 141, (byte) 0 );
		mapComponent.setSource( (byte) 1 , false );
		mapComponent.mode = 1;
		setCaption(StringPool.getString(8));
		setCommand(AppScreen.helpCommand);
		
		addItem(new Command2(StringPool.getString(18), 2553));
		addItem(new Command2(StringPool.getString(20), 2554));
		addItem(AppScreen.spaceCommand);
		addItem(new Command2(StringPool.getString(19), 2555));
		addItem(game.yesCommand);
		
		overlay = new CurtainMenu(this);
		// The own position as the start (1001): taken at once with a fix, else waited for.
		overlay.addItem(new Command2(StringPool.getString(31), 1001));
		overlay.addItem(new Command2(StringPool.getString(51), 1002));
		overlay.addItem(new Command2(StringPool.getString(43), 1003));
		overlay.addItem(new Command2(StringPool.getString(46), 1004));
		getScrollable( true ).setContent( overlay );
		setHeader(createHeaderLabel( StringPool.getString(162) ));
		getBodyPanel().setScrollable(false);
		setBackgroundColor(0xb2000000);
		mapStyle = -1;
	}
	
	/**
	 * Starts the screen, clears offline, and seeds routeReady from hasGpsFix before showing the
	 * tooltip.
	 */
	public void updateInfoBubble(boolean speedups) {
		super.onStart();
		offline = false;
		routeReady = game.hasGpsFix();
		resetNavigation();
	}
	
	private void resetNavigation()
	{
		// String 189 shows only while waiting with no route ready; every other case shows string
		// 188.
		String pendingRoute = !routeReady && waiting ?
		StringPool.getString(189) :
			StringPool.getString(188);
            showTooltip(pendingRoute, false, 0, 1);
		
	}
	
	public void onResume()
	{
		super.onResume();
		getScrollable( true ).open();
		game.clearOverlay(this);
		
	}
	
	public void onPause()
	{
		game.clearOverlay(this);
		super.onPause();
	}
    
    private void continueRoute() {
    	Place destination = game.locationRepository.destination;
        Place origin = game.locationRepository.origin;
        // An origin at the destination's exact coordinates is refused with a message, and no
        // screen changes.
        if( destination.latitude == origin.latitude &&
        destination.longitude == origin.longitude )
        {
        	DialogContainer.createSimple(StringPool.getString(307) , false );
        	return;
        
        }
        if( offline )
        {
        	ScreenManager.popScreen(true);
        	return;
        }
        game.createScreen( 123 ).onStart();
	}

	public void onAction( ActionEvent e )
	{
		switch( e.getCommand().getId() ) {
			case 1001 : 
				if(routeReady)
				{
					game.locationRepository.setOrigin( game.getLocationStore( true ) );
					continueRoute();
				} else {
					waiting = true;
					removeTooltip();
					// The curtain is hidden while the wait dialog is up. onLayout, called back
					// through the dialog listener, makes it visible again and restores the
					// tooltip.
					if( getScrollable(false) != null ) getScrollable( true ).setVisible( false );
					TextArea progressText = new TextArea(StringPool.getString(161), 2);
					progressText.setCentered(false);
					progressText.setWrap( true );
					Command2 dismiss = new Command2(StringPool.getString(56));
					waitTask = new DialogContainer(progressText,
							null,
							dismiss );
					// The wait dialog is given a timeout of 60000 and a single dismiss command.
					waitTask.setTimeout( 60000 );
					waitTask.addDialogListener( this );
					waitTask.onRefresh();
					
				}
				break;
			case 1003 : 
				game.setActiveOverlay(this);
				SmsMessage.handleCommand(game, 1674);
				break;
			case 1004 :
				openDetails();
				break;
			case 1002 :
				showDialog( (String)null, this );
				break;
			default : {
				super.onAction( e );
				return;
			}
		}
		e.consume();
	}
	
	private void openDetails()
	{
		RouteModeScreen screen = (RouteModeScreen)game.createScreen(133);
        // Offline picking uses mode 1, where RouteModeScreen pops back; otherwise mode 2, which
        // opens the summary screen.
        screen.setMode( offline ? (byte)1 : (byte)2 );
	}
	
	public void onBack() 
	{
		super.onBack();
		boolean hasRoute = game.hasRoute();
		// Acts only when hasRoute differs from routeReady. A route that appears while the wait
		// dialog exists detaches the dialog, hides it if it is the current overlay, and continues
		// from the own position. In either direction, routeReady then follows hasRoute and the
		// tooltip is updated.
		if( hasRoute != routeReady )
		{
			if( hasRoute && waitTask != null )	{
				waitTask.removeDialogListener( this );
				if( waitTask == ScreenManager.getOverlay() ) waitTask.hide();
				waitTask = null;
				game.locationRepository.setOrigin( game.getLocationStore( true ) );
                continueRoute();
			}
			routeReady = hasRoute;
		    resetNavigation();
		}
	}
	
	public void onLayout( DialogContainer source, Command2 pressed ) {
		getScrollable( true ).setVisible( true );
		resetNavigation();
	}
	
	public void onComplete( Place o ) {
		game.clearOverlay(this);
        ScreenManager.popToScreen( 141, true );
        // A null place only unwinds the stack back to this screen.
        if( o != null )
        {
        	game.locationRepository.setOrigin( o );
        	continueRoute();
        }
	}

	public void onClose(Place o) {
		ScreenManager.popToScreen( 141, true );
		pendingClose = true;
	}

	/**
	 * After unwinding, flush opens map picking, the same as choice 1004.
	 */
	public void flush() {
		game.clearOverlay(this);
		ScreenManager.popToScreen( 141, true );
    	openDetails();
	}

}
