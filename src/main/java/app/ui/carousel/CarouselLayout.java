/*
 * Lays out the carousel's layers and widget components, and runs its four animations. Entry and
 * exit bring the background and the widget layer down from above or lift them out; replace moves a
 * new widget layer up from below while the old layer leaves; slide moves the components one slot
 * sideways. layoutContainer computes five slot centres, positionComponents puts components in them
 * and positionLayers places the layers. Carousel starts an animation through resolveFocus or
 * createLayers, then calls accepts through its animate method until isAnimating is false. The
 * layout calls back into Carousel to change the centre index, notify listeners and finish an exit.
 */
package app.ui.carousel;

import app.core.config.ResourceConfig;
import app.core.resource.Resource;
import app.core.anim.Animation;
import app.core.animation.Effect;
import app.core.geom.Size;
import app.config.SkinRenderer;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.screen.LayeredLayout;
import app.textfield.AnimatedItem;

public final class CarouselLayout extends LayeredLayout
{
	/**
	 * Indexed like the carousel's widgets; Carousel.setWidgets builds a new array whenever the
	 * widgets change.
	 */
	protected CarouselComponent[]	components;
	private Carousel				carousel;
	private Animation				forwardAnim;
	private Animation				replaceAnim;
	/**
	 * A non-null horizontalAnim is what marks a slide as running; verticalAnim is always created
	 * and cleared with it.
	 */
	private SlideAnimation			horizontalAnim;
	private SlideAnimation			verticalAnim;
	private AnimatedItem			background;
	/**
	 * Set once per slide, when horizontal progress first reaches the slot distance, so the
	 * arriving centre is highlighted once and sized as focused from then on.
	 */
	private boolean					midpointReached;
	/**
	 * -1 brings the next widget to the centre, so everything moves left; 1 brings the previous
	 * one.
	 */
	private int						direction;
	/**
	 * Vertical offset of the background and the widget layer: minus the carousel height when
	 * closed, 0 when open.
	 */
	int								bgOffset;
	/**
	 * Slot centres 0 to 4: slots 1 to 3 are left, centre and right, and slots 0 and 4 lie one step
	 * beyond the sides for sliding.
	 */
	private int[]					xPositions;
	private int[]					yPositions;
	private int						progressX;
	private int						progressY;
	private int						replaceOffset;
	private boolean					reverse;
	/**
	 * Index of the component whose name Carousel.paint draws; during a slide it is the component
	 * arriving at the centre.
	 */
	int								movingIndex;
	/**
	 * Shared by all instances and read from the configuration only once; -1 means not loaded yet.
	 */
	private static int				carouselHeight	= -1;
	
	/**
	 * Creates a new CarouselLayout.
	 */
	public CarouselLayout( ComponentContainer container )
	{
		super( container );
		this.carousel = (Carousel) container;
		if ( carouselHeight == -1 )
		{
			carouselHeight = ResourceConfig.getInstance().getInt( "Carousel.h" );
		}
	}
	
	/**
	 * Creates the slot position arrays and the background layer.
	 */
	public final void initLayers()
	{
		xPositions = new int[ 5 ];
		yPositions = new int[ 5 ];
		reverse = false;
		// Closed until the entry animation brings the layers down from above.
		bgOffset = 0 - carouselHeight;
		background = new AnimatedItem();
		carousel.handleTarget( "BG", background );
	}
	
	/**
	 * Returns the layer ids.
	 */
	protected final Object[] getLayerIds()
	{
		Object[] ids;
		return ids = new Object[] { "BG", "CompsPrev", "Comps" };
	}
	
	/**
	 * Lays out the layers and computes the slot positions of the widgets.
	 */
	public final void layoutContainer( ComponentContainer container )
	{
		Size size = calcPreferredSize( container );
		if ( carousel.compsLayer != null )
		{
			carousel.compsLayer.setBounds( size );
		}
		if ( carousel.compsPrevLayer != null )
		{
			carousel.compsPrevLayer.setBounds( size );
		}
		background.setBounds( size );
		positionLayers();
		CarouselLayout layout = this;
		int maxWidth = 0;
		int maxHeight = 0;
		int maxFocusedHeight = 0;
		Resource resource = layout.carousel.getResource();
		// Slot spacing uses the largest unfocused size of any component; the centre slot's height
		// uses the largest focused height.
		for ( int index = 0; layout.components != null && index < layout.components.length; index++ )
		{
			layout.components[ index ].halfWidth( true );
			int focusedHeight;
			if ( (focusedHeight = layout.components[ index ].halfHeight( true ) << 1) > maxFocusedHeight )
			{
				maxFocusedHeight = focusedHeight;
			}
			int width = layout.components[ index ].halfWidth( false ) << 1;
			int height = layout.components[ index ].halfHeight( false ) << 1;
			if ( width > maxWidth )
			{
				maxWidth = width;
			}
			if ( height > maxHeight )
			{
				maxHeight = height;
			}
		}
		// Example: a display width of 240, side margins of 10 and a maxWidth of 40 give x1 30, x2
		// 120 and x3 210.
		layout.xPositions[ 1 ] = resource.getSize( 1 ) + maxWidth / 2;
		layout.xPositions[ 2 ] = Display2.getInstance().getWidth() / 2;
		layout.xPositions[ 3 ] = Display2.getInstance().getWidth() - resource.getSize( 3 ) - maxWidth / 2;
		layout.yPositions[ 1 ] = resource.getSize( 0 ) + maxHeight / 2;
		layout.yPositions[ 2 ] = resource.getSize( 0 ) + maxFocusedHeight / 2 + 10;
		layout.yPositions[ 3 ] = layout.yPositions[ 1 ];
		// The end slots mirror the centre across each side slot: in the example x0 = 30 - 90 = -60
		// and x4 = 210 + 90 = 300, both off screen. y0 and y4 sit as far from the side height as
		// the centre does, but on the other side.
		layout.xPositions[ 0 ] = layout.xPositions[ 1 ] - (layout.xPositions[ 2 ] - layout.xPositions[ 1 ]);
		layout.xPositions[ 4 ] = layout.xPositions[ 3 ] + (layout.xPositions[ 3 ] - layout.xPositions[ 2 ]);
		layout.yPositions[ 0 ] = layout.yPositions[ 1 ] - (layout.yPositions[ 2 ] - layout.yPositions[ 1 ]);
		layout.yPositions[ 4 ] = layout.yPositions[ 3 ] - (layout.yPositions[ 2 ] - layout.yPositions[ 3 ]);
		positionComponents();
	}
	
	/**
	 * Calc preferred size.
	 */
	public final Size calcPreferredSize( ComponentContainer container )
	{
		// Always the full display width by the configured carousel height, whatever the container.
		return new Size( Display2.getInstance().getWidth(), carouselHeight );
	}
	
	/**
	 * Creates the animation for the given type: 0 entry, 1 exit, 2 replace, 3 slide.
	 */
	public final Animation resolveFocus( Component component, Animation previous, int i, byte type )
	{
		Animation animation = null;
		switch ( type )
		{
		// bgOffset takes the target at once; each accepts step then overwrites it with the current
		// position.
		case 0:
			forwardAnim = animation = Animation.create( 0 - carousel.getHeight(), 0, i );
			bgOffset = forwardAnim.getTarget();
			reverse = false;
			break;
		// reverse makes accepts end this run with finishExit instead of scheduling the auto-leave
		// timer.
		case 1:
			forwardAnim = animation = Animation.create( 0, 0 - carousel.getHeight(), i );
			bgOffset = forwardAnim.getTarget();
			reverse = true;
			break;
		// replaceOffset grows from 0 to the carousel height, moving the old layer out upward and
		// the new one up into place.
		case 2:
			replaceOffset = (animation = Animation.create( 0, 0 + carousel.getHeight(), i )).getTarget();
			replaceAnim = animation;
			break;
		// Each slide covers one slot step. SlideAnimation runs to 115/100 of the distance and
		// back. The return value stays null, so createLayers starts both animations itself.
		case 3:
			horizontalAnim = new SlideAnimation( 0, xPositions[ 2 ] - xPositions[ 1 ], i, 115 );
			verticalAnim = new SlideAnimation( 0, yPositions[ 2 ] - yPositions[ 1 ], i, 115 );
			break;
		default:
			break;
		}
		return animation;
	}

	/**
	 * Advances the running animations; returns whether any ran.
	 */
	public boolean accepts( Effect effect )
	{
		// Each running animation is advanced on its own, so several can progress in one step.
		boolean flag = false;
		if ( horizontalAnim != null )
		{
			progressX = horizontalAnim.getProgress();
			progressY = verticalAnim.getProgress();
			// Example: with a spacing of 90, this passes on the first step at or past 90, while
			// the motion overshoots toward 103.
			if ( ! midpointReached && progressX >= horizontalAnim.getDistance() )
			{
				midpointReached = true;
				highlight( direction == -1 ? carousel.nextIndex : carousel.prevIndex );
			}
			positionComponents();
			// SlideAnimation.isFinished starts the return phase when the first phase ends, so it
			// is true only after both phases.
			if ( horizontalAnim.isFinished() )
			{
				horizontalAnim = null;
				verticalAnim = null;
				midpointReached = false;
				carousel.setCurrentIndex( direction == -1 ? carousel.nextIndex : carousel.prevIndex );
				carousel.scheduleTick();
			}
			flag = true;
		}
		if ( replaceAnim != null )
		{
			boolean replaceFinished = replaceAnim.isFinished();
			replaceOffset = replaceAnim.getPosition();
			positionLayers();
			if ( replaceFinished )
			{
				// The offset is reset so that positionLayers puts the new layer back at bgOffset.
				replaceOffset = 0;
				if ( carousel.compsPrevLayer != null )
				{
					carousel.compsPrevLayer.removeAll();
					carousel.removeComponent( carousel.compsPrevLayer );
				}
				replaceAnim = null;
				carousel.scheduleTick();
			}
			flag = true;
		}
		if ( forwardAnim != null )
		{
			boolean forwardFinished = forwardAnim.isFinished();
			bgOffset = forwardAnim.getPosition();
			positionLayers();
			carousel.notifyListeners( 0 );
			if ( forwardFinished )
			{
				forwardAnim = null;
				if ( ! reverse )
				{
					carousel.notifyListeners( 1 );
					carousel.scheduleTick();
				}
				else
				{
					carousel.finishExit();
				}
			}
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Cancel animations.
	 */
	final void cancelAnimations()
	{
		// Drops each animation without letting it run out; a running replace gets the same layer
		// cleanup here as in accepts.
		forwardAnim = null;
		horizontalAnim = null;
		verticalAnim = null;
		midpointReached = false;
		if ( replaceAnim != null )
		{
			replaceOffset = 0;
			if ( carousel.compsPrevLayer != null )
			{
				carousel.compsPrevLayer.removeAll();
				carousel.removeComponent( carousel.compsPrevLayer );
			}
		}
		replaceAnim = null;
		((CarouselComponent) components[ carousel.currentIndex ]).setUseFallback( false );
	}
	
	/**
	 * Returns whether an animation is running.
	 */
	public final boolean isAnimating()
	{
		boolean flag = false;
		if ( forwardAnim != null || horizontalAnim != null || replaceAnim != null )
		{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Gets the scroll position.
	 */
	final int getScrollPosition()
	{
		int i;
		// The bottom edge of the widgets' row: 0 while the carousel is closed (the row is above the
		// top, y -64 with height 64), its height while open.
		if ( replaceAnim != null )
		{
			// During a replace the widget layer's own y is shifted, so the carousel's y is used
			// instead.
			i = carousel.getY() + carousel.compsLayer.getHeight();
		}
		else
		{
			i = carousel.compsLayer.getY() + carousel.compsLayer.getHeight();
		}
		return i;
	}
	
	/**
	 * Highlight.
	 */
	final void highlight( int i )
	{
		((CarouselComponent) components[ i ]).setUseFallback( true );
	}
	
	/**
	 * Starts sliding in the given direction.
	 */
	public final boolean createLayers( int i )
	{
		// Example with five widgets, centre 0, next 1, previous 4 and i = -1: component 2 is
		// highlighted, so it shows as it enters from slot 4.
		direction = i;
		((CarouselComponent) components[ carousel.currentIndex ]).setUseFallback( false );
		if ( i == -1 )
		{
			((CarouselComponent) components[ carousel.getNextIndex( carousel.nextIndex ) ]).setHighlighted( true );
		}
		else
		{
			((CarouselComponent) components[ carousel.getPrevIndex( carousel.prevIndex ) ]).setHighlighted( true );
		}
		resolveFocus( carousel, null, ResourceConfig.getInstance().getInt( "CarouselMove.animDuration" ), (byte) 3 );
		horizontalAnim.start();
		verticalAnim.start();
		return true;
	}
	
	/**
	 * Apply theme.
	 */
	public final void applyTheme( boolean day )
	{
		SkinRenderer.applyCarouselImage( carousel, background, day );
		if ( day )
		{
			String color;
			// Day mode parses the colour as a hexadecimal string. titleColor is static, so it
			// applies to every CarouselComponent.
			CarouselComponent.titleColor = Integer.parseInt( color = (String) ResourceConfig.getInstance().getObject( "CarouselComponent.fgColor" ), 16 );
		}
		else
		{
			CarouselComponent.titleColor = ResourceConfig.getInstance().getNightInt( "CarouselComponent.fgColorNight" );
		}
	}
	
	/**
	 * Positions the components in their slots.
	 */
	private void positionComponents()
	{
		if ( components == null )
		{
			return;
		}
		if ( horizontalAnim != null )
		{
			int current = carousel.currentIndex;
			// Example with direction -1 and a spacing of 90: the centre moves from x 120 toward
			// 30, the right component moves to the centre, and the left one moves toward slot 0.
			// With three widgets the incoming and outgoing indexes are the same, and the incoming
			// assignment, made last, decides that component's place.
			movingIndex = direction == -1 ? carousel.nextIndex : carousel.prevIndex;
			int incoming = direction == -1 ? carousel.getNextIndex( movingIndex ) : carousel.getPrevIndex( movingIndex );
			int outgoing = direction == -1 ? carousel.prevIndex : carousel.nextIndex;
			int movingSlot = direction == -1 ? 3 : 1;
			int incomingSlot = direction == -1 ? 4 : 0;
			int outgoingSlot = direction == -1 ? 1 : 3;
			components[ current ].setX( xPositions[ 2 ] - components[ current ].halfWidth( false ) + direction * progressX );
			// The centre moves by -progressY and the arriving components by +progressY; because
			// the slots are mirrored, each ends at its neighbour slot's height.
			components[ current ].setY( yPositions[ 2 ] - components[ current ].halfHeight( false ) - progressY );
			// Once the midpoint has passed, the arriving component is centred on its focused size.
			components[ movingIndex ].setX( xPositions[ movingSlot ] - components[ movingIndex ].halfWidth( midpointReached ) + direction * progressX );
			components[ movingIndex ].setY( yPositions[ movingSlot ] - components[ movingIndex ].halfHeight( midpointReached ) + progressY );
			components[ outgoing ].setX( xPositions[ outgoingSlot ] - components[ outgoing ].halfWidth( false ) + direction * progressX );
			components[ outgoing ].setY( yPositions[ outgoingSlot ] - components[ outgoing ].halfHeight( false ) - progressY );
			components[ incoming ].setX( xPositions[ incomingSlot ] - components[ incoming ].halfWidth( false ) + direction * progressX );
			components[ incoming ].setY( yPositions[ incomingSlot ] - components[ incoming ].halfHeight( false ) + progressY );
		}
		else
		{
			// At rest only the centre and its two neighbours are placed; every other component
			// keeps its last coordinates.
			for ( int index = 0; index < components.length; index++ )
			{
				components[ index ].setYOffset( components[ index ].getDefaultY() );
			}
			components[ carousel.currentIndex ].setX( xPositions[ 2 ] - components[ carousel.currentIndex ].halfWidth( true ) );
			components[ carousel.currentIndex ].setY( yPositions[ 2 ] - components[ carousel.currentIndex ].halfHeight( true ) );
			components[ carousel.nextIndex ].setX( xPositions[ 3 ] - components[ carousel.nextIndex ].halfWidth( false ) );
			components[ carousel.nextIndex ].setY( yPositions[ 3 ] - components[ carousel.nextIndex ].halfHeight( false ) );
			components[ carousel.prevIndex ].setX( xPositions[ 1 ] - components[ carousel.prevIndex ].halfWidth( false ) );
			components[ carousel.prevIndex ].setY( yPositions[ 1 ] - components[ carousel.prevIndex ].halfHeight( false ) );
		}
	}
	
	/**
	 * Positions the layers.
	 */
	private void positionLayers()
	{
		if ( carousel.compsLayer != null )
		{
			carousel.compsLayer.setX( 0 );
			// Example with a height of 100 and bgOffset 0: during a replace the new layer goes
			// from y 100 to 0 while the old one goes from 0 to -100.
			int y = 0 - replaceOffset;
			y += bgOffset;
			if ( replaceAnim != null )
			{
				y += carousel.getHeight();
			}
			carousel.compsLayer.setY( y );
		}
		if ( carousel.compsPrevLayer != null )
		{
			carousel.compsPrevLayer.setX( 0 );
			carousel.compsPrevLayer.setY( 0 - replaceOffset );
		}
		background.setX( 0 );
		background.setY( bgOffset );
	}
}
