/*
 * Keeps the language and country a caller picks and turns the outcome of a content download into a
 * numeric state. Both constructors create a ContentDownloader for the app; the settings callback
 * is either passed in or is the app itself. authenticate starts the download with the given user
 * and password and maps its result code, together with the loader's done flag, onto state.
 * refreshState also sets state after cancelling. setLanguage stores the codes and starts a
 * NetworkWorker, and the static accessors expose the codes and the callback within the package.
 */
package inca.app.handlers;

import app.core2.ResourceLoader;
import app.network.RequestDispatcher;
import app.base.net.ResponseCallback;
import inca.app.MainApp;
import inca.app.resource.ContentDownloader;

public final class LanguageManager {

	private MainApp app;

	private ContentDownloader loader = null;

	private ResponseCallback settings = null;

	private String languageCode;
	private String countryCode;

	/**
	 * Starts at 3, the same value authenticate uses for an unrecognised result code.
	 */
	private int state = 3;

	public LanguageManager(MainApp app, ResponseCallback sett) {
		initialize(app);
		settings = sett;
	}

	public LanguageManager(MainApp app) {
		initialize(app);
		settings = app;
	}

	private void initialize(MainApp app) {
		this.app = app;
		loader = new ContentDownloader(app);
	}

	/**
	 * Cancels first and then reads done, so state ends at 4 if the loader had finished and at 5 if
	 * not.
	 */
	public final void refreshState() {
		loader.cancel();
		if (loader.done == true)
			state = 4;
		else
			state = 5;
	}

	/**
	 * Result 0 gives 1 when the loader is done, else 2. Result 1 gives 4 or 5 the same way, result
	 * 3 gives 0, and anything else gives 3; for example, result 1 with done false returns 5.
	 */
	public final int authenticate(String user, String password) {
		int resultCode = loader.start(RequestDispatcher.getInstance(), ResourceLoader.RESOURCE_DIRS, true, user, password);
		if (resultCode == 0)
			if (loader.done)
				state = 1;
			else
				state = 2;
		else if (resultCode == 1)
			if (loader.done)
				state = 4;
			else
				state = 5;
		else if (resultCode == 3) {
			state = 0;
		} else
			state = 3;
		return state;
	}

	public final void setLanguage(String language, String country) {
		languageCode = language;
		countryCode = country;

		new NetworkWorker(this, "changeLanguage").start();
	}

	static String getLanguage(LanguageManager manager) {
		return manager.languageCode;
	}

	static String getCountry(LanguageManager manager) {
		return manager.countryCode;
	}

	static ResponseCallback getSettings(LanguageManager manager) {
		return manager.settings;
	}

}
