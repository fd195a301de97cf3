package app.base.net;

/**
 * Told the state that LanguageManager.authenticate returned after a language change run on its
 * own thread (NetworkWorker); on state 0 the new language and country have been stored. MainApp
 * is the implementer.
 */
public interface ResponseCallback {

    void handleInitResult(int result);
}
