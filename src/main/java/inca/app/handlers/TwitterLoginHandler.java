/*
 * Handles the login reply and keeps the token and secret a caller sets. A type 10 reply marks the
 * "twitter" service enabled and stores the geo_enabled flag. It also decodes the returned user
 * image, stores the result of TwitterUtil.defaultAvatar on it in AppSettings.routeOptions, then
 * calls postTweet on the screen. Type 11 marks the service disabled and calls replyTweet.
 * loadUserImage starts an ImageLoader on a new thread, which reaches the screen through the static
 * getScreen accessor.
 */
package inca.app.handlers;

import app.data.TwitterUtil;
import inca.app.gui.screens.twitter.TweetScreenCallbacks;
import inca.app.settings.AppSettings;
import inca.app.parking.ParsedResponse;
import app.core.BaseImage;

public final class TwitterLoginHandler extends ResponseHandler {

	private TweetScreenCallbacks screen;
	private String token;
	private String secret;

	public TwitterLoginHandler(TweetScreenCallbacks s) {
		screen = s;
	}

	public final void setCredentials(String t, String s) {
		this.token = t;
		this.secret = s;
	}

	public final String getToken() {
		return token;
	}

	public final String getSecret() {
		return secret;
	}

	public final void onResponse(int type, ParsedResponse resp) {
		switch (type) {
			case 10:
				ServiceHandler.setServiceState("twitter", true);
				// Any value other than "false" counts as enabled.
				AppSettings.wasMigrated = !resp.getValue("geo_enabled").equals("false");
				byte[] imgArray = resp.getBinary("user_image");
				BaseImage userIcon = BaseImage.fromBytes(imgArray, 0, imgArray.length);

				AppSettings.routeOptions = TwitterUtil.defaultAvatar(userIcon);

				screen.postTweet();
				break;

			case 11:
				ServiceHandler.setServiceState("twitter", false);
				screen.replyTweet();
				break;
		}
	}

	public final void loadUserImage() {
		ImageLoader loader = new ImageLoader(this);
		try {
			// A failure to create or start the thread is only logged, and the caller continues
			// without the image.
			Thread t = new Thread(loader);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static TweetScreenCallbacks getScreen(TwitterLoginHandler handler) {
		return handler.screen;
	}

}
