/*
 * Runs one search request at a time against the configured server and relays what comes back to
 * registered event sinks. sendRequest cancels any request in flight, builds a new one from the
 * query, the current position fix and the map's visible bounds, and submits it with this handler
 * receiving its callbacks. Every callback ignores messages other than the current request. The
 * callbacks update the public loading, finished and failed flags, parse response data, and pass
 * responses, error codes or completion on to every listener.
 */
package inca.app.gui.search;

import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.app.model.Bundle;
import inca.app.model.ItemRequest;
import inca.app.model.Link;
import inca.app.model.Response;
import inca.app.gui.screens.search.SearchScreen;
import inca.positioning.Waypoint;
import app.data.PositionFix;
import app.place.Place;
import app.search.SearchSection;
import app.core2.ItemListener;
import app.core2.Message;
import app.map.util.Margins;
import app.ui.callback.EventSink;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class SearchRequestHandler implements ItemListener {
	private SearchScreen owner = null;

	private Vector listeners = new Vector();

	/**
	 * Public status flags: loading is true while a submitted request is active, finished once it
	 * has completed, and failed after a build error, an error code, or a failed flag change while
	 * loading.
	 */
	public boolean loading = false;
   public boolean finished = false;
   public boolean failed = false;
	private ItemRequest request = null;
	private MainApp session = null;
	
	/**
	 * Holds either the bundle given to sendRequest or the last type 0 response. It is the base for
	 * parsing type 39 data and what listeners receive for type 1 responses.
	 */
	private Response lastResponse = null;
	
	
	public SearchRequestHandler(SearchScreen screen) {
		owner = screen;
		session = owner.game;
		request = null;
		loading = false;
		finished = false;
	}
	
	public final void cancelRequest(MainApp m) {
		// Only an active, unfinished request is cancelled; failed is cleared in every case.
		if (loading && !finished) {
			loading = false;

			if (request != null) {
				MainApp.getPlatform().cancel(request, false);
				request = null;
			}
		}
		failed = false;
	}
	
	public final void sendRequest(String query, int startIndex, int countShowItems,
																				Link link, Bundle requestBundle, byte requestType) {
		failed = false;
		// The caller's bundle becomes the paging base and is also passed into the new request.
		lastResponse = requestBundle;


		cancelRequest(session);

      PositionFix pfix = session.gpsReceiver.getFixOrDemo(30000);
	
      Place location = new Place(pfix);

		final Margins lh = session.getMapController().getBounds(true);
		// The map bounds are packed in the order bottom, top, left, right.
		int[] geopointer = {lh.bottom, lh.top, lh.left, lh.right};


		try {
			String searchServer = AppSettings.serverUrl;

			request = new ItemRequest(geopointer, query, link, searchServer, startIndex,
				countShowItems, location, (Bundle)lastResponse, requestType);

		} catch (Exception exc) {
			// If building the request fails, nothing is dispatched, loading stays false and
			// failed is set.
			failed = true;
			return;
		}
		// loading and finished are set only once the request has been built, and only then is it
		// submitted with this handler as its listener.
		loading = true;
      finished = false;
		MainApp.getPlatform().submit(request, this);
	}
	/**
	 * Register the particular listener in this model
	 * @param list listener
	 */
	public final void addListener(EventSink list) {
		listeners.addElement(list);
	}
	
	
	/**
	 * Removes the listener
	 * @param list listener instance
	 */
	public final void removeListener(EventSink list) {
		listeners.removeElement(list);
	}
	
	
	/**
	 * Every listener receives the response with its type byte, in registration order.
	 */
	private void notifyListeners(Response r, int byte_) {
		Enumeration enumeration = listeners.elements();
		
		while (enumeration.hasMoreElements()) {
			EventSink e = (EventSink) enumeration.nextElement();
			e.post(r, byte_);
		}
	}

	
	/**
	 * Called when the transfer reports an error code
	 */
	public final void onMessage(Message t, byte respCode, String respText) {

		// Messages from a cancelled or earlier request are ignored by identity comparison.
		if (t != request) {
			return;
		}

		failed = true;

		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			EventSink e = (EventSink) enumeration.nextElement();
			e.write(respCode);
		}


		loading = false;
		Waypoint.describeCode(respCode, null);
	}	
	

	public final boolean handleData(Message t, byte typeId, byte[] data) {
		if (t != request) {
			return false;
		}

		try {
			SearchSection currentSection = null;
			// Type 39 data is parsed against the search section of the bundle held in
			// lastResponse. Without a bundle, the exception thrown here is caught below and only
			// printed.
			if (39 == typeId) { /// when next page response is comming
				if (lastResponse != null && lastResponse instanceof Bundle) {
					if (lastResponse != null) {
						currentSection = ((Bundle)lastResponse).getSearchSection();
					}
				} else {
					throw new RuntimeException("m_pageResponse is null and type of the response is \"" + typeId + "\"");
				}
			}


			java.io.DataInputStream dtinst = new java.io.DataInputStream(
										new java.io.ByteArrayInputStream(data));
			Response rsp2 = Response.read(dtinst, currentSection);

			byte typeId2 = rsp2.type;
			// A type 0 response replaces lastResponse. For a type 1 response, listeners receive
			// the stored lastResponse instead, still tagged with type 1.
			if (rsp2.type == 0) {
				lastResponse = rsp2;
			} else if (rsp2.type == 1) {
				rsp2 = lastResponse;
			}

			notifyListeners(rsp2, typeId2);


		} catch (Throwable thr) {
			// Any parse error is printed and swallowed, so every message of the current request
			// returns true.
			thr.printStackTrace();
		}
		return true;
	}

	
	public final void onFlagChanged(Message t, boolean ok) {
		if (t != request) {
			return;
		}
		// A failed flag change counts as failure only if the request was still loading; either
		// way, loading ends.
		if (!ok) {
			if (loading) {
				failed = true;
			} else {
				failed = false;
			}
			loading = false;
		}
	}
	

	public final void onDone(Message t) {
		if (t != request) {
			return;
		}
		// finished is set before listeners are reset, and loading is cleared after.
		finished = true;

		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			EventSink e = (EventSink) enumeration.nextElement();
			e.reset();
		}
		loading = false;
	}
}
