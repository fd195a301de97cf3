package inca.app.handlers;

/**
 * Runs authentication on its own thread so the caller is not blocked.
 */
final class NetworkWorker extends Thread
{
    private final LanguageManager owner;

    NetworkWorker(final LanguageManager owner, final String s) {
        super(s);
        this.owner = owner;
    }

    public final void run() {
        final int authenticate = this.owner.authenticate(LanguageManager.getLanguage(owner), LanguageManager.getCountry(owner));
        // Language and country are stored only on result 0, but the result is always passed on to
        // the settings.
        if (authenticate == 0) {
            synchronized (inca.app.settings.AppSettings.syncLock) {
                inca.app.settings.AppSettings.languageCode = LanguageManager.getLanguage(owner);
                inca.app.settings.AppSettings.customTheme = LanguageManager.getCountry(owner);
                inca.app.settings.AppSettings.settingsDirty = true;
            }
        }
        LanguageManager.getSettings(this.owner).handleInitResult(authenticate);
    }
}
