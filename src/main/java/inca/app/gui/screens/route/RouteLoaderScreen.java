/*
 * Covers a non-interactive map with a loading panel while a route is fetched, and offers a cancel
 * command. updateInfoBubble builds the content, an animated wait sprite and a message label,
 * optionally with a tip listing the avoid settings, and it has to run before onResume, which
 * starts loaderAnim. As a FileListener, onFileAdded puts the given text in the message label and
 * re-centres the panel. onFileRemoved shows its text in a dialog whose listener is this screen, so
 * the dialog's command ends up in onAction, which stops navigation.
 */
package inca.app.gui.screens.route;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.curtain.Curtain;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import app.textfield.WaitSprite;
import app.font.BitmapFont;

import app.net.HttpLink;

import app.map.util.StringPool;

import inca.app.MainApp;
import inca.app.gui.screens.BaseMapScreen;
import inca.app.listener.FileListener;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

public final class RouteLoaderScreen extends BaseMapScreen implements FileListener {
	
	private ComponentContainer loaderPanel;
	private AnimatedItem messageLabel;
	private TextArea tipLabel;
	private WaitSprite loaderAnim;
	private boolean showTip, hasTipText;
	private ComponentContainer outerPanel;
	private AnimatedItem westPanel;
	private AnimatedItem eastPanel;	
	
	public RouteLoaderScreen( MainApp m )
	{
		super( m, 131, (byte) 0 );
		mapComponent.setSource( (byte) 1 , false );
		mapComponent.mode = 1;
		mapComponent.setInteractive(false);
		setCommand( new Command2(StringPool.getString(25), 1001) );
		
		// The map style follows navigationType: 14 gives 34, 15 gives 42, 17 gives 45, and 11 or
		// any other value gives 41.
		switch( game.navigationType )
		{
		case 11 :
		    mapStyle = 41;
		    break;
		case 14 :
		    mapStyle = 34;
		    break;
		case 15 :
		    mapStyle = 42;
		    break;
		case 17 :
		    mapStyle = 45;
		    break;
		default :
			mapStyle = 41;
		    break;
		}
	}
	
	/**
	 * With tipRoute true, the message and a second label share a two-row grid and a wrapped tip
	 * area goes along the South edge. With tipRoute false, only the message label sits under the
	 * wait sprite.
	 */
	public void updateInfoBubble(boolean tipRoute) {
		showTip = tipRoute;
		loaderPanel = new ComponentContainer(new GridLayout(1));
		loaderPanel.getStyle().setPadding(0, 0, 0, 0);
		loaderPanel.getStyle().setMargin(0, 0, 0, 0);
    	loaderPanel.getStyle().setMargin(0);
		messageLabel = new AnimatedItem(StringPool.getString(163));
		HttpLink.loadSelection("RouteLoaderMsgLable",messageLabel);
		
		loaderAnim = new WaitSprite( 0 );
		HttpLink.loadSelection("RouteLoaderAnim",loaderAnim);
		loaderAnim.setVertical(true );
		loaderPanel.addComponent(loaderAnim);
		
		outerPanel = new ComponentContainer(new FlowLayout());
		
		HttpLink.loadSelection("RouteLoaderOuterCont",outerPanel);
		
		if(showTip)
	    {
			AnimatedItem messageLabel2;
			// routePreference 0 picks string 115 for the second label, and any other value picks
			// string 116.
			if( AppSettings.routePreference == 0 ) {
			    messageLabel2 = new AnimatedItem(StringPool.getString(115));
			}
			else 
			{
				messageLabel2 = new AnimatedItem(StringPool.getString(116));
			}
			
			HttpLink.loadSelection("RouteLoaderMsgLable",messageLabel2);
			
			ComponentContainer msgCon = new ComponentContainer(new GridLayout(2));
			msgCon.getStyle().setPadding(0, 0, 0, 0);
			msgCon.getStyle().setMargin(0);
			
			msgCon.addComponent(messageLabel);
			msgCon.addComponent(messageLabel2);
			
			loaderPanel.addComponent(msgCon);
			
			StringBuffer defaultAvoid = new StringBuffer();
			boolean avoidFlag = false;
			// With USE_POSITIVE_AVOIDS_IN_SETTINGS, items for flags 1, 2 and 4 are listed when the
			// flag is clear; otherwise they are listed when it is set. Flag 16 below is listed
			// only when set, in both cases.
			if(ResourceManager.getInstance().getSettings().getBoolean("USE_POSITIVE_AVOIDS_IN_SETTINGS"))
			{
			    if( !AppSettings.isAvoidFlagSet( 1 ) )
			    {
				    defaultAvoid.append( " ").append( StringPool.getString(127));
				    avoidFlag = true;
			    }
			    if( !AppSettings.isAvoidFlagSet( 2 ) )
			    {
				    // A comma goes only between items. Listing flags 1 and 2 builds " A, B", and
				    // the full stop comes at the end.
				    if( avoidFlag ) defaultAvoid.append( ",");
				    defaultAvoid.append( " ").append( StringPool.getString(128));
				    avoidFlag = true;
			    }
			    if(ResourceManager.getInstance().getSettings().getBoolean("SHOW_AVOID_FERRIES")
			    		 && !AppSettings.isAvoidFlagSet( 4 ) )
			    {
				    if( avoidFlag ) defaultAvoid.append( ",");
				    defaultAvoid.append( " ").append( StringPool.getString(129));
				    avoidFlag = true;
			    }
			}
			else 
			{
				if(AppSettings.isAvoidFlagSet( 1 ) )
			    {
				    defaultAvoid.append( " ").append( StringPool.getString(127));
				    avoidFlag = true;
			    }
			    if(AppSettings.isAvoidFlagSet( 2 ) )
			    {
				    if( avoidFlag ) defaultAvoid.append( ",");
				    defaultAvoid.append( " ").append( StringPool.getString(128));
				    avoidFlag = true;
			    }
			    if(ResourceManager.getInstance().getSettings().getBoolean("SHOW_AVOID_FERRIES")
			    		 && AppSettings.isAvoidFlagSet( 4 ) )
			    {
				    if( avoidFlag ) defaultAvoid.append( ",");
				    defaultAvoid.append( " ").append( StringPool.getString(129));
				    avoidFlag = true;
			    }
			}
			if(ResourceManager.getInstance().getSettings().getBoolean("SHOW_AVOID_PA")
			   && AppSettings.isAvoidFlagSet( 16 ) )
		    {
			    if( avoidFlag ) defaultAvoid.append( ",");
			    defaultAvoid.append( " ").append( StringPool.getString(578));
			    avoidFlag = true;
		    }
			
			if( avoidFlag ) defaultAvoid.append( ".");
				
			// An empty buffer means nothing was listed: string 148 is shown and hasTipText stays
			// false. Otherwise prefix 125 plus the list is passed through toRichText.
			String tipText = defaultAvoid.length() > 0 ?
			BitmapFont.toRichText(StringPool.getString(125) + defaultAvoid.toString()): null;
			
			if( tipText == null )
			{
				tipText = StringPool.getString(148);
			} else
				hasTipText = true;
			
		    tipLabel = new TextArea(tipText);
		    tipLabel.setCentered(false);
		    HttpLink.loadSelection("CarRouteLoaderTip",tipLabel);
		    tipLabel.setWrap( true );
		    tipLabel.setMaxLines(2);
		    // The tip is limited to two wrapped lines at the bottom of the outer panel.
		    outerPanel.addConstrained("South", tipLabel);
	    }
	    else 
	    {
	    	loaderPanel.addComponent(messageLabel);	    		    	
		}
		outerPanel.addConstrained("Center",loaderPanel);
		westPanel = new AnimatedItem();
		eastPanel = new AnimatedItem();
		
		westPanel.getStyle().setMargin(0, 0, 0, 0);
		westPanel.getStyle().setMargin(0);
		eastPanel.getStyle().setMargin(0, 0, 0, 0);
		eastPanel.getStyle().setMargin(0);
		resetNavigation();
		outerPanel.addConstrained("West",westPanel);
		outerPanel.addConstrained("East",eastPanel);
		getScrollable( true ).setContent( outerPanel );
	    getBodyPanel().setScrollable(false);
	    setBackgroundColor(0xb2000000);
	}
	
	private void resetNavigation()
	{
		// Each side panel gets half the width left beside loaderPanel, so the loader stays
		// centred. For example, a width of 240 and a panel of 100 give 70 on each side.
		int sideComponentWidth = ((getWidth() - loaderPanel.getWidth()) >> 1 );
		westPanel.setWidth(sideComponentWidth);
		eastPanel.setWidth(sideComponentWidth);
	}

	public void onResume() {
		Curtain.setCurrent((Curtain) null);
		super.onResume();
		loaderAnim.start(true);
		getScrollable( true ).open();
		
	}

	public void onHide() {
		// gpsAvailable is cleared before the base class hides the screen, and pendingMessage is
		// cleared after it.
		game.gpsAvailable = false;
		super.onHide();
		game.pendingMessage = null;
	}

	public void onAction(ActionEvent e) {
		// The cancel command and DialogContainer.DEFAULT_IMAGE lead to the same stop path.
		if(e.getCommand().getId() == 1001 || e.getCommand() == DialogContainer.DEFAULT_IMAGE)
		{
			// gpsAvailable is read before stopNavigation is called. When it is true, lastMessage
			// is emptied and the screen stays; only when it is false does this screen pop itself.
			boolean gps =  game.gpsAvailable;
			if(gps)
			{
				game.lastMessage = "";
			}
    	
    	  game.stopNavigation( gps );
    	  if( !gps ) ScreenManager.popScreen(true);
    	  e.consume();
		}
    	
	}

	public void onFileAdded(String bundleName) {
		// The first file event replaces the avoid tip with default string 148, once. hasTipText is
		// true only after tipLabel has been created.
		if( hasTipText )
		{
			hasTipText = false;
			tipLabel.setText(StringPool.getString(148));
		}
		messageLabel.setText( bundleName );
		resetNavigation();
	    // Revalidated at once so the new side widths and message text are laid out.
	    revalidateNow();
	}

	public void onFileRemoved(String message) {
		DialogContainer dialog = DialogContainer.createSimple( message, false );
		dialog.setListener(this);
		
	}

}
