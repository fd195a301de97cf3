package inca.app;

import app.core2.CommandListener;

import java.util.Vector;

/**
 * The content downloads: whether the carousel's widgets may download (enabled), and the requests
 * that wait for an HTTP authentication (the request engine's auth handlers, added through the
 * connection provider). finish ends the wait for all of them.
 */
public final class DownloadManager {
    /** The carousel's widgets download their content (MainApp sets it: only while online). */
    public boolean enabled;
    private final Vector layers = new Vector();
    private Object listener;

    /** A listener waiting for the authentication to end; added once. */
    public final void addLayer(CommandListener layer) {
        if (!layers.contains(layer)) {
            layers.addElement(layer);
        }
    }

    /** The screen to hear of the next download result (the APN list); replaces an earlier one. */
    public final void registerListener(Object screen) {
        listener = screen;
    }

    public final Object getListener() {
        return listener;
    }

    /**
     * The authentication wait is over: with ok every waiting request resumes (onTimeout), else each
     * hears the failure's code and message (onCommand). The waiting list is emptied.
     */
    public final void finish(boolean ok, byte code, String message) {
        CommandListener[] waiting = new CommandListener[layers.size()];
        layers.copyInto(waiting);
        layers.removeAllElements();
        for (int index = 0; index < waiting.length; index++) {
            if (ok) {
                waiting[index].onTimeout();
            } else {
                waiting[index].onCommand(code, message);
            }
        }
    }
}
