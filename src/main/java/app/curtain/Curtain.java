/*
 * Manages a sliding panel on a MainMenu screen. setContent installs a component, wrapping a
 * CurtainMenu in its CurtainBackdrop. open and close start a horizontal slide of that content plus
 * a vertical move of the background, and animate advances both each frame until finishAnimation
 * ends the run and tells Lifecycle listeners. The static current, previousContent and
 * previousEntry record the curtain whose content was showing when setCurrent ran. setActive(true)
 * borrows that content into this curtain's "PrevInternal" layer so both can slide together, and
 * setActive(false) hands it back. CurtainLayout reads the package-private fields to size and place
 * the layers.
 */
package app.curtain;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.anim.Animation;
import app.core.geom.Size;
import app.core.config.ResourceConfig;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.ui.callback.Lifecycle;

import java.util.Enumeration;
import java.util.Vector;

public final class Curtain extends ComponentContainer {

    private CurtainLayout layout2;
    /**
     * Set by CurtainLayout to the taller of content and previous content, plus the top and bottom
     * style offsets.
     */
    int height;  // height of curtain
    int width;
    /**
     * Style offset 0, read once in the constructor; CurtainLayout places content this far down.
     */
    int topPadding;

    public static final int DEFAULT_HEIGHT;
    public static final int MENU_DISPLAYED_ROWS;
    public static final int IMG_STEP_OPACITY;
    public static final int IMG_STEP_HEIGHT;
    public AnimatedItem background;
    private Component entry; // menu / placeholder component
    private MainMenu screen;
    private Vector listeners;
    /**
     * exiting is true for an opening run and false for a closing one, and picks the event that
     * finishAnimation and cancelAnimation fire; animating is what isDisplayable reports.
     */
    private boolean exiting, animating;
    public boolean shown;
    private Animation slideAnimation;
    /**
     * Despite its name, this drives the background's Y position, and it exists only when a run's
     * start and end heights differ.
     */
    Animation opacityAnimation;
    /**
     * True when startAnimation mirrored the slide; animate then places fromContent on the opposite
     * side.
     */
    private boolean reversed;
    /**
     * Snapshot owner written by setCurrent; previousContent below can only be non-null while this
     * is non-null, because both are set together from it.
     */
    private static Curtain current;
    Component content; // component - either shown or sliding in/out
    Component fromContent;
    private Component slidingContent;
    /**
     * Soft label captured by open and put back by finishAnimation at the end of a close.
     */
    private Component savedFocus;

    private static Component previousContent;
    private static Component previousEntry;


    protected final String componentName() {
        return "Curtain";
    }

    public Curtain(MainMenu screen) {
        layout2 = new CurtainLayout(this);
        setLayout(layout2);
        listeners = null;
        this.screen = screen;
        setSelectable(false);
        setScrollable(false);
        setVisible(false);
        setAutoFocus(true);
        entry = null;

        background = new AnimatedItem();
        setNamedContent("CurtainBg", background);
        width = Display2.getInstance().getWidth();

        topPadding = getStyle().getOffset(0);
        getStyle().getOffset(1);
        fromContent = slidingContent = null;
        animating = false;
    }

    /**
     * Nothing happens when in is already the content, or is a CurtainMenu whose parent is the
     * content, meaning its backdrop is already installed; otherwise any running animation is
     * cancelled and the content is replaced.
     */
    public final void setContent(Component in) {
        if (in != null && content != null
                && ((in instanceof CurtainMenu && in.getParent() == content)
                || in == content)) {
        } else {
            cancelAnimation();
            // Before the old content is removed, setCurrent(this) snapshots it as previousContent
            // so open can slide it out; this happens when only one screen is stacked or the
            // content is still attached here.
            if (ScreenManager.getStackSize() == 1
                    || content != null && content.getParent() == this) {
                setCurrent(this);
            }
            if (content != null) {
                removeComponent(content);
            }
            // A CurtainMenu becomes the entry and is shown through a backdrop that is created once
            // and kept on the menu, so later calls reuse it.
            if (in instanceof CurtainMenu) {
                CurtainMenu menu = (CurtainMenu) in;
                setEntry(menu);
                if (menu.backdrop == null) {
                    menu.backdrop = new CurtainBackdrop(menu);
                }
                content = menu.backdrop;
            } else {
                content = in;
            }
            setNamedContent("Internal", content);

            updateLayout(true);
        }
    }

    /**
     * Moves listener registration from the old CurtainMenu entry to the new one, so the old menu
     * stops receiving start4 and stop calls, then shows the new entry's soft label.
     */
    public final void setEntry(Component newEntry) {
        if (entry != null && entry instanceof CurtainMenu) {
            removeListener((CurtainMenu) entry);
        }
        entry = newEntry;
        if (entry != null && entry instanceof CurtainMenu) {
            addListener((CurtainMenu) entry);
        }
        screen.setSoftLabel(newEntry);
    }

    /**
     * Shows the curtain at once: finishAnimation runs immediately with exiting true, so listeners
     * get start4 and the frame effect is removed.
     */
    public final void show() {
        animating = false;
        exiting = true;
        setVisible(true);
        finishAnimation();
        if (entry != null) {
            screen.setSoftLabel(entry);
            entry.setAutoFocus(true);
        }
    }

    public final void open() {
        // Without content there is nothing to slide. The slide always runs from width to 0.
        if (content == null) return;
        savedFocus = screen.getSoftLabel();
        validate();

        Component previousContent1 = previousContent != null ? previousContent : null;
        animating = true;
        exiting = true;
        setVisible(true);
        int h1, h2, slideFrom = width, slideTo = 0;
        h1 = height;
        h2 = 0;
        // With previous content the background starts at the height difference: height 200 and a
        // previous preferred height of 150 give h1 = 50, h2 = 0, while a previous height of 250
        // gives h1 = 0, h2 = 50. Without previous content the background moves from height to 0.
        if (previousContent != null) {
            h2 = height;
            h1 = previousContent.getPreferredHeight();
            h2 = h2 - h1;
            h1 = Math.max(h2, 0);
            h2 = Math.max(-h2, 0);
        }

        // reverse is true when there is no previous content or input is still enabled; night mode
        // flips it again in startAnimation.
        startAnimation(previousContent1, content, ResourceConfig.getInstance().getInt("CurtainEntry.animDuration"),
                previousContent1 == null || AppScreen.isInputEnabled(), slideFrom, slideTo, h1, h2);
        if (entry != null) {
            screen.setSoftLabel(entry);
            entry.setAutoFocus(true);
        }
        // notifyListeners ignores event 1, so listeners hear of the opening only when its
        // animation finishes.
        notifyListeners(1);
        AppScreen.setInputEnabled(false);
    }

    /**
     * argMutated true hides the curtain and cancels any animation at once. Otherwise the content
     * slides from 0 to -width and the background from 0 to height before finishAnimation hides it.
     * When a curtain is current, setCurrent(null) clears the snapshot, so a later setActive has
     * nothing to borrow.
     */
    public final void close(boolean argMutated) {
        if (current != null) {
            setCurrent(null);
        }
        if (argMutated) {
            setVisible(false);
            cancelAnimation();
        } else {
            animating = true;
            exiting = false;
            if (entry != null) {
                entry.setPainted(true);
            }

            int slideFrom = 0;
            int slideTo = -width;
            startAnimation(null, content, ResourceConfig.getInstance().getInt("CurtainExit.animDuration"), false, slideFrom, slideTo, 0, height);
            notifyListeners(2);
        }
    }

    /**
     * Builds both animations and applies their first values immediately. In night mode reverse is
     * inverted, and reversed negates both slide endpoints: with width 240, an opening runs 240 to
     * 0, or -240 to 0 when reversed. An existing animation is replaced by one starting at its
     * current value, so a reversal does not jump, but a current value of 0 is taken as not started
     * and the requested start is used. The curtain is added as a screen effect only when an
     * animation is newly created.
     */
    private void startAnimation(Component from, Component to, int duration, boolean reverse, int slideFrom, int slideTo, int startHeight, int endHeight) {
        reversed = SkinRenderer.getInstance().isNightMode() ? !reverse : reverse;
        fromContent = from;
        slidingContent = to;
        // Borrows the previous content into this curtain before it is made visible and painted.
        setActive(true);
        if (previousContent != null) {
            previousContent.setVisible(true);
            previousContent.setPainted(true);
            if (previousEntry != null) {
                previousEntry.setPainted(true);
            }
        }
        if (startHeight != endHeight) {
            if (opacityAnimation == null) {
                opacityAnimation = Animation.create(startHeight, endHeight, duration);
                screen.addEffect(this);
            } else {
                int currentValue = opacityAnimation.getValue();
                if (currentValue == 0) currentValue = startHeight;
                opacityAnimation = Animation.create(currentValue, endHeight, duration);
            }
        }
        if (slideAnimation == null) {
            slideAnimation = Animation.create((reversed ? -1 : 1) * slideFrom, (reversed ? -1 : 1) * slideTo, duration);
            screen.addEffect(this);
        } else {
            int currentValue = slideAnimation.getValue();
            if (currentValue == 0) currentValue = (reversed ? -1 : 1) * slideFrom;
            // If a slide is already running, the new slide goes from the current offset to the
            // requested target.
            slideAnimation = Animation.create(currentValue, (reversed ? -1 : 1) * slideTo, duration);
        }
        if (opacityAnimation != null) {
            opacityAnimation.start();
            background.setY(opacityAnimation.getValue());
        }
        if (slideAnimation != null) {
            slideAnimation.start();
            slidingContent.setX(slideAnimation.getValue());
        }
    }

    /**
     * Each frame copies the animation values onto the background's Y and the sliding content's X.
     * fromContent sits one of its widths away: offset 100 with width 240 and not reversed puts it
     * at x = -140, so the two panels move together. isFinished is stored in the *Running flags,
     * and a finished animation gets its final value applied once before it is dropped.
     */
    public final boolean animate() {
        boolean b = super.animate();
        boolean opacityAnimRunning = false, slideAnimRunning = false;
        if (opacityAnimation != null) {
            opacityAnimRunning = opacityAnimation.isFinished();
            background.setY(opacityAnimation.getValue());
            if (opacityAnimRunning) opacityAnimation = null;
            b = true;
        }
        if (slideAnimation != null) {
            slideAnimRunning = slideAnimation.isFinished();
            slidingContent.setX(slideAnimation.getValue());
            if (fromContent != null) {
                int fromWidth = fromContent.getWidth();
                int offset = slideAnimation.getValue();
                fromContent.setX(offset + (reversed ? 1 : -1) * fromWidth);
            }
            if (slideAnimRunning) slideAnimation = null;
            b = true;
        }
        if (screen.getFocusedComponent() != null
                && (screen.getFocusedComponent().getFlags() & 2) != 0) {
            screen.getScheduler().addEffect(this);
        }

        // finishAnimation comes one frame after the last animation ends: on the frame it finishes
        // its flag is true and blocks the call, and on the next frame both are null and both flags
        // are false.
        if (opacityAnimation == null
                && slideAnimation == null
                && !slideAnimRunning && !opacityAnimRunning
                )
            finishAnimation();
        return b;
    }

    /**
     * Removes the frame effect and hands back borrowed content. Opening runs then send start4
     * (event 3); closing runs hide the curtain, restore the soft label saved by open and send stop
     * (event 4).
     */
    private void finishAnimation() {
        screen.removeEffect(this);
        setActive(false);
        screen.onClose(this);
        screen.refresh();
        if (exiting) {
            notifyListeners(3);
        } else {
            setVisible(false);
            screen.setSoftLabel(savedFocus);
            notifyListeners(4);
        }
        animating = false;
    }

    /**
     * With true, previousContent moves from the current curtain into this one's "PrevInternal"
     * layer and a Lifecycle previous entry is registered as a listener; with nothing to borrow,
     * the style background is cleared and the own background shown. With false, the borrow is
     * undone and the content returns to the other curtain's "Internal" layer.
     */
    public void setActive(boolean newState) {
        Curtain cur = current;
        final Component prevContent = Curtain.previousContent;
        Component prevEntry = Curtain.previousEntry;
        if (newState) {
            if (prevContent != null) {
                // cur is non-null here because setCurrent sets previousContent only from a
                // non-null current.
                cur.removeComponent(prevContent);
                setNamedContent("PrevInternal", prevContent);
                if (prevEntry instanceof Lifecycle) {
                    addListener((Lifecycle) prevEntry);
                }
            } else {
                getStyle().setBackground((BaseImage) null);
                background.setVisible(true);
            }
            updateLayout(true);
        } else {
            if (prevContent != null) {
                if (prevEntry instanceof Lifecycle) {
                    removeListener((Lifecycle) prevEntry);
                }
                if (cur != null && cur != this) {
                    removeComponent(prevContent);
                    cur.setNamedContent("Internal", prevContent);
                    cur.content = prevContent;
                }
            } else if (fromContent != null && fromContent != content && fromContent.getParent() == this) {
                // Borrowed from a curtain no longer current (setCurrent(null) came in between):
                // it goes, instead of staying drawn over this curtain's content.
                removeComponent(fromContent);
            }
            updateLayout(true);
            slidingContent = fromContent = null;
        }
    }

    public final Component getContent() {
        return content;
    }

    public final Size computeLayoutSize() {
        return new Size(width, height);
    }

    /**
     * The vector is created on first use; duplicates are not checked, so a listener added twice is
     * called twice.
     */
    public final void addListener(Lifecycle listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    private void removeListener(Lifecycle listener) {
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }

    /**
     * Events 1 and 2 call nothing, event 3 calls start4 and event 4 calls stop on each listener in
     * insertion order, and other values are ignored.
     */
    private void notifyListeners(int event) {
        if (listeners == null) return;

        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            Lifecycle l = (Lifecycle) e.nextElement();
            if (event == 1 || event == 2) {
            } else if (event == 3) {
                l.start4();
            } else if (event == 4) {
                l.stop();
            }
        }
    }

    public final void reset() {
        cancelAnimation();
    }

    /**
     * Makes the content visible again, sets the soft label to null and then back to the entry, and
     * turns on the entry's auto-focus.
     */
    public final void restore() {
        if (content != null) {
            content.setVisible(true);
        }
        if (entry != null) {
            screen.setSoftLabel(null);
            screen.setSoftLabel(entry);
            entry.setAutoFocus(true);
        }
    }

    /**
     * Acts only while an animation exists. It snaps the sliding content back to x 0, hands back
     * borrowed content and fires the same end event as finishAnimation, but does not restore the
     * saved soft label.
     */
    public final void cancelAnimation() {
        if (opacityAnimation != null || slideAnimation != null) {
            screen.removeEffect(this);
            if (slidingContent != null) {
                slidingContent.setX(0);
            }
            setActive(false);
            opacityAnimation = null;
            slideAnimation = null;
            if (exiting) {
                notifyListeners(3);
            } else {
                setVisible(false);
                notifyListeners(4);
            }
            animating = false;
        }
    }

    /**
     * Cancelling on detach removes this curtain from the screen's effects and returns any borrowed
     * content.
     */
    protected final void onDetach() {
        super.onDetach();
        cancelAnimation();
    }

    /**
     * The content's visibility follows the curtain's.
     */
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (content != null) {
            content.setVisible(visible);
        }
    }

    /**
     * Snapshots the given curtain's content and entry as the previous pair, and null clears all
     * three. Later changes to that curtain's content do not update the snapshot.
     */
    public static void setCurrent(Curtain component) {
        current = component;
        previousContent = previousEntry = null;
        if (current != null) {
            previousContent = current.content;
            previousEntry = current.entry;
        }
    }

    public static Component getPreviousContent() {
        return previousContent;
    }

    protected final void updateLayout(boolean force) {
        if (force) {
            shown = true;
        }
        super.updateLayout(force);
    }

    /**
     * True from open or close until their animation finishes or is cancelled.
     */
    public final boolean isDisplayable() {
        return animating;
    }

    /**
     * Lets CurtainLayout assign the component to the named layer, then adds it at the index the
     * layout gives for that layer.
     */
    private void setNamedContent(String name, Component component) {
        layout2.moveComponent(name, component, this);
        super.addConstrained(layout2.indexOfLayer(name), component);
    }

    static {
        // The size constants are read from the resource config once, when the class loads.
        ResourceConfig res = ResourceConfig.getInstance();
        DEFAULT_HEIGHT = res.getInt("Curtain.DEFAULT_HEIGHT");
        MENU_DISPLAYED_ROWS = res.getInt("Curtain.MENU_DISPLAYED_ROWS");
        res.getInt("Curtain.ENTRY_STEP");
        IMG_STEP_OPACITY = res.getInt("Curtain.IMG_STEP_OPACITY");
        IMG_STEP_HEIGHT = res.getInt("Curtain.IMG_STEP_HEIGHT");
        current = null;
        previousContent = previousEntry = null;
    }

}
