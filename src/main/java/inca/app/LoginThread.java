package inca.app;

import inca.app.handlers.LanguageManager;
import inca.app.settings.AppSettings;

/**
 * Initial session login and initialisation.
 */
final class LoginThread extends Thread {
    
    LoginThread(MainApp app, String name) {
        super(name);
        this.owner = app;
    }
    
    /**
     * Asks for a language first when none is set. Waits for the ready init step before acting on
     * the result; results 1 and 4 start the app, anything else shows the error dialog.
     */
    public void run() {
        owner.dialogLoader = new LanguageManager(owner);
        
        if (AppSettings.languageCode.length() <= 0) {
            MainApp.promptLanguage(owner);
        }
        
        int result = owner.dialogLoader.authenticate(AppSettings.languageCode, AppSettings.customTheme);
        owner.awaitInitState(MainApp.initStepReady);
        
        switch (result) {
        case 1:
        case 4:
            owner.startup(328);
            break;
        default:
            owner.showErrorDialog();
            break;
        }
    }
    
    private final MainApp owner;
}
