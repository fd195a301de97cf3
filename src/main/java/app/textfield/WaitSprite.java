package app.textfield;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.Scheduler;
import app.map.util.ImageLoader;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;

/**
 * An instance of this class represents an animated sprite image, which
 * displays a wait symbol in a screen. In each frame, it updates and paints
 * the next sprite.
 */
public final class WaitSprite extends Component implements KeyFilter {

    // background image
    private BaseImage background;

    // sprite image
    private BaseImage sprite;

    // time to wait for changing frame 
    private int frameDelay;

    // frame index
    private int frameIndex;

    // last frame index
    private int lastFrame;

    // sprite frame size
    private int frameSpan;

    // vertical ?
    private int vertical;

    // sprite size
    private Size frameSize;

    // timer for frame moving
    private TimerToken timer;

    // running state
    private boolean running;

    // border space currently added to each side by setWidth
    private int borderSpace;


    /**
     * Returns the name of this UI component.
     * @return  the name
     */
    protected final String getTypeName() {
        return("WaitSprite");
	}

    /**
     * Constructs a new instance of WaitSprite, depending on the
     * defined style.
     * @param  style a style of the sprite image
     */
    public WaitSprite(int style) {

        // This constructor never sets a background, so paint never takes its background branch for
        // these instances.
        BaseImage background = null;
        BaseImage sprite = null;

        // selects style
        if (style == 0) {
            // Only styles 0 and 1 load a sprite. configure reads the sprite's size, so it needs a
            // non-null sprite.
            sprite = ImageLoader.loadImage("/i/general/wait_sprite_dark.png",
                false);
        } else if (style == 1) {
            sprite = ImageLoader.loadImage("/i/general/wait_sprite_bright.png",
                false);
        }

        this.configure(background, sprite,
            ResourceConfig.getInstance().getInt("WaitSprite.frames"),
            ResourceConfig.getInstance().getInt("WaitSprite.frameRate"));
    }

    /**
     * Constructs a new instance of WaitSprite with 13 frames and a frame
     * rate of 100.
     * @param  background the background image
     * @param  sprite the sprite image
     * @param  springes ignored
     * @param  frameRate ignored
     */
    public WaitSprite(BaseImage background, BaseImage sprite,
        int springes, int frameRate) {

        // Both int arguments are ignored; this constructor always uses 13 frames and a delay of
        // 100.
        this.configure(background, sprite, 13, 100);
    }

    /**
     * Configures the sprite image.
     * @param  background the background image
     * @param  sprite the sprite image
     * @param  springes the number of frames
     * @param  frameRate the frame rate for animation
     */
    private void configure(BaseImage background, BaseImage sprite,
        int springes, int frameRate) {

        // 0 for a vertical strip of frames, 1 for a horizontal one
        this.vertical = sprite.getHeight() > sprite.getWidth() ? 0 : 1;

        // the sprite image of whole animation
        this.sprite = sprite;

        // the background image
        this.background = background;

        // index of the last frame
        this.lastFrame = springes - 1;

        // initial frame index
        this.frameIndex = -1;

        // time for waitting each frame
        this.frameDelay = frameRate;

        // initial running state
        this.running = false;

        // A strip taller than it is wide counts as vertical, and a square one as horizontal. The
        // span uses integer division, so the frame count must not be zero and leftover pixels are
        // dropped: 130 pixels over 13 frames gives 10, and 135 over 13 also gives 10.
        if (this.vertical == 0) {
            // vertical sprite image

            // each frame's height
            this.frameSpan = this.sprite.getHeight() / springes;

            // re-arranges the frame size
            this.frameSize = new Size(this.sprite.getWidth(), this.frameSpan);

        } else {
            // horizontal sprite image

            // each frame's width
            this.frameSpan = this.sprite.getWidth() / springes;

            // re-arranges the frame size
            this.frameSize = new Size(this.frameSpan, this.sprite.getHeight());
        }
    }

    /**
     * Reads the strip as frames stacked top to bottom (true) or side by side (false), whatever
     * its shape.
     */
    public final void setVertical(boolean value) {
        int frames = this.lastFrame + 1;
        this.vertical = value ? 0 : 1;
        this.frameSpan = (value ? this.sprite.getHeight() : this.sprite.getWidth()) / frames;
        this.frameSize = value ? new Size(this.sprite.getWidth(), this.frameSpan) : new Size(this.frameSpan, this.sprite.getHeight());
    }

    /** Starts (true) or stops (false) the frame animation. */
    public final void setAnimated(boolean animated) {
        if (animated) {
            start(true);
        } else {
            stopTimer();
        }
    }

    /** True while the animation's timer runs (between start and stopTimer). */
    public final boolean isRunning() {
        return this.timer != null;
    }

    /**
     * Starts the repeating sprite image animation.
     * @param  value ignored
     */
    public final void start(boolean value) {

        // running is set on every call, but a timer is scheduled only when none exists, so
        // repeated calls never stack timers.
        this.running = true;

        if (this.timer == null) {
            // creates a timer for changing each frame
            this.timer = TimerThread.schedule(0, this, this.frameDelay);
            // The id 0 passed to schedule comes back as the argument of onTick, which does not
            // read it.
            this.frameIndex = 0;
        }
    }

    /**
     * Stops the sprite image animation.
     */
    public final void stopTimer() {
        // stops the timer
        TimerThread.cancel(this.timer);
        this.timer = null;
        // A null timer lets start schedule again and lets paint show the background. An index of
        // -1 marks the stopped state.
        this.frameIndex = -1;
    }

    /**
     * Stops the animation when the component is unbound.
     */
    protected final void onDetach() {
        super.onDetach();
        // The timer is stopped on unbind so that no later tick repaints a detached component.
        this.stopTimer();
    }

    /**
     * The callback function of the timer. It serves trigging frame change.
     * @param  time the timer id
     * @return <code>true</code> to keep the timer running, otherwise
     *         <code>false</code>
     */
    public final boolean onTimer(int time) {

        // lastFrame is the frame count minus one. With 13 frames it is 12, so the modulo below
        // keeps the index between 0 and 12 while the animation runs.
        this.frameIndex++;

        // Returning true keeps the timer ticking. When the sprite is not running and the index
        // reaches lastFrame, the timer stops and a single final repaint follows.
        if (this.running || (this.frameIndex != this.lastFrame)) {
            // repeats
            this.frameIndex %= this.lastFrame + 1;

            // Repainting is skipped unless this component and all of its parents are ready.
            if (this.isReady()) {
                // repaints the current frame
                this.repaint();
            }

            return (true);
        } else {
            // one trip
            this.stopTimer();
            this.repaint();
        }

        return (false);
    }

    /**
     * Paints the current frame of the active sprite animation.
     * @param  comic the canvas where drawings will appear
     */
    public final void paint(Canvas2 comic) {

        // Centers the frame inside the component by halving the spare space: a width of 40 and a
        // frame of 10 give an offset of 15.
        int x = this.getX() + ((this.getWidth() - this.frameSize.getWidth()) >> 1);
        int y = this.getY() + ((this.getHeight() - this.frameSize.getHeight()) >> 1);

        // The source offset is negative so that the current frame lands at the origin: frame 3
        // with a span of 10 is drawn at -30.
        int srcX = 0, srcY = 0;
        int clipX, clipY, clipWidth, clipHeight;

        // moves the origin to the centered frame position
        comic.translate(x, y);

        if (this.timer == null && this.background != null) {
            // the component is not active and having a background
            // image, print the background image
            comic.drawImage(this.background, 0, 0);
            // The translation is undone before the early return, so the canvas origin is always
            // left as it was found.
            comic.translate(-x, -y);
            return;
        }

        // calculates the sprite frame position
        if (this.vertical == 0) {
            // vertical image
            srcY = -this.frameIndex * this.frameSpan;
        } else {
            // horizontal image
            srcX = -this.frameIndex * this.frameSpan;
        }

        // stores the last clipping parameters
        clipX = comic.getClipX();
        clipY = comic.getClipY();
        clipWidth = comic.getClipWidth();
        clipHeight = comic.getClipHeight();

        // updates the clipping from origin to each frame's size
        if (this.getWidth() > this.frameSize.getWidth()) {
            // The clip is narrowed to one frame only when the component is wider than a frame. The
            // restore step below uses the same test, so the two always stay paired.
            comic.clipRect(0, 0, this.frameSize.getWidth(),
                this.frameSize.getHeight());
        }

        // prints the image
        comic.drawImage(this.sprite, srcX, srcY);

        // restores the last clipping parameters
        if (this.getWidth() > this.frameSize.getWidth()) {
            comic.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // restores the origin
        comic.translate(-x, -y);
    }

    /**
     * Returns the size of this component's content.
     * @return the size of this component's content
     */
    protected final Size getContentSize() {
        return(this.frameSize);
    }

    /**
     * Returns the size of each sprite frame.
     * @return the size of each sprite frame
     */
    public final Size getPreferredSize() {
        return(this.frameSize);
    }

    /**
     * Sets this sprite's width to a specified value.
     * @param  value an integer giving the width in pixels
     */
    public final void setWidth(int value) {
        if (value != this.frameSize.getWidth()) {
            // updates the offsets of border
            Resource resource = this.getResource();
            // Half of the extra width is added to each side: a value of 50 with a frame width of
            // 30 adds 10 to both resource values. Only the change from the previously added amount
            // is applied, so repeated calls do not add more.
            int space = (value - this.frameSize.getWidth()) >> 1;

            resource.setValue(1, space - this.borderSpace + resource.getValue(1));
            resource.setValue(3, space - this.borderSpace + resource.getValue(3));
            this.borderSpace = space;

            this.updateLayout(true);
        }

        super.setWidth(value);
    }

    /**
     * Tests if this component can be displayed on the screen.
     * @return true if this component can be displayed on the screen
     */
    public final boolean isReady() {
        if (!this.isVisible()) {
            return (false);
        }

        Component parent;
        Scheduler scheduler = this.getScheduler();

        for (parent = this.getParent();
            parent != null; parent = parent.getParent()) {
            // The scheduler is exempt from the readiness check, so a scheduler that is not ready
            // does not block painting.
            if (!parent.isVisible() && parent != scheduler) {
                return (false);
            }
        }

        return (true);
    }
}
