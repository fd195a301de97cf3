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
        final String language = LanguageManager.getLanguage(owner);
        final String country = LanguageManager.getCountry(owner);
        final int authenticate = this.owner.authenticate(language, country);
        // Language and country are stored only on result 0, but the result is always passed on to
        // the settings.
        if (authenticate == 0) {
            synchronized (inca.app.settings.AppSettings.syncLock) {
                inca.app.settings.AppSettings.languageCode = language;
                inca.app.settings.AppSettings.customTheme = country;
                inca.app.settings.AppSettings.settingsDirty = true;
            }
        }
        LanguageManager.getSettings(this.owner).handleInitResult(authenticate);
    }
}
