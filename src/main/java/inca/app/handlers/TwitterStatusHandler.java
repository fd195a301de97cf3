/*
 * Posts a status update and reacts to its reply. sendStatus builds a "twitter" request of type 1
 * with request_type 0 and the text. When asked, it also adds the latitude and longitude last given
 * to setLocation, then submits the request with this handler as listener. Every reply first calls
 * onCancel on the listener before the base class parses it, and a type 2 reply calls replyTweet.
 */
package inca.app.handlers;

import app.data.TwitterUtil;
import app.core2.Message;
import app.network.RequestDispatcher;
import inca.app.gui.screens.twitter.TweetActionListener;
import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;

public final class TwitterStatusHandler extends ResponseHandler {

	private TweetActionListener listener;

	private String latitude, longitude;

	public TwitterStatusHandler(TweetActionListener list) {
		listener = list;
	}

	public final void setLocation(String lat, String lon) {
		this.latitude = lat;
		this.longitude = lon;

		System.out.println(latitude + " " + longitude);
	}

	/**
	 * If setLocation was never called, the lat and long values are null.
	 */
	public final void sendStatus(boolean attachLocation, String status) {
		ParamRequest req = new ParamRequest("twitter", (byte) 1);
		req.putValue("request_type", Integer.toString(0));
		req.putValue("status", status);
		if (attachLocation) {
			req.putValue("lat", latitude);
			req.putValue("long", longitude);
		}
		RequestDispatcher.getInstance().submit(req, this);
	}


	public final void onResponse(int type, ParsedResponse resp) {
		switch (type) {
			case 2:
				listener.replyTweet();
				break;
		}
	}

	public final boolean handleData(Message conn, byte type, byte[] data) {
		listener.onCancel();
		return super.handleData(conn, type, data);
	}

	/**
	 * Code 18 marks the service disabled and calls postTweet. Other codes open their screen here,
	 * and the true result stops the base class from opening it again.
	 */
	public final boolean onErrorCode(int error_code) {
		if (error_code == 18) {
			listener.onCancel();
			listener.postTweet();
			ServiceHandler.setServiceState("twitter", false);
		} else
			TwitterUtil.openScreen(error_code);

		return true;
	}

	/**
	 * Returning true keeps the base onMessage from opening screen 22 a second time.
	 */
	public final boolean shouldRetry() {
		listener.onCancel();
		TwitterUtil.openScreen(22);
		return true;
	}

}
