/*
 * Full-screen list of choices built from the session controller's message queue, shown above a
 * read-only text area holding the queue's label. setInfo must run before any action, since it sets
 * both the controller and the handler that onAction uses. Choosing an entry stores its command id
 * as the map style under the settings lock, marks the settings dirty and sends request 7.
 */
package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.map.util.StringPool;
import app.net.HttpLink;
import app.screen.AppScreen;
import app.textfield.TextArea;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.handlers.GpsDisclaimerHandler;
import inca.app.handlers.SessionController;
import inca.app.settings.AppSettings;

public final class DisclaimerScreen extends BaseScreen {

    /**
     * Handler sent along with request 7; set only by setInfo.
     */
    private GpsDisclaimerHandler info;
    
    /**
     * Controller taken from the handler's data. Its message queue supplies the entries, and
     * onAction sends through it.
     */
    private SessionController disclaimer;

    protected final String menuName() {
        return "DisclaimerScreen";
    }

    public DisclaimerScreen(MainApp game) {
        super(game, 125);
        fullScreen = true;
    }
    
    /** Sets the message to display. */
    public final void setInfo(GpsDisclaimerHandler info) {
        this.info = info;
        this.disclaimer = info.data;
        Command2 separatorItem = null;

        Command2 item = null;
        // kind serves as the entry count. Each entry takes its text from items and its command id
        // from data at the same index.
        for (int i = 0; i < disclaimer.messageQueue.kind; i++) {
            item = new Command2((String) disclaimer.messageQueue.items.elementAt(i),
                    disclaimer.messageQueue.data[i]);
            
            // an item of kind 4 after the first one is added last
            if (disclaimer.messageQueue.data[i] == 4 && i != 0) {
                // Only the last such entry is kept, and an earlier one held here is replaced and
                // never added. For example, ids 1, 4, 2, 4 add 1 and 2, then the final 4; an id 4
                // at index 0 is added in place.
                separatorItem = item;
            } else {
                addItem(item);
            }
        }
        if (separatorItem != null) {
            addItem(separatorItem);
        }
        

        setLayout(new GridLayout(2)); 
        Component c = createHeaderLabel(StringPool.getString(174));
        // The header is set but hidden.
        c.setVisible(false);
        setHeader(c);
        
        String textAreaText = disclaimer.messageQueue.label;
        TextArea textArea = new TextArea(textAreaText);
        textArea.setEditable(false);
        HttpLink.loadSelection("DisclaimerTextArea", textArea);
        
        ComponentContainer container = getBodyPanel();
        container.addComponent(textArea);

        int childCount = 0;
        ComponentContainer firstChild;
        ComponentContainer lastChild;
        // Both ends refer to the same body panel, so they are its first and last components.
        firstChild = lastChild = getBodyPanel();
        childCount = firstChild.getComponentCount();
        // childCount is at least one here, because the text area was just added.
        if (childCount != 0) {
            Component componentFirstChild;
            componentFirstChild = firstChild.getComponent(0);
            Component componentLastChild;
            componentLastChild = lastChild.getComponent(lastChild
                    .getComponentCount() - 1);

            // When the last component is a non-empty container, its own last child is the one
            // wired instead.
            if (componentLastChild instanceof ComponentContainer &&
                ((ComponentContainer) componentLastChild).getComponentCount() > 0) {
                componentLastChild = ((ComponentContainer) componentLastChild)
                        .getComponent(((ComponentContainer) componentLastChild).getComponentCount() - 1);

            }
            // Left and right focus point to the component itself, so sideways moves stay on it.
            componentLastChild.setFocusRight(componentLastChild);
            componentLastChild.setFocusLeft(componentLastChild);

            if (componentFirstChild instanceof ComponentContainer &&
                ((ComponentContainer) componentFirstChild).getComponentCount() > 0) {
                componentFirstChild = ((ComponentContainer) componentFirstChild)
                        .getComponent(0);
            }
            // Up and down on the first component also point to itself.
            componentFirstChild.setFocusUp(componentFirstChild);
            componentFirstChild.setFocusDown(componentFirstChild);

        }

        
        setSoftLabel(textArea);
        // The screen starts only after the entries, header and body are all in place.
        super.onStart();
    }


    public final boolean handleKeyPressed(int key) {
        
        // Up and down keys call refreshSearch first; the default handling still runs and gives the
        // return value.
        if (key == AppScreen.keyDown || key == AppScreen.keyUp) {
            game.refreshSearch();
        }
        return super.handleKeyPressed(key);
    }

    
    public final void onAction(ActionEvent aevt) {
        super.onAction(aevt);

        // If the event has already been handled
        if (aevt.isConsumed()) {
            return;
        }

        // Setting the style and the dirty flag inside one block on syncLock means other code
        // holding that lock sees both changes or neither.
        synchronized(AppSettings.syncLock) {
            // The command id is narrowed to a byte, so ids outside -128..127 wrap; for example,
            // 300 becomes 44.
            AppSettings.mapStyle = (byte) aevt.getCommand().getId();
            AppSettings.settingsDirty = true;
        }
        disclaimer.sendRequest((byte) 7, info);

    }
}
