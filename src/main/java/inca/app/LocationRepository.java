package inca.app;

import app.core2.RecordStorage;
import app.core2.RecordStoreManager;
import app.place.Place;
import inca.app.protocol.RoutePositionRecord;
import inca.app.listener.ItemListener;
import inca.app.listener.Preparable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The user's places: the saved (record type 60), recent (62) and received (64) lists, the route's
 * origin and destination and the place selected on the map. Places are keyed by their class name;
 * each list holds keys. Everything is kept in one RMS store, written again when it changed.
 */
public final class LocationRepository {

    /** Name of the record store that holds the places. */
    static final String STORE_NAME = "places";

    /** Attribute a received place carries while it is unread. */
    static final String UNREAD = "UR";

    public Place origin;
    public Place destination;
    /** The place last selected (shown on the map). */
    public Place current;
    /** The place shown by the destination and map screens. */
    public Place selectedPlace;
    /** True once the lists were read from the store. */
    public boolean loaded;
    /** True once the lists are up to date (loaded, or nothing to load). */
    public boolean updated;
    /** Most saved places (AppSettings.maxResults; the developer screen sets it). */
    public int maxSaved = 100;
    /** Most received places kept (AppSettings.pageSize; the developer screen sets it). */
    public int maxReceived = 20;

    private final Hashtable places = new Hashtable();
    private final Hashtable lists = new Hashtable();
    private final Vector listeners = new Vector();
    private Preparable viewListener;
    private RecordStoreManager storeManager;
    private boolean dirty;

    /**
     * @param owner the application the places belong to
     */
    public LocationRepository(Object owner) {
    }

    /** The keys (class names) of the places of one record type, in the order they were added. */
    public final Vector listFor(byte type) {
        Byte k = new Byte(type);
        Vector list = (Vector) lists.get(k);
        if (list == null) {
            list = new Vector();
            lists.put(k, list);
        }
        return list;
    }

    public final Place getItem(Object key) {
        return key == null ? null : (Place) places.get(key);
    }

    /** The places of one record type that lie on the tile (the map's pins of that list). */
    public final Vector findPlaces(byte type, app.map.Tile tile) {
        Vector list = listFor(type);
        Vector found = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Place p = getItem(list.elementAt(i));
            if (p != null && tile.containsPoint(p.packedLocation)) {
                found.addElement(p);
            }
        }
        return found;
    }

    /** The newest place of one record type (80, 81: one-place lists) when it lies on the tile. */
    public final Place findPlace(byte type, app.map.Tile tile) {
        Vector list = listFor(type);
        for (int i = list.size() - 1; i >= 0; i--) {
            Place p = getItem(list.elementAt(i));
            if (p != null && tile.containsPoint(p.packedLocation)) {
                return p;
            }
        }
        return null;
    }

    /** The places of the given record types, type by type. */
    public final Place[] collectItems(byte[] types) {
        Vector found = new Vector();
        for (int t = 0; t < types.length; t++) {
            Vector list = listFor(types[t]);
            for (int i = 0; i < list.size(); i++) {
                Place p = getItem(list.elementAt(i));
                if (p != null) {
                    found.addElement(p);
                }
            }
        }
        Place[] result = new Place[found.size()];
        found.copyInto(result);
        return result;
    }

    /** The places of one record type, the newest first. */
    public final Place[] collectInbox(byte type) {
        Vector list = listFor(type);
        Place[] result = new Place[list.size()];
        int n = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Place p = getItem(list.elementAt(i));
            if (p != null) {
                result[n++] = p;
            }
        }
        if (n < result.length) {
            Place[] shorter = new Place[n];
            System.arraycopy(result, 0, shorter, 0, n);
            result = shorter;
        }
        return result;
    }

    /** How many more places may be saved; 0 or less when the saved list is full. */
    public final int freeSlots() {
        return maxSaved - listFor((byte) 60).size();
    }

    /** Keeps a place in the store (not yet in a list); listeners hear of it when notify is set. */
    public final void add(Place place, boolean notify) {
        if (place == null || place.getClassName() == null) {
            return;
        }
        places.put(place.getClassName(), place);
        dirty = true;
        if (notify) {
            dispatchChange(place, (byte) 2);
        }
    }

    /** Adds a place to the list of a record type; a received place (64) is kept unread. */
    public final void add(Place place, byte type) {
        if (type == 64) {
            place.attributes.put(UNREAD, "1");
            if (newPlaces == null) {
                newPlaces = new Vector();
            }
            newPlaces.addElement(place);
        }
        applyItem(place, type);
        // The oldest received places go when the list is over its size.
        Vector received = listFor((byte) 64);
        while (type == 64 && received.size() > maxReceived && received.size() > 1) {
            String oldest = (String) received.elementAt(0);
            removeFromList(oldest, (byte) 64);
        }
    }

    /** Places received since the map last took them; the map drops a pin on each. */
    private Vector newPlaces;

    /** The places received since the last call (null when none); the map shows them as pins. */
    public final Vector takeNextBatch() {
        Vector batch = newPlaces;
        newPlaces = null;
        return batch;
    }

    /** Stores the place under the record type and puts it at the end of that type's list. */
    public final void applyItem(Place place, byte type) {
        String key = place.getClassName();
        byte old = place.getRecordType();
        if (old != type && old != -1) {
            listFor(old).removeElement(key);
        }
        place.setRecordType(type);
        places.put(key, place);
        Vector list = listFor(type);
        if (!list.contains(key)) {
            list.addElement(key);
        }
        dirty = true;
    }

    /**
     * Takes a place out of its list, and out of the store when no list holds it; such a place
     * (which a map tile may still hold) is then of no list type, so the map draws no saved or
     * received pin for it.
     */
    public final void removeFromList(String key, byte type) {
        listFor(type).removeElement(key);
        Enumeration e = lists.elements();
        while (e.hasMoreElements()) {
            if (((Vector) e.nextElement()).contains(key)) {
                dirty = true;
                return;
            }
        }
        Place gone = (Place) places.remove(key);
        if (gone != null) {
            gone.setRecordType((byte) -1);
        }
        dirty = true;
    }

    public final void remove(Place place) {
        if (place != null && place.getClassName() != null) {
            removeFromList(place.getClassName(), place.getRecordType());
            dispatchChange(place, (byte) 3);
        }
    }

    /**
     * Tells the listeners of a change: 1 a saved place renamed, 2 a place added, 3 a place removed.
     */
    public final void dispatchChange(Place place, byte kind) {
        dirty = true;
        for (int i = 0; i < listeners.size(); i++) {
            ItemListener l = (ItemListener) listeners.elementAt(i);
            if (kind == 3) {
                l.onRemove(place);
            } else {
                l.onAdd(place);
            }
        }
    }

    /**
     * The server filled a place's details in (MainApp.resolveLocation's lookup): a kept place is
     * written again and the listeners are told, so a screen waiting for the details shows them.
     */
    public final void onLookupCompleted(RoutePositionRecord request) {
        Place place = request.route;
        if (place != null) {
            tellAdded(place, places.containsKey(place.getClassName()));
        }
    }

    /**
     * The lookup failed; the place stays as it was, and the listeners are told so that a screen
     * waiting for the details shows what the place has.
     */
    public final void onLookupFailed(Place place, byte error, String message) {
        if (place != null) {
            tellAdded(place, false);
        }
    }

    private void tellAdded(Place place, boolean changed) {
        if (changed) {
            dirty = true;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((ItemListener) listeners.elementAt(i)).onAdd(place);
        }
    }

    /** Makes the listener the only one told of changes (null: none). */
    public final void setListener(ItemListener listener) {
        listeners.removeAllElements();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    /** Adds a listener told of changes (null: none is added). */
    public final void addListener(ItemListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /** The view prepared once the lists are up to date; at once when they already are. */
    public final void setViewListener(Preparable listener) {
        viewListener = listener;
        if (updated && listener != null) {
            viewListener = null;
            listener.prepare();
        }
    }

    public final void setOrigin(Place place) {
        origin = place;
        dirty = true;
    }

    public final void setDestination(Place place) {
        destination = place;
        dirty = true;
    }

    /** Forgets the planned route's end points. */
    public final void clearRoute() {
        origin = null;
        destination = null;
        dirty = true;
    }

    public final void setSecondarySelection(Place place) {
        selectedPlace = place;
    }

    public final void select(Place place, boolean show) {
        select(place, show, true);
    }

    /**
     * Makes the place the current one; with show it is also the place shown on the map, and with
     * notify the listeners are told of it.
     */
    public final void select(Place place, boolean show, boolean notify) {
        current = place;
        if (show) {
            selectedPlace = place;
        }
        if (notify && place != null) {
            dispatchChange(place, (byte) 2);
        }
    }

    /** Shows the place on the map, the listeners told of it when notify is set. */
    public final void showItem(Place place, boolean notify) {
        select(place, true, notify);
    }

    /**
     * Marks every received place read. Returns the index in the received list of the newest place
     * that was unread (-1 when none was) and the number that were unread.
     */
    public final int[] markAllRead() {
        int[] counts = { -1, 0 };
        Vector received = listFor((byte) 64);
        for (int i = 0; i < received.size(); i++) {
            Place p = getItem(received.elementAt(i));
            if (p != null && p.attributes.remove(UNREAD) != null) {
                counts[0] = i;
                counts[1]++;
                dirty = true;
            }
        }
        return counts;
    }

    /** Reads the places from the store; the lists are up to date afterwards either way. */
    public final void load(RecordStoreManager manager) {
        storeManager = manager;
        RecordStorage store = manager == null ? null : manager.openStore(STORE_NAME, false);
        byte[] data = null;
        if (store != null && store.getNumRecords() > 0) {
            data = store.getRecord(1);
        }
        if (store != null) {
            store.close();
        }
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    Place p = new Place(in);
                    places.put(p.getClassName(), p);
                    if (p.getRecordType() != -1) {
                        listFor(p.getRecordType()).addElement(p.getClassName());
                    }
                }
                origin = in.readBoolean() ? new Place(in) : null;
                destination = in.readBoolean() ? new Place(in) : null;
                loaded = true;
            } catch (IOException e) {
                places.clear();
                lists.clear();
            }
        }
        dirty = false;
        updated = true;
        Preparable view = viewListener;
        viewListener = null;
        if (view != null) {
            view.prepare();
        }
    }

    /** Writes the places to the store they were loaded from. */
    public final boolean save() {
        return save(storeManager, true);
    }

    /**
     * Writes the places to the store when they changed (always with force). Returns true when
     * they were written.
     */
    public final boolean save(RecordStoreManager manager, boolean force) {
        if (manager == null || !(dirty || force)) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Vector keys = new Vector();
            Enumeration e = lists.elements();
            while (e.hasMoreElements()) {
                Vector list = (Vector) e.nextElement();
                for (int i = 0; i < list.size(); i++) {
                    if (!keys.contains(list.elementAt(i)) && places.containsKey(list.elementAt(i))) {
                        keys.addElement(list.elementAt(i));
                    }
                }
            }
            // Each list keeps its order: keys are written list by list, in the order added.
            out.writeInt(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                getItem(keys.elementAt(i)).writeTo(out);
            }
            out.writeBoolean(origin != null);
            if (origin != null) {
                origin.writeTo(out);
            }
            out.writeBoolean(destination != null);
            if (destination != null) {
                destination.writeTo(out);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            RecordStorage store = manager.openStore(STORE_NAME, true);
            if (store == null) {
                return false;
            }
            // One record: updateRecord replaces record 1, addRecord adds it the first time.
            int r = store.getNumRecords() > 0 ? store.updateRecord(1, data, 0, data.length)
                    : store.addRecord(data, 0, data.length);
            store.close();
            if (r < 0) {
                return false;
            }
            dirty = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
