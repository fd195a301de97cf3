package app.core.anim;

/**
 * Tween of an int from a start to a target value over a duration in milliseconds, driven by the
 * clock: getValue() reads the value for the current time once start() has run. Linear tweens move
 * at a constant rate; spline tweens ease in and out.
 */
public class Animation {
    private static final int LINEAR = 0;
    private static final int SPLINE = 1;

    private final int startValue;
    private final int target;
    private final int duration;
    private final int kind;
    private long startTime;
    private boolean started;

    protected Animation(int startValue, int target, int duration, int kind) {
        this.startValue = startValue;
        this.target = target;
        this.duration = duration;
        this.kind = kind;
    }

    /** Linear tween from startValue to target over duration ms. */
    public static Animation create(int startValue, int target, int duration) {
        return new Animation(startValue, target, duration, LINEAR);
    }

    public static Animation createLinear(int startValue, int target, int duration) {
        return new Animation(startValue, target, duration, LINEAR);
    }

    public static Animation createLinearMotion(int startValue, int target, int duration) {
        return new Animation(startValue, target, duration, LINEAR);
    }

    /** Tween that eases in and out (smooth step). */
    public static Animation createSplineMotion(int startValue, int target, int duration) {
        return new Animation(startValue, target, duration, SPLINE);
    }

    public static Animation of(int startValue, int target, int duration) {
        return new Animation(startValue, target, duration, LINEAR);
    }

    /** Starts (or restarts) the clock. */
    public void start() {
        startTime = System.currentTimeMillis();
        started = true;
    }

    /** True once the duration has passed since start(). Not started means not finished. */
    public boolean isFinished() {
        return started && System.currentTimeMillis() - startTime >= duration;
    }

    /**
     * The value for the current time: the start value before start(), the target once finished.
     */
    public int getValue() {
        if (!started) {
            return startValue;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (duration <= 0 || elapsed >= duration) {
            return target;
        }
        int range = target - startValue;
        if (kind == SPLINE) {
            // smooth step 3t^2 - 2t^3, in fixed point with t scaled to 1024
            long t = elapsed * 1024 / duration;
            long s = (3 * 1024 * t * t - 2 * t * t * t) / (1024 * 1024);
            return startValue + (int) (range * s / 1024);
        }
        return startValue + (int) (range * elapsed / duration);
    }

    public int getPosition() {
        return getValue();
    }

    public int currentValue() {
        return getValue();
    }

    public int position() {
        return getValue();
    }

    public int getTarget() {
        return target;
    }

    public int getStartValue() {
        return startValue;
    }
}
