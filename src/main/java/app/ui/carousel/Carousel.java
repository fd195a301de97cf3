package app.ui.carousel;

import app.core.event.ActionEvent;
import app.core.event.CommandListener2;
import app.core.anim.Animation;
import app.core.animation.Effect;
import app.core.config.ResourceConfig;
import app.config.SkinRenderer;
import app.core.Canvas2;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.map.util.StringPool;
import app.screen.ActionItem;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.MenuLayout;
import app.screen.Widget;
import app.ui.callback.ExtendedPainter;
import app.ui.callback.Painter;
import app.core.geom.Size;
import app.core2.TimerToken;
import app.core2.TimerThread;
import app.core2.KeyFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Carousel extends ComponentContainer implements Painter, CommandListener2, KeyFilter
{
	public static boolean	firstRun	= true;
	public boolean visible = true;
	protected final String componentName()
	{
		return "Carousel";
	}
	private AppScreen			screen;
	private Vector				listeners;
	private Widget[]			widgets;
	private CarouselLayout		layout3;
	private String				name;
	ComponentContainer			compsLayer;
	ComponentContainer			compsPrevLayer;
	int							currentIndex;
	int							nextIndex;
	int							prevIndex;
	public int					scrollOffset;
	public int					focusIndex;
	private Widget				focused;
	public Component			previousView;
	public boolean				busy;
	private PropertyStore		stateStore;
	public boolean				hasBeenShown;
	private int					animDuration;
	private TimerToken			scheduledTask;
	private Command2			savedPrimary;
	private Command2			savedSecondary;
	private Command2			savedTertiary;
	private ActionItem	keyHandler;
	
	/**
	 * Widgets are built from the descriptors; the entry animation length comes from a separate key
	 * read in componentNames.
	 */
	public Carousel( String instanceName, Hashtable[] descriptors, AppScreen screen, Object context, PropertyStore store )
	{
		this.name = instanceName;
		this.stateStore = store;
		Widget[] w = Widget.createWidgets( descriptors, screen, context );
		int animTime = ResourceConfig.getInstance().getInt( "CarouselWait.animDuration" );
		init( w, screen, animTime );
	}

	/**
	 * Sets up the layout, the key handler and the widget components.
	 */
	private void init( Widget[] w, AppScreen s, int animTime )
	{
		listeners = null;
		animDuration = animTime;
		this.screen = s;
		setHighlighted( false );
		// Prev, current and next must be three different indexes, so fewer than three widgets is
		// rejected.
		if ( w == null || w.length < 3 )
		{
			throw new IllegalArgumentException( "The widgets array must contain at least 3 widgets" );
		}
		this.setFocusable( true );
		this.setOpaque( false );
		this.layout3 = SkinRenderer.createCarouselLayout( this );
		layout3.initLayers();
		this.setLayout( layout3 );
		this.keyHandler = new ActionItem( StringPool.getString( 2 ) );
		this.keyHandler.setListener( this );
		this.widgets = w;
		this.scheduledTask = new TimerToken( 1 );
		this.setWidgets( w );
		// The components layer is created by setWidgets, so it can only be placed after that call.
		this.handleTarget( "Comps", compsLayer );
	}
	
	/**
	 * Handle action.
	 */
	public final void onAction( ActionEvent event )
	{
		// A tap on a component makes it current before it is activated. The soft key leaves with
		// the exit animation.
		if ( event.getSource() instanceof CarouselComponent )
		{
			currentIndex = ((CarouselComponent) event.getSource()).index;
			activateFocused();
			event.consume();
		}
		else if ( event.getCommand() == keyHandler )
		{
			leave( false );
			event.consume();
		}
	}
	
	/**
	 * Places the component on the layer with the given id.
	 */
	public final void handleTarget( Object obj, Component component )
	{
		layout3.moveComponent( obj, component, this );
		this.addComponentAt( layout3.indexOfLayer( obj ), component );
	}
	
	/**
	 * Refresh all.
	 */
	public final void refreshAll()
	{
		for ( int i = 0; i < widgets.length; i++ )
		{
			widgets[ i ].onRefresh();
		}
	}
	
	/**
	 * Sets the anim duration.
	 */
	public final void setAnimDuration( int i )
	{
		animDuration = i;
	}

	/**
	 * Set current index.
	 */
	final void setCurrentIndex( int i )
	{
		// The three old highlights are cleared before the new trio is set. prevIndex and nextIndex
		// must therefore still be valid for the current components array.
		if ( this.currentIndex != -1 )
		{
			((CarouselComponent) layout3.components[ this.currentIndex ]).setUseFallback( false );
			((CarouselComponent) layout3.components[ this.currentIndex ]).setHighlighted( false );
			((CarouselComponent) layout3.components[ prevIndex ]).setHighlighted( false );
			((CarouselComponent) layout3.components[ nextIndex ]).setHighlighted( false );
		}
		this.currentIndex = i;
		// movingIndex is the component drawn by paintBackground, so it follows the current index
		// when no slide is running.
		layout3.movingIndex = i;
		nextIndex = getNextIndex( this.currentIndex );
		prevIndex = getPrevIndex( this.currentIndex );
		((CarouselComponent) layout3.components[ prevIndex ]).setHighlighted( true );
		((CarouselComponent) layout3.components[ nextIndex ]).setHighlighted( true );
		((CarouselComponent) layout3.components[ this.currentIndex ]).setHighlighted( true );
		layout3.highlight( this.currentIndex );
	}
	
	/**
	 * Get next index.
	 */
	final int getNextIndex( int i )
	{
		i++;
		// Wraps around. With 5 widgets, 4 gives 0.
		if ( i >= widgets.length )
		{
			return 0;
		}
		return i;
	}
	
	/**
	 * Get prev index.
	 */
	final int getPrevIndex( int i )
	{
		i--;
		if ( i < 0 )
		{
			// Wraps around. With 5 widgets, 0 gives 4.
			return widgets.length - 1;
		}
		return i;
	}
	
	/**
	 * Shows the carousel and starts its entry animation.
	 */
	public final void componentNames()
	{
		// Each opening has the widgets read their data again (the phone data widget its battery,
		// signal and time).
		stopWidgets();
		setHighlighted( true );
		// previousView is the component that had the keys (the map), kept only when another
		// component has them, so re-entry never records the carousel itself; finishExit gives it
		// the keys back (the current component is the carousel from its creation on, so it was none).
		if ( screen.getSoftLabel() != this )
		{
			previousView = screen.getSoftLabel();
		}
		MainMenu menuView = (MainMenu) screen;
		// leave restores these three items: the first to the menu's first item, the second as the
		// command and the third as the title command.
		savedPrimary = menuView.getFirstItem();
		savedSecondary = menuView.getThirdItem();
		savedTertiary = menuView.getSecondItem();
		menuView.setCaption( StringPool.getString( 8 ) );
		screen.setCommand( keyHandler );
		// Starts on the focused widget's slot if it is still in the array, else on the current
		// index.
		int idx = currentIndex;
		if ( focused != null )
		{
			for ( int i = 0; i < widgets.length; i++ )
			{
				if ( focused == widgets[ i ] )
				{
					idx = i;
					break;
				}
			}
		}
		setCurrentIndex( idx );
		// The widgets take the slots of the new trio around idx.
		requestLayout();
		setVisible( this.visible );
		screen.addEffect( (Effect) this );
		Animation animation;
		(animation = layout3.resolveFocus( this, null, ResourceConfig.getInstance().getInt( "CarouselEntry.animDuration" ), (byte) 0 )).start();
		screen.setCurrentComponent( this );
		screen.setSoftLabel( this );
		firstRun = false;
	}
	

	/** True while the carousel is shown (the screen's current component). */
	public final boolean isOpen()
	{
		return screen.getCurrentComponent() == this;
	}

	/**
	 * Leave.
	 */
	public final void leave( boolean flag )
	{
		// A pending tick must not fire after leaving. scheduleTick treats a null token as nothing
		// pending.
		TimerThread.cancel( scheduledTask );
		scheduledTask = null;
		((MainMenu) screen).setFirstItem( savedPrimary );
		screen.setCommand( savedSecondary );
		screen.setTitleCommand( savedTertiary );
		// true exits at once without animation. false runs the exit animation, and accepts calls
		// finishExit when it ends.
		if ( flag )
		{
			compsPrevLayer = null;
			finishExit();
			screen.setCurrentComponent( this );
		}
		else
		{
			screen.addEffect( (Effect) this );
			Animation animation;
			(animation = layout3.resolveFocus( this, null, ResourceConfig.getInstance().getInt( "CarouselEntry.animDuration" ), (byte) 1 )).start();
		}
	}
	
	/**
	 * Finish exit.
	 */
	public final void finishExit()
	{
		// Mode 2 also sets the screen's input lock to 2.
		notifyListeners( 2 );
		setHighlighted( false );
		screen.removeEffect( (Effect) this );
		// A disabled focused widget keeps the soft label. Otherwise it goes back to the view shown
		// before entry, but only if the carousel is still current.
		if ( focused != null && !focused.isEnabled() )
		{
			screen.setSoftLabel( (Component) focused );
		}
		else if ( screen.getCurrentComponent() == this )
		{
			screen.setSoftLabel( previousView );
		}
		layout3.cancelAnimations();
	}
	
	/**
	 * Schedule tick.
	 */
	final void scheduleTick()
	{
		// The per-frame effect stops once an animation ends. A duration of 0 means no tick is
		// scheduled.
		screen.removeEffect( (Effect) this );
		if ( scheduledTask != null )
		{
			TimerThread.cancel( scheduledTask );
			scheduledTask = null;
		}
		if ( animDuration != 0 )
		{
			scheduledTask = TimerThread.schedule( scheduledTask, this, animDuration );
		}
	}
	
	/**
	 * Replace widgets.
	 */
	public final void replaceWidgets( Widget[] w )
	{
		setWidgets( w );
		// prevIndex and nextIndex must index the new array before setCurrentIndex clears
		// highlights. Example: with 4 new widgets, prev is 3 and next is 1.
		prevIndex = getPrevIndex( 0 );
		nextIndex = getNextIndex( 0 );
		currentIndex = 0;
		setCurrentIndex( 0 );
		// The old layer is re-added under the new one so the replace animation can slide both.
		removeComponent( compsPrevLayer );
		handleTarget( "CompsPrev", compsPrevLayer );
		handleTarget( "Comps", compsLayer );
		screen.setCurrentComponent( this );
		screen.addEffect( (Effect) this );
		Animation animation;
		(animation = layout3.resolveFocus( this, null, ResourceConfig.getInstance().getInt( "CarouselReplace.animDuration" ), (byte) 2 )).start();
	}
	
	/**
	 * Slide.
	 */
	private void slide( int i )
	{
		layout3.createLayers( i );
		screen.addEffect( (Effect) this );
	}
	
	/**
	 * Animate.
	 */
	public final boolean animate()
	{
		boolean flag;
		// True while the layout advanced any animation this frame.
		return flag = false | layout3.accepts( (Effect) this );
	}
	
	/**
	 * Get position.
	 */
	public final int getPosition()
	{
		return layout3.getScrollPosition();
	}
	
	/**
	 * Notify listeners.
	 */
	final void notifyListeners( int i )
	{
		// The input lock is set even when there are no listeners.
		screen.setInputLock( i );
		if ( listeners == null )
		{
			return;
		}
		// The bottom edge of the carousel's background: y 0, height 100 and bgOffset -100 (closed)
		// give 0.
		int offset = getY() + getHeight() + layout3.bgOffset;
		Enumeration enumeration = listeners.elements();
		while ( enumeration.hasMoreElements() )
		{
			ExtendedPainter painter = (ExtendedPainter) enumeration.nextElement();
			if ( i == 0 )
			{
				painter.setSize( offset );
			}
			else if ( i == 1 )
			{
				;
			}
			else if ( i == 2 )
			{
				painter.restoreContent();
			}
		}
	}
	
	/**
	 * Returns the widgets.
	 */
	public final Widget[] getWidgets()
	{
		return widgets;
	}
	
	/**
	 * Activate focused.
	 */
	private void activateFocused()
	{
		TimerThread.cancel( scheduledTask );
		scheduledTask = null;
		// Selecting the widget that already has focus drops the focus, leaves and forgets the
		// stored id.
		if ( widgets[ currentIndex ] == focused )
		{
			focused = null;
			screen.setWidget( (Widget) null );
			leave( false );
			stateStore.remove( name );
			return;
		}
		// If the widget handles selection itself, busy blocks further key input. Otherwise it
		// receives focus.
		if ( !widgets[ currentIndex ].startSelection( this ) )
		{
			requestFocus( widgets[ currentIndex ] );
		}
		else
		{
			busy = true;
		}
	}
	
	/**
	 * Calc preferred size.
	 */
	protected final Size computeLayoutSize()
	{
		return layout3.calcPreferredSize( this );
	}
	
	/**
	 * Adds the listener.
	 */
	public final void addListener( ExtendedPainter painter )
	{
		if ( listeners == null )
		{
			listeners = new Vector<>();
		}
		listeners.addElement( painter );
	}
	
	/**
	 * Removes the listener.
	 */
	public final void removeListener( ExtendedPainter painter )
	{
		listeners.removeElement( painter );
	}
	
	/**
	 * Paint overlay.
	 */
	public final void paintOverlay( Widget widget )
	{
		// The stored id is removed when the widget is not the focused one; then focus is cleared.
		if ( widget != focused )
		{
			stateStore.remove( name );
		}
		focused = null;
		notifyWidgetListeners( widget, 2 );
	}
	
	/**
	 * Paint background.
	 */
	public final void paintBackground( Widget widget )
	{
		notifyWidgetListeners( widget, 0 );
	}
	
	/**
	 * Paint foreground.
	 */
	public final void paintForeground( Widget widget )
	{
		notifyWidgetListeners( widget, 1 );
	}
	
	/**
	 * Leaves the carousel if it is done and nothing is animating.
	 */
	public final boolean onTimer( int i )
	{
		if ( isReady() && ! layout3.isAnimating() )
		{
			leave( false );
		}
		// Always returns false, whether or not the carousel left.
		return false;
	}
	
	/**
	 * Sets the visible.
	 */
	public final void setVisible( boolean flag )
	{
		this.visible = flag;
		// The visible flag also chooses the day or night theme in the layout.
		layout3.applyTheme( flag );
		for ( int i = 0; i < widgets.length; i++ )
		{
			widgets[ i ].setDayMode( visible );
		}
	}
	
	/**
	 * Has each widget read its data again (Widget.onInit); the carousel's opening calls it.
	 */
	public final void stopWidgets()
	{
		for ( int i = 0; i < widgets.length; i++ )
		{
			widgets[ i ].onInit();
		}
	}
	
	/**
	 * Broadcast.
	 */
	public final void broadcast( Object obj )
	{
		for ( int i = 0; i < widgets.length; i++ )
		{
			widgets[ i ].setData( obj );
		}
	}
	
	/**
	 * Hide focused.
	 */
	public final void hideFocused()
	{
		// Only acts when either flag bit 0x20 or bit 1 of the anchor is set.
		if ( focused != null && ((focused.resolveAnchor() & 0x20) != 0 || (focused.resolveAnchor() & 1) != 0) )
		{
			focused.setHighlighted( false );
		}
	}
	
	/**
	 * Shows the focused widget again.
	 */
	public final void isDisplayable()
	{
		if ( focused != null && ((focused.resolveAnchor() & 0x20) != 0 || (focused.resolveAnchor() & 1) != 0) )
		{
			focused.setHighlighted( true );
		}
	}
	
	/**
	 * Update layout.
	 */
	protected final void updateLayout( boolean flag )
	{
		if ( flag )
		{
			hasBeenShown = true;
		}
		super.updateLayout( flag );
	}
	
	/**
	 * Layout container.
	 */
	protected final void doLayout()
	{
		layout3.layoutContainer( this );
	}
	
	/**
	 * Reload widgets.
	 */
	public final void reloadWidgets( Widget[] w )
	{
		// Dropping the old layer before setWidgets leaves compsPrevLayer null, so nothing from the
		// old set remains.
		removeComponent( compsLayer );
		compsLayer = null;
		setWidgets( w );
		currentIndex = 0;
		prevIndex = getPrevIndex( currentIndex );
		nextIndex = getNextIndex( currentIndex );
		handleTarget( "Comps", compsLayer );
	}
	
	/**
	 * Notify widget listeners.
	 */
	private void notifyWidgetListeners( Widget widget, int i )
	{
		if ( listeners == null )
		{
			return;
		}
		for ( Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); )
		{
			Painter painter = (Painter) enumeration.nextElement();
			if ( i == 0 )
			{
				painter.paintBackground( widget );
			}
			else if ( i == 1 )
			{
				painter.paintForeground( widget );
			}
			else if ( i == 2 )
			{
				painter.paintOverlay( widget );
			}
		}
	}
	
	/**
	 * Sets the focused.
	 */
	public final void setFocused( Widget focused )
	{
		this.focused = focused;
	}
	
	/**
	 * Paint.
	 */
	public final void paint( Canvas2 canvas )
	{
		// The layers first (the background would hide it); the centre widget's name is drawn over
		// them, only while the carousel is shown.
		super.paint( canvas );
		if ( ! isHighlighted() )
		{
			return;
		}
		// A paint failure is printed and does not stop the rest of the frame.
		try
		{
			SkinRenderer.drawCarouselLabel( canvas,  (CarouselComponent) layout3.components[ layout3.movingIndex ] );
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Request focus.
	 */
	public final void requestFocus( Widget widget )
	{
		// Focusing a different visible widget first starts the exit animation.
		if ( widget != focused && widget.visible )
		{
			leave( false );
		}
		boolean flag = widget.isDisplayable();
		// Only a displayable widget with a non-null id is stored. restoreFocus looks it up by that
		// id.
		if ( widget != focused && flag && widget.getWidgetId() != null )
		{
			stateStore.put( name, widget.getWidgetId() );
		}
		if ( flag )
		{
			focused = widget;
			screen.setWidget( focused );
			focused.animateShow( true );
		}
	}
	
	/**
	 * Restore focus.
	 */
	public final void restoreFocus()
	{
		String widgetId;
		// A missing or empty stored id is ignored. So is an id that matches no widget or the
		// widget already focused.
		if ( (widgetId = stateStore.get( name )) != null && widgetId.length() > 0 )
		{
			Widget widget = null;
			for ( int i = 0; i < widgets.length; i++ )
			{
				if ( widgetId.equals( widgets[ i ].getWidgetId() ) )
				{
					widget = widgets[ i ];
					break;
				}
			}
			if ( widget != null && widget != focused )
			{
				screen.setWidget( widget, false );
			}
		}
	}
	
	/**
	 * Handle navigation key.
	 */
	public final void onNavigate( int i )
	{
		// Keys are ignored while any animation runs or a widget handles a selection.
		if ( layout3.isAnimating() || busy )
		{
			return;
		}
		if ( AppScreen.keyLeft == i )
		{
			// Left slides with direction 1, so the previous widget moves into the center. Right
			// uses -1.
			slide( 1 );
		}
		else if ( AppScreen.keyRight == i )
		{
			slide( -1 );
		}
	}
	
	/**
	 * Handle select key.
	 */
	public final void onKeySelect( int i )
	{
		if ( layout3.isAnimating() || busy )
		{
			return;
		}
		if ( AppScreen.keyFire == i )
		{
			activateFocused();
		}
	}

	/**
	 * A key pressed while the carousel has the focus: left and right move between the widgets.
	 */
	public final void scrollTo( int keyCode )
	{
		onNavigate( keyCode );
		handled = AppScreen.keyLeft == keyCode || AppScreen.keyRight == keyCode;
	}

	/**
	 * A key released while the carousel has the focus: fire opens the widget in the centre.
	 */
	public final void scrollBy( int keyCode )
	{
		onKeySelect( keyCode );
		handled = AppScreen.keyFire == keyCode;
	}

	/**
	 * Builds a component for each widget on a new components layer.
	 */
	private void setWidgets( Widget[] newWidgets )
	{
		// The old layer becomes compsPrevLayer, which replaceWidgets animates out.
		compsPrevLayer = compsLayer;
		compsLayer = new ComponentContainer( new MenuLayout() );
		// The old widgets stop painting through this carousel before the array is swapped.
		for ( int i = 0; widgets != null && i < widgets.length; i++ )
		{
			widgets[ i ].removeListener( this );
		}
		widgets = newWidgets;
		layout3.components = new CarouselComponent[ newWidgets.length ];
		for ( int i = 0; i < widgets.length; i++ )
		{
			widgets[ i ].addListener( (Painter) this );
			widgets[ i ].setEventHandler( this );
			// Component i belongs to widget i. The layout and the index helpers rely on this.
			CarouselComponent component = SkinRenderer.createCarouselComponent( this, widgets[ i ], widgets[ i ].getNormalImage(), widgets[ i ].getSelectedImage(), i );
			layout3.components[ i ] = component;
			compsLayer.addComponent( component );
		}
		setVisible( visible );
		screen.setCurrentComponent( this );
	}
}
