package inca.app.gui.screens.purchase;

import app.core.Command2;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.map.util.StringPool;
import app.screen.DialogContainer;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;

import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.gui.screens.settings.PreferencesScreen;
import inca.app.handlers.ScreenHandler;
import inca.app.handlers.SessionController;

/** Screen whose text field input is sent to the session controller. */
public final class ConfirmScreen extends BaseScreen {

    private ScreenHandler info;

    private DialogContainer dialog;

    private SessionController model;
    
    private AutoCompleteTextField textField; 
        
    public ConfirmScreen(MainApp app) {
        super(app, 128);
        setLayout(new GridLayout(2));
        setHeader(createHeaderLabel(StringPool.getString(176)));
        insertAtFront(new AnimatedItem(StringPool.getString(177)));
        textField = new AutoCompleteTextField();
        // Inserted at the front after the label, so the text field ends up ahead of it.
        insertAtFront(textField);
        addItem(game.yesCommand);
        game.addInputModeOption(textField, this, 1, false);
        
        addItem(new Command2(StringPool.getString(3), 1001));
    }
    
    /** Stores the handler and shows the screen. */
    public final void onComplete(ScreenHandler info) {
        // Must run before command 1001 is handled, since that uses model and info.
        this.info = info;
        model = this.info.display;
        super.onStart();
    }
    
    
    public final void onAction(ActionEvent aevt) {
        super.onAction(aevt);

        // If the event has already been handled
        if (aevt.isConsumed()) {
            return;
        }

        switch (aevt.getCommand().getId()) {
            case 1001:
                // The entered text becomes the user id before request 3 is sent. The dialog is
                // kept so buildItemList can reach it. As the packages' loader does, this screen
                // leaves the stack while the answer is awaited: the answer's screens take its place.
                String accountId = textField.getText();
                ScreenManager.popScreen(true);
            	dialog = new DialogContainer(StringPool.getString(179), false); 
            	dialog.attachToScreen();
                model.userId = accountId;
                
                model.sendRequest((byte) 3,
                        info);
                aevt.consume();
                break;
            case 1002:
                // Open the loading screen.
            	PreferencesScreen loadingScreen;
            	loadingScreen = (PreferencesScreen) game.createScreen(113);
                loadingScreen.onStart();
                aevt.consume();
                break;
        }
    }
    
    public final void buildItemList() {
        // Does nothing until command 1001 has created the dialog.
        if (dialog != null) {
            dialog.hide();
        }
    }
}
