/*
 * Keeps a static stack of screens and, separately, the one activated screen. pushScreen only adds
 * to the stack, activate runs the show lifecycle and retargets the notification queue, and
 * showScreen does both. Popping hides and pauses each removed screen but activates the new top
 * only when animated; otherwise current stays null and getCurrentScreen falls back to the top of
 * the stack. The transitioning flag and the overlay decide isInputEnabled.
 */
package app.screen;

import java.util.Stack;

public final class ScreenManager {

    private static AppScreen current = null;
    static DialogContainer overlay = null;

    static boolean skipBack = false;
    static boolean transitioning = false;

    private static Stack screenStack = new Stack();

    public static AppScreen getCurrentScreen() {
       // A closed current screen is handled as a pop-up, and its owner is returned instead.
       if (current != null && current.isClosed()) return ((PopUpScreen) current).getOwner();
        // After a pop without animation nothing is activated: the screen on top is the current one
        if (current == null && !screenStack.isEmpty()) return (AppScreen) screenStack.peek();
        return current;
    }

    public static AppScreen getVisibleScreen() {
        return current instanceof PopUpScreen ? ((PopUpScreen) current).getOwner() : current;
    }

    public static int getStackSize() {
        return screenStack.size();
    }

    static void showScreen(AppScreen s) {

        if (s == null) throw new IllegalArgumentException("null screen");

        pushScreen(s);
        activate(s);
    }

    public static void pushScreen(AppScreen s) {

        if (s == null) throw new IllegalArgumentException("null screen");

        screenStack.push(s);

        // onDestroy runs as the screen is stacked; the screen does not become current until
        // activate.
        s.onDestroy();
    }

    public static void popScreen(boolean animated)
    {
        popScreens(1, animated);
    }

    public static void popAll()
    {
        // Never animated, so no screen is activated afterwards.
        popScreens(screenStack.size(), false);
        skipBack = false;
    }

    /**
     * Searches from the top and pops only the screens above the match, leaving it on top: for a
     * stack A, B, C and A's tag, pops is 2. Without a match nothing is popped and false is
     * returned.
     */
    public static boolean popToScreen(int screenTag, boolean animated)
    {
        AppScreen screen = null;
        int pops = 0;
        for (int i = screenStack.size() - 1; i >= 0; --i)
        {
            AppScreen temp = (AppScreen) screenStack.elementAt(i);
            if (temp.screenIndex == screenTag)
            {
                screen = temp;
                break;
            }
            ++pops;
        }

        final boolean found = (screen != null);
        if (found)
        {
            skipBack = false;
            popScreens(pops, animated);
        }
        return found;
    }

    public static void showTopScreen()
    {
        if (screenStack.size() > 0)
        {
            AppScreen s = (AppScreen) screenStack.peek();
            // Skips reactivation when the top screen is already current.
            if (s != current) activate(s);
        }
    }

    public static AppScreen peekScreen()
    {
        return (AppScreen) screenStack.peek();
    }

    public static AppScreen findScreen(int screenTag)
    {
        for (int i = screenStack.size() - 1; i >= 0; --i)
        {
            AppScreen temp = (AppScreen) screenStack.elementAt(i);
            if (temp.screenIndex == screenTag) return temp;
        }

        return null;
    }

    /**
     * Shows the specified screen.
     */
    private static void activate(AppScreen s) {

        // Held true for the whole switch so isInputEnabled reports false in the meantime.
        transitioning = true;

        if (skipBack) s.resetTitle();

        // A closed screen counts as a pop-up: the outgoing screen is not hidden, and only the
        // notification on show is dismissed.
        boolean popup = s.isClosed();

        if (current != null) {
            if (popup) {
                NotificationQueue queue = NotificationQueue.getInstance();
                if (queue.current != null) queue.current.dismiss();
            } else {
                current.onHide();
            }
        }
        
        // A pop-up with nothing beneath it on the stack is handled as a full screen.
        if (popup && screenStack.size() <= 1) popup = false;
        
        current = s;

        if (current != null) {
            current.showDirect();
            skipBack = popup;
            current.onCreate();
            current.onResume();
        } else {
            skipBack = popup;
        }

        // Pop-ups leave the notification queue on the screen beneath them.
        if (!popup) NotificationQueue.getInstance().setScreen(getVisibleScreen());

        transitioning = false;
    }

    public static boolean isInputEnabled()
    {
        // When an overlay exists, it alone decides input.
        if (overlay != null) return overlay.isDisplayable();

        boolean enabled = !transitioning;
        if (current != null) enabled &= current.isInteractive();
        return enabled;
    }

    private static void popScreens(int count, boolean animated)
    {
        // A count larger than the stack is clamped, so popAll on an empty stack pops nothing.
        if (count > screenStack.size()) count = screenStack.size();
        for (int i = 0; i < count; ++i)
        {
            AppScreen s = (AppScreen) screenStack.pop();
            if (s == current)
            {
                s.onHide();
                current = null;
            }
            s.onPause();
        }
        if (animated) showTopScreen();
    }

    public static void hideOverlay()
    {
        if (overlay != null)
        {
            overlay.hide();
        }
    }

    public static boolean hasOverlay()
    {
        if (overlay != null) return true;
        else            return false;
    }

    public static DialogContainer getOverlay() {
        return overlay;
    }

}
