/*
 * Holds a target place, a zoom shift and a mode byte, and applies them to the app's MapCanvas in
 * apply. The zoom is chosen in order: with fromSelection, it is fitted to the target alone;
 * otherwise, when both points and target are set, it is fitted to the points plus the target;
 * otherwise viewId is used if it is not -1. The pointer is then pressed on a non-null target, and
 * the pan mode is set for every mode other than 3.
 */
package inca.app.gui.map;

import inca.app.MainApp;
import app.place.Place;

import java.util.Vector;

public final class MapAction {
	
	private Place target = null;
	
	/**
	 * -1 means no explicit zoom shift, so apply changes the zoom only when another rule applies.
	 */
	private int viewId = -1;
	
	private byte mode = 3;
	
	private boolean fromSelection = false;
	
	/** Places that must all be in view; the zoom is fitted to them and the target. */
	private Vector points = null;
	
	public MapAction(Place target, int viewId, byte mode) {
		setParams(target, viewId, mode);
	}
	
	public MapAction(Place target, byte mode) {
		setParams(target, -1, mode);
	}
	
	public MapAction(Place target, int viewId) {
		setParams(target, viewId, (byte) 3);
	}
	
	public MapAction(Place target) {
		setParams(target, -1, (byte) 3);
	}
	
	public MapAction(int viewId) {
		setParams(null, viewId, (byte) 3);
	}
	
	public MapAction(Place target, Vector points) {
		setParams(target, -1, (byte) 1);
		this.points = points;
	}
	
	public MapAction(Place target, byte mode, boolean fromSelection) {
		setParams(target, -1, mode);
		this.fromSelection = fromSelection;
	}
	
	public MapAction(Place target, byte mode, int viewId, boolean fromSelection) {
		setParams(target, viewId, mode);
		this.fromSelection = target.hasAllBounds();
	}
	
	private void setParams(Place target, int viewId, byte mode) {
		this.target = target;
		this.viewId = viewId;
		this.mode = mode;
	}
	
	public final void apply(MainApp app) {
		apply(app, false);
	}
	
	public final void apply(MainApp app, boolean smooth) {
		MapCanvas mapView = app.getMapController();
		
		if (fromSelection) {
			if (target != null) {
				mapView.setZoomShift(mapView.zoomForPlace(target));
			}
			
		} else if (points != null && target != null) {
			// A new vector is built so the target can be appended without adding it to the
			// caller's points vector.
			Vector all = new Vector(points.size() + 1);
			for (int i = 0; i < points.size(); i++) {
				all.addElement(points.elementAt(i));
			}
			all.addElement(target);
			mapView.setZoomShift(mapView.zoomForVector(all));
		} else if (viewId != -1) {
			mapView.setZoomShift(viewId);
		}
		
		if (target != null) {
			mapView.setPointerPress(target, mode, !smooth);
		}
		
		if (mode != 3) {
			mapView.setPanMode(mode);
		}
	}
}
