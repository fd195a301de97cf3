package inca.app;

import app.core2.Message;
import app.core2.ItemListener;

/**
 * Message callback implementation handling received data events.
 */
public final class ProtocolListener implements ItemListener {

    public ProtocolListener(MainApp app) {
        this.owner = app;
    }

    public void onMessage(Message message, byte command, String text) {
    }

    /**
     * Only command 41 is forwarded, to the map engine. Returns false for other commands or when
     * there is no map engine. Text, flag and event callbacks are ignored.
     */
    public boolean handleData(Message message, byte command, byte[] payload) {
        boolean handled = false;

        switch (command) {
        case 41:
            if (owner.mapEngine != null) handled = owner.mapEngine.handleData(message, command, payload);
            break;
        }

        return handled;
    }

    public void onFlagChanged(Message message, boolean value) {
    }

    public void onDone(Message message) {
    }

    private final MainApp owner;
}
