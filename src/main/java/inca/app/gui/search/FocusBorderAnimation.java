package inca.app.gui.search;

import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.map.util.ImageLoader;
import app.screen.AppScreen;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.anim.Animation;
import app.core.geom.Size;

/**
 * Fading border image around text fields
 */
public final class FocusBorderAnimation extends Component implements KeyFilter {

	private AppScreen host;
	private Component target;
	
	/**
	 * Two frame sets by four corners, indexed in cornerNames order. Set 0 uses the "2.png" suffix
	 * and set 1 the ".png" suffix.
	 */
	private BaseImage[][] frames = new BaseImage[2][4];
	private Animation fader;
	
	// Margin between text fields border, and rectangle drawn around them
	private int margin = 10;
	// Offset to use to draw image corners
	private int offset;

	// Delay before the fade starts
	private int delay;

	private int frameIndex;

	// Images used for the corners
	private String[] cornerNames =
	{"fb_left_top", "fb_right_top", "fb_left_bottom", "fb_right_bottom"};
	private String[] cornerSuffixes = {"2.png", ".png"};

	/**
	 * Constructor
	 * 
	 * @param host Screen in which this component will add its animation
	 * @param target Component around which animation frame should be drawn
	 * @param delay	Unused; a fixed delay is always applied
	 */
	public FocusBorderAnimation(AppScreen host, Component target, int delay) {
		super();
		this.host = host;
		this.target = target;

		this.delay = 100;

		getResource().setPadding(0);
	}

	/**
	 * Draw frame image around target component
	 * @param g graphics
	 */
	public final void paintCorners(Canvas2 g) {
		// Nothing is drawn until the delay timeout has created the fader.
		if (target == null || fader == null) {
			return;
		}

		int x = getX() + margin;
		int y = getY() + margin;

		 // top-left corner
		g.drawImage(frames[frameIndex][0], x - offset, y - offset);

		// top-right corner
		g.drawImage(frames[frameIndex][1], x + target.getWidth() -
									 frames[frameIndex][1].getWidth() + offset + 12, y - offset);

		// bottom-left corner
		g.drawImage(frames[frameIndex][2], x - offset, y +
									 target.getHeight() - frames[frameIndex][2].getHeight() + offset + 10);

		// bottom-right corner
		g.drawImage(frames[frameIndex][3], x + target.getWidth() -
									 frames[frameIndex][3].getWidth() + offset + 12, y +
								 target.getHeight() - frames[frameIndex][3].getHeight() + offset + 10);
	}

	/**
	 * Start the animation
	 */
	public final void start() {
		// A component that is already attached is torn down before restarting.
		if (getParent() != null) {
			// Stops existing animation
			stopAnimation();
		}

		frameIndex = 0;
		System.out.println("Starting animation");

		// Preload images
		for (int i = 0; i < this.cornerNames.length; i++) {
			for (int j = 0; j < 2; j++) {
				frames[j][i] = ImageLoader.loadImage("/i/gui/general/" + cornerNames[i] +
													cornerSuffixes[j]);
			}
		}

		// Must be set before getPreferredSize below, which returns it. With margin 10 the box is
		// 32 wider and 30 taller than the target, and it is placed 16 left and 15 above.
		contentSize = new Size(target.getWidth() + ((margin + 6) << 1),
													 target.getHeight() + ((margin + 5) << 1));

		// Delay is always 100 from the constructor, so the timer path is taken.
		if (delay > 0) {
			TimerThread.schedule(0, this, delay);
		} else {
			host.addEffect(this);

			fader = Animation.create(margin, 0, 0xFA);
			fader.start();
		}

		host.addCustomLayer(this);
		
		setSize(getPreferredSize());
		setX(target.getAbsoluteX() - margin - 6);
		setY(target.getAbsoluteY() - margin - 5);
	}

	private void stopAnimation() {
		fader = null;
		host.removeEffect(this);
		host.removeCustomLayer(this);

		for (int i = 0; i < frames.length; i++) {
			frames[i] = new BaseImage[4];
		}
		host.revalidateNow();
	}

	/**
	 * Animation step
	 */
	public final boolean animate() {
		boolean finished = fader.isFinished();

		offset = fader.getValue();

		// Below half the margin the second frame set is used. It stays in use until start resets
		// frameIndex.
		if (offset < margin / 2) {
			frameIndex = 1;
		}

		// Returning false after teardown ends the stepping.
		if (finished) {
			stopAnimation();
			return false;
		}
		return true;
	}

	private Size contentSize;
	protected final Size computeSize() {
		return contentSize;
	}

	/**
	 * Callback called, when delay is finished
	 */
	public final boolean onTimer(int timerId) {
		host.addEffect(this);

		fader = Animation.create(margin, 0, 0xFA);
		fader.start();
		return false;
	};

}
