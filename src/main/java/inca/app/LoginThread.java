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
     * the result; results 1 and 4 (resources replaced) show the update dialog, anything else
     * starts the app.
     */
    public void run() {
        owner.languageUpdater = new LanguageManager(owner);
        
        if (AppSettings.languageCode.length() <= 0) {
            MainApp.applyDefaultLanguage(owner);
        }
        
        int result = owner.languageUpdater.authenticate(AppSettings.languageCode, AppSettings.customTheme);
        owner.awaitInitState(MainApp.initStepReady);
        
        switch (result) {
        case 1:
        case 4:
            owner.showUpdateError(328);
            break;
        default:
            owner.startApplication();
            break;
        }
    }
    
    private final MainApp owner;
}
