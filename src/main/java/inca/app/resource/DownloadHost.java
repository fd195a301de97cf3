package inca.app.resource;

/**
 * What a ContentDownloader needs from the application that starts it (MainApp): the staged
 * start-up it waits on and advances, the message it shows while groups are updated and saved,
 * and the JAD properties. Keeps the resource package free of the application class.
 */
public interface DownloadHost {

    /** Start-up state reached once the sync request is sent (MainApp.initStepSync). */
    public static final int INIT_SYNC = 2;
    /** Start-up state in which the screens can show messages (MainApp.initStepReady). */
    public static final int INIT_READY = 3;

    public void setInitState(int state);

    public int awaitInitState(int state);

    public void showMessageDialog(int result);

    public String getAppProperty(String key);
}
