/*
 * Base listener that decodes a server reply into a ParsedResponse and routes it. Error replies
 * (type 3) go to onErrorCode, other types go to the subclass's onResponse, and unreadable data
 * opens error screen 22. onErrorCode and shouldRetry both return false by default, so the base
 * class opens the screen itself unless a subclass overrides them to return true.
 */
package inca.app.handlers;

import app.data.TwitterUtil;
import app.core2.ItemListener;
import app.core2.Message;
import inca.app.parking.ParsedResponse;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class ResponseHandler implements ItemListener {

	public final void onDone(Message connection) {
	}

	public final void onMessage(Message connection, byte reason, String text) {
		if (shouldRetry() == false)
			TwitterUtil.openScreen(22);
	}

	public final void onFlagChanged(Message connection, boolean success) {
	}

	/**
	 * Always returns false. When onErrorCode returns true, no screen is opened here for that code.
	 */
	public boolean handleData(Message conn, byte type, byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ParsedResponse resp = new ParsedResponse();
		if (resp.readFrom(in) == true) {
			int responseType = Integer.parseInt(resp.getValue("response_type"));
			if (responseType == 3) {
				int error_code = Integer.parseInt(resp.getValue("error_message"));
				if (onErrorCode(error_code) == false)
					TwitterUtil.openScreen(error_code);
				else
					return false;
			} else
				onResponse(responseType, resp);
		} else
			TwitterUtil.openScreen(22);

		return false;
	}

	public abstract void onResponse(int type, ParsedResponse resp);

	public boolean onErrorCode(int error_code) {
		return false;
	}

	public boolean shouldRetry() {
		return false;
	}

}
