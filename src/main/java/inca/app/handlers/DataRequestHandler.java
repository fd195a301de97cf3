/*
 * Sends guidance (type 15) and route summary (type 16) requests through the shared
 * RequestDispatcher one at a time, then parses the binary replies back into the request objects. A
 * busy flag guards the single in-flight slot: request sets it before submitting, and readResponse,
 * handleData and onMessage clear it before calling the stored listener. A guidance request that
 * arrives while busy is parked in the retry fields and resubmitted from onTimer on a 3000 ms timer
 * with id 100. Requests that fail validation are answered at once through onReply and are not
 * sent.
 */
package inca.app.handlers;

import app.map.util.ServerParams;
import app.map.util.StringPool;
import app.core2.Message;
import app.core2.ItemListener;
import app.core2.KeyFilter;
import app.core2.MessageListener;
import app.core2.TimerThread;
import app.network.RequestDispatcher;
import app.core2.TimerToken;
import app.place.Place;
import inca.app.MainApp;
import inca.app.protocol.GuidanceRecord;
import inca.app.protocol.RouteSummaryRecord;
import inca.positioning.Waypoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DataRequestHandler implements ItemListener, KeyFilter {
	private MessageListener listener = null;
	private Message pendingRequest;
	private MainApp app;
	/**
	 * True from submission until a reply, parse failure or error message arrives; while set, new
	 * requests are rejected or parked for retry.
	 */
	private boolean busy = false;
	/**
	 * The retry fields hold at most one parked guidance request; they are set together in request
	 * and cleared together at the end of onTimer.
	 */
	private TimerToken retryTimer;
	private int retryCount = 0;
	private Message retryRequest = null;
	private MessageListener retryListener = null;
	private boolean retryFlag;

	public DataRequestHandler(MainApp mainApp) {
		app = mainApp;
	}

	/**
	 * Payload layout: one count byte, then up to two lane headers (byte type, int id, short
	 * long-count, short place-count), then, for each of those lanes, its longs followed by its
	 * Place records.
	 */
	private void readResponse(byte[] response) {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
		try {
			byte length = stream.readByte();
			GuidanceRecord guidance = (GuidanceRecord) pendingRequest;
			// Headers are read fully before any body, because each body's size comes from its
			// header's flag and side counts.
			for (int i = 0; i < length && i < 2; i++) {
				guidance.laneTypes[i] = stream.readByte();
				guidance.laneIds[i] = stream.readInt();
				guidance.laneFlags[i] = stream.readShort();
				guidance.laneSides[i] = stream.readShort();
			}
			for (int i2 = 0; i2 < length && i2 < 2; i2++) {
				Place[] laneRoutes = null;
				long[] laneEndTimes = null;
				// Only types 1 and 7 get target arrays, and only when that array is still null.
				// Example: type 1 with flags 3 and sides 2 allocates laneStarts[3] and
				// primaryRoutes[2]; a second type 1 lane finds both set and keeps its targets
				// null.
				switch (guidance.laneTypes[i2]) {
				case 1:
					if (guidance.laneFlags[i2] > 0
							&& guidance.laneStarts == null) {
						long[] laneStarts = new long[guidance.laneFlags[i2]];
						guidance.laneStarts = laneStarts;
						laneEndTimes = laneStarts;
					}
					if (guidance.laneSides[i2] > 0
							&& guidance.primaryRoutes == null) {
						Place[] primaryRoutes = new Place[guidance.laneSides[i2]];
						guidance.primaryRoutes = primaryRoutes;
						laneRoutes = primaryRoutes;
						break;
					}
					break;
				case 7:
					if (guidance.laneSides[i2] > 0
							&& guidance.alternateRoutes == null) {
						Place[] alternateRoutes = new Place[guidance.laneSides[i2]];
						guidance.alternateRoutes = alternateRoutes;
						laneRoutes = alternateRoutes;
					}
					if (guidance.laneFlags[i2] > 0 && guidance.laneEnds == null) {
						long[] laneEnds = new long[guidance.laneFlags[i2]];
						guidance.laneEnds = laneEnds;
						laneEndTimes = laneEnds;
						break;
					}
					break;
				}
				// Every long and Place is read even when there is no target array, so the stream
				// stays aligned for the next lane.
				for (int j = 0; j < guidance.laneFlags[i2]; j++) {
					long value = stream.readLong();
					if (laneEndTimes != null) {
						laneEndTimes[j] = value;
					}
				}
				for (int j2 = 0; j2 < guidance.laneSides[i2]; j2++) {
					Place place = new Place();
					place.readFrom(stream);
					if (laneRoutes == null) {
						continue;
					}
					laneRoutes[j2] = place;
					if (laneRoutes[j2] != null
							&& laneRoutes[j2].getDisplayName() != null) {
						// Only places that came back with a display name are marked synced.
						laneRoutes[j2].synced = true;
					}
				}
			}
			// Busy is cleared after the whole payload has been read, or when reading fails.
			busy = false;
			listener.onSent(pendingRequest);
		} catch (Exception exception) {
			busy = false;
			// A short or malformed payload lands here and is reported as a reply with an empty
			// message rather than a sent notice.
			listener.onReply(pendingRequest, "");
		}
	}

	public final void request(Message request, MessageListener handler,
			boolean paramShared) {
		// With no handler there is nobody to answer, so the call does nothing.
		if (handler != null) {
			if (request == null) {
				handler.onReply(request, StringPool.getString(342));
			} else if (busy) {
				if (request.getType() == 15) {
					boolean z = paramShared;
					MessageListener responseListener = handler;
					Message message = request;
					DataRequestHandler self2 = this;
					// Only one guidance request is kept for a delayed retry
					if (self2.retryRequest == null) {
						self2.retryRequest = message;
						self2.retryListener = responseListener;
						self2.retryFlag = z;
						self2.retryTimer = new TimerToken(100);
						TimerThread.schedule(self2.retryTimer, self2, 3000);
					}
				} else {
					handler.onReply(request, StringPool.getString(342));
				}
			} else {
				boolean okay = true;
				if (request.getType() == 15) {
					GuidanceRecord guidance = (GuidanceRecord) request;
					// A guidance request with no lanes, or a route summary with all three counts
					// zero, is answered at once and never submitted.
					if (guidance.laneCount == 0) {
						handler
								.onReply(
										request,
										StringPool
												.getStringReplaced(
														336,
														"<app_name>",
														ServerParams.serverName));
						okay = false;
					}
				} else if (request.getType() == 16) {
					RouteSummaryRecord route = (RouteSummaryRecord) request;
					if (route.longCount == 0 && route.altCount == 0
							&& route.routeCount == 0) {
						handler
								.onReply(
										request,
										StringPool
												.getStringReplaced(
														338,
														"<app_name>",
														ServerParams.serverName));
						okay = false;
					}
				}
				// Only type 15 with lanes and type 16 are submitted and mark busy; any other type
				// is stored as pending but not sent.
				if (okay) {
					listener = handler;
					pendingRequest = request;
					if (pendingRequest.getType() == 15
							&& ((GuidanceRecord) pendingRequest).laneCount > 0) {
						busy = true;
						RequestDispatcher.getInstance().submit(
								(GuidanceRecord) pendingRequest, this);
					} else if (pendingRequest.getType() == 16) {
						busy = true;
						RequestDispatcher.getInstance().submit(
								(RouteSummaryRecord) pendingRequest, this);
					}
				}
			}
		}
	}

	/**
	 * Packet 24 is parsed into the pending guidance request, packet 25 into the given route
	 * summary; any other packet only clears the pending request. The method returns true in every
	 * case.
	 */
	public final boolean handleData(Message request, byte packetType,
			byte[] payload) {
		switch (packetType) {
		case 24:
			readResponse(payload);
			break;
		case 25:
			RouteSummaryRecord route = (RouteSummaryRecord) request;
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
			try {
				// Route summary layout: a count byte, that many longs, then an int index; a count
				// of zero or less leaves longValues2 untouched.
				byte length = stream.readByte();
				if (length > 0) {
					route.longValues2 = new long[length];
					for (int i = 0; i < length; i++) {
						route.longValues2[i] = stream.readLong();
					}
				}
				route.index = stream.readInt();
			} catch (Exception exception) {
			}
			busy = false;
			listener.onSent(request);
			break;
		}
		// Cleared only after readResponse, which reads pendingRequest, has finished.
		pendingRequest = null;
		return true;
	}

	public final void onFlagChanged(Message request, boolean paramShared) {
	}

	public final void onDone(Message request) {
	}

	/**
	 * For route summaries, codes -98 to -95 map to fixed pool strings and other codes go through
	 * Waypoint.describeCode; guidance requests always use describeCode, and other types get a null
	 * message.
	 */
	public final void onMessage(Message request, byte errorCode, String details) {
		String message = null;
		if (request.getType() == 16) {
			switch (errorCode) {
			case -98:
				switch (request.getType()) {
				case 15:
					message = StringPool.getStringReplaced(337, "<app_name>",
							ServerParams.serverName);
					break;
				case 16:
					message = StringPool.getStringReplaced(339, "<app_name>",
							ServerParams.serverName);
					break;
				}
				break;
			case -97:
				message = StringPool.getStringReplaced(341, "<app_name>",
						ServerParams.serverName);
				break;
			case -96:
				message = StringPool.getString(285);
				break;
			case -95:
				switch (request.getType()) {
				case 15:
					message = StringPool.getStringReplaced(336, "<app_name>",
							ServerParams.serverName);
					break;
				case 16:
					message = StringPool.getStringReplaced(338, "<app_name>",
							ServerParams.serverName);
					break;
				}
				break;
			default:
				message = Waypoint.describeCode(errorCode, details);
			}
		} else if (request.getType() == 15) {
			message = Waypoint.describeCode(errorCode, details);
		}
		pendingRequest = null;
		busy = false;
		// Busy is cleared before the listener runs so that it can issue a new request from inside
		// the callback.
		listener.onReply(request, message);
		pendingRequest = null;
	}

	/**
	 * Only timer id 100, the retry timer, is handled here.
	 */
	public final boolean onTimer(int paramInt) {
		if (paramInt != 100) {
			return false;
		}
		// Each fire while still busy bumps retryCount and waits another 3000 ms. After ten busy
		// fires, about 33 s after parking, the next fire drops the request without sending it.
		if (retryCount < 10 && retryRequest != null) {
			if (busy) {
				retryCount++;
				TimerThread.schedule(retryTimer, this, 3000);
				return false;
			}
			request(retryRequest, retryListener, retryFlag);
		}
		// Reached after a resend or when the retry limit runs out; both clear the slot so another
		// guidance request can be parked.
		retryTimer = null;
		retryCount = 0;
		retryRequest = null;
		retryListener = null;
		retryFlag = false;
		return false;
	}
}
