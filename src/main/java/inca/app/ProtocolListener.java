package inca.app;

import app.core2.Message;
import app.core2.ItemListener;

import inca.protocol.PacketHandler;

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
     * Only command 41, the adverts a reply carries, is forwarded, to the advert handler
     * (PacketHandler, whose pending advert the screens' banners show). Returns false for other
     * commands. Text, flag and event callbacks are ignored.
     */
    public boolean handleData(Message message, byte command, byte[] payload) {
        boolean handled = false;

        switch (command) {
        case 41:
            handled = PacketHandler.getInstance().handleData(message, command, payload);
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
