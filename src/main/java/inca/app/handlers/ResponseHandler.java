package inca.app.handlers;

import app.data.TwitterUtil;
import app.base.net.ConnectionListener;
import app.base.net.NetConnection;
import inca.app.parking.ParsedResponse;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class ResponseHandler implements ConnectionListener {

	public final void onClosed(NetConnection connection) {
	}

	public final void onError(NetConnection connection, byte reason, String text) {
		if (shouldRetry() == false)
			TwitterUtil.openScreen(22);
	}

	public final void onOpened(NetConnection connection, boolean success) {
	}

	public boolean onMessage(NetConnection conn, byte type, byte[] data) {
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
