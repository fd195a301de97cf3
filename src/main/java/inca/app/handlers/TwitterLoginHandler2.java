/*
 * Sends Twitter status (request_type 6) and login (request_type 5) requests as ParamRequests and
 * feeds the outcome to a TwitterAuthListener screen. Data, errors and retries all first stop the
 * screen's running task. Status 7 authenticates with the project name, stores the geo flag and
 * avatar in AppSettings and marks the twitter service on. Status 8 marks the service off.
 */
package inca.app.handlers;

import app.core.BaseImage;
import app.data.TwitterUtil;
import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.core2.Message;
import app.network.RequestDispatcher;
import inca.app.gui.screens.twitter.TwitterAuthListener;
import inca.app.settings.AppSettings;
import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;

public final class TwitterLoginHandler2 extends ResponseHandler {
	/**
	 * Computed once when the class loads, from pool string 728 with the server name put in for the
	 * placeholder.
	 */
	private static final String projectName = StringPool
			.getStringReplaced(728, "<project_name>", ServerParams.serverName);
	private TwitterAuthListener screen;

	public TwitterLoginHandler2(TwitterAuthListener screen2) {
		screen = screen2;
	}

	public final void requestStatus() {
		ParamRequest request = new ParamRequest("twitter", (byte) 1);
		request.putValue("request_type", Integer.toString(6));
		RequestDispatcher.getInstance().submit(request, this);
	}

	public final void login(String username, String password, boolean remember) {
		ParamRequest request = new ParamRequest("twitter", (byte) 1);
		request.putValue("request_type", Integer.toString(5));
		request.putValue("user", username);
		request.putValue("pass", password);
		// The flag is sent as the literal string "true" or "false".
		request.putValue("remember_me", !remember ? "false" : "true");
		RequestDispatcher.getInstance().submit(request, this);
	}

	public final boolean handleData(Message message, byte statusCode,
			byte[] payload) {
		screen.stopTask();
		return super.handleData(message, statusCode, payload);
	}

	public final void onResponse(int statusCode, ParsedResponse response) {
		switch (statusCode) {
		case 7:
			screen.authenticate(projectName);
			screen.openAuthUrl(StringPool.getString(723));
			// Any geo_enabled value other than exactly "false" sets the flag to true.
			AppSettings.wasMigrated = !response.getValue("geo_enabled")
					.equals("false");
			byte[] imgBuf = response.getBinary("user_image");
			// The whole user_image byte array is decoded as a single image before the default
			// avatar is built from it.
			AppSettings.routeOptions = TwitterUtil.defaultAvatar(BaseImage
					.decode(imgBuf, 0, imgBuf.length));
			ServiceHandler.setServiceState("twitter", true);
			return;
		case 8:
			screen.openAuthUrl(StringPool.getString(722));
			ServiceHandler.setServiceState("twitter", false);
			return;
		// Other status codes are ignored and leave the service state unchanged.
		default:
			return;
		}
	}

	/**
	 * Returning true reports the error as handled, after the screen for that code has been opened.
	 */
	public final boolean onErrorCode(int errorCode) {
		screen.stopTask();
		TwitterUtil.openScreen(errorCode);
		return true;
	}

	public final boolean shouldRetry() {
		screen.stopTask();
		// A retry is reported through the same screen path using fixed code 22.
		TwitterUtil.openScreen(22);
		return true;
	}
}
