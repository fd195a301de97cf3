package app.core;

import app.core.animation.Effect;
import app.core.animation.EffectPlayer;
import java.util.Vector;

/**
 * Determines when an effect should be advanced and advances it.
 */
final class FrameRunner implements Effect {

    private final ComponentContainer registry;
    private EffectPlayer renderer;
    private Component start;
    private Component end;
    private boolean started;
    private ComponentContainer owner;
    private boolean finished;

    private Scheduler scheduler;

    /**
     * Constructor
     *
     * @param registry ComponentContainer holding the list of running effects
     * @param owner ComponentContainer in which the components are swapped
     * @param start Component shown when the effect starts
     * @param end Component shown when the effect ends
     * @param renderer EffectPlayer The player that makes the effect happen
     */
    public FrameRunner(ComponentContainer registry,
                       ComponentContainer owner, Component start, Component end,
                       EffectPlayer renderer) {
        this.registry = registry;
        this.started = false;
        this.finished = false;
        this.renderer = renderer;
        this.end = end;
        this.start = start;
        this.owner = owner;
        this.scheduler = owner.getScheduler();
    }

    /**
     * The first call sets up the renderer and registers this runner. It returns false once the
     * renderer reports no further step.
     */
    public final boolean animate() {
        if (!started) {
            renderer.setup(start, end);
            renderer.start();
            started = true;

            // Register this runner with the registry
            if (ComponentContainer.getTempListeners(registry) == null) {
                ComponentContainer.setTempListeners(registry, new Vector());
            }
            ComponentContainer.getTempListeners(registry).addElement(this);
        }

        boolean advanced = renderer.step();
        if (!advanced) {
            // Removed before stop so that stop sees the size without this runner and stops idling
            // when it was the last one.
            ComponentContainer.getTempListeners(registry).removeElement(this);
            stop();
        }

        return advanced;
    }

    public final void stop() {
        scheduler.removeEffect(this);
        // end is detached from any parent before it replaces start in owner.
        end.setParent(null);
        owner.swapComponent(start, end);
        renderer.finish();
        // The listener list exists only after advance has run, so stop needs a prior advance.
        if (ComponentContainer.getTempListeners(registry).size() == 0) {
            scheduler.stopIdle();
        }
        finished = true;
    }

    public final void paint(Canvas2 c) {
        renderer.paint(c);
    }

}
