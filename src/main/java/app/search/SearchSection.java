/*
 * Groups one block of search results: heading texts, an address and phone, the Layers whose groups
 * hold the found items, and MenuEntry links. A section is built from a layer and texts, from
 * another section plus a layer, or read from a stream. fillResults then hands items to the first
 * group matching a type name, and getMappablePlaces gathers the items' extra objects that have
 * valid coordinates. The static sort is a stable merge sort over any Sortable array, ordered by
 * compareTo2.
 */
package app.search;

import app.core.BaseImage;
import app.map.util.ImageLoader;

import inca.app.model.Group;
import inca.app.model.Item;
import inca.app.model.Layer;
import inca.app.model.MenuEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchSection {
    
    public String title;
    public String subtitle;
    public BaseImage icon;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public Vector places;
    public Vector links;
    public String note;
    public boolean expanded;

    public SearchSection() {
    }

    /**
     * Sorts in place; buf starts as a copy because the recursion reads each range from it while
     * writing into anArray.
     */
    public static void sort(Sortable[] anArray) {
        Sortable buf[] = new Sortable[anArray.length];
        System.arraycopy(anArray, 0, buf, 0, anArray.length);
        mergeSort(buf, anArray, 0, anArray.length, 0);
    }

    /** 
     * buf is the source array, anArray the destination.
     * i and n bound the range to sort in anArray; off shifts them into buf.
     */
    private static void mergeSort(Sortable[] buf, Sortable[] anArray, int i, int n, int off) {
	// Ranges under 7 elements are insertion-sorted directly in anArray. Larger ranges sort both
	// halves into buf by calling this method with the arrays swapped, then merge back. On ties the
	// merge takes from the left half, so equal elements keep their order; for example, a range of
	// 10 splits at mid 5.
	int len = n - i;
	
	if (len < 7) {
	    for (int ij = i; ij < n; ij++)
		for (int j = ij; j > i && (anArray[j-1].compareTo2(anArray[j]) > 0) ; j--) {
                    Sortable tmp = anArray[j];
                    anArray[j] = anArray[j - 1];
                    anArray[j - 1] = tmp; // swap(j, j-1);
                }
	    return;
	}

        // Recursively sort halves of dest into src
	int low = i+off, high = n+off;
        // With off 0, as sort passes it, low and high equal i and n; the unsigned shift averages
        // them without int overflow.
        int mid = (low+high)>>>1;
	mergeSort(anArray, buf, low, mid, -off);
        mergeSort(anArray, buf, mid, high, -off);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
	if (buf[mid-1].compareTo2(buf[mid]) <= 0) {
	    System.arraycopy(buf, low, anArray, i, len);
	    return;
	}
	
	// Merge sorted halves (now in src) into dest
        for(int d = i, p = low, q = mid; d < n; d++) {
            if (q >= high || p < mid && (buf[p].compareTo2(buf[q]) <= 0))
                anArray[d] = buf[p++];
            else
                anArray[d] = buf[q++];
        }
    }

    /**
     * Starts with one place, the given layer, and takes title, subtitle and icon from it; links is
     * kept as the same Vector that was passed in.
     */
    public SearchSection(Layer subLayer, String streetText, String cityText, 
        String stateText, String zipText, String phoneText, Vector fieldWithLinks) {
        
        expanded = false;
        title = subLayer.name;
        subtitle = subLayer.title;
        note = "";
        icon = subLayer.origin;
        street = streetText;
        city = cityText;
        state = stateText;
        
        links = fieldWithLinks;
        places = new Vector(1);
        places.addElement(subLayer);
        zip = zipText;
        phone = phoneText;
    }
    
    /**
     * Takes all texts, the icon and the same links Vector from the other section, while note and
     * expanded are reset. A null layer gives an empty places list.
     */
    public SearchSection(Layer subLayer, SearchSection searchSection) {
        expanded = false;
        title = searchSection.title;
        subtitle = searchSection.subtitle;
        note = "";
        icon = searchSection.icon;
        street = searchSection.street;
        city = searchSection.city;
        state = searchSection.state;
        links = searchSection.links;
        if (subLayer == null) {
            places = new Vector(0);
        } else {
            places = new Vector(1);
            places.addElement(subLayer);
        }
        
        zip = searchSection.zip;
        phone = searchSection.phone;
    }

    /**
     * Texts come straight from the arguments in the order title, subtitle, icon, street, state,
     * zip and phone; city is left null.
     */
    public SearchSection(Layer listLayer, String logWriter, String itemName, 
        BaseImage path, String tableModelEvent, String taxCollector, String textureDialog, String bigBoy, Vector vector) {
        
        expanded = false;
        title = logWriter;
        subtitle = itemName;
        note = "";
        icon = path;
        street = tableModelEvent;
        city = null;
        state = taxCollector;
        
        links = vector;
        places = new Vector(1);
        places.addElement(listLayer);
        zip = textureDialog;
        phone = bigBoy;
    }

    /**
     * Reads in this order: title, a skipped string, subtitle, note, expanded, icon file name,
     * phone, zip, street, city, state and two skipped booleans. Then come a count of Layers and a
     * count of MenuEntries, each followed by that many entries. A non-empty icon name is loaded
     * from under "/search_synch/".
     */
    public SearchSection(DataInputStream in) throws IOException {
        expanded = false;
        title = in.readUTF();
        in.readUTF();
        subtitle = in.readUTF();
        note = in.readUTF();
        expanded = in.readBoolean();
        String s;
        if ((s = in.readUTF()) != null && s.length() > 0)
            icon = ImageLoader.loadImage("/search_synch/" + s, false);
        else
            icon = null;
        phone = in.readUTF();
        zip = in.readUTF();
        street = in.readUTF();
        city = in.readUTF();
        state = in.readUTF();
        
        in.readBoolean();
        in.readBoolean();
        
        int j = in.readInt();
        places = new Vector(j);
        for (int k = 0; k < j; k++)
            places.addElement(new Layer(in));

        int l = in.readInt();
        links = new Vector(l);
        for (int i1 = 0; i1 < l; i1++)
            links.addElement(new MenuEntry(in));

    }

    /**
     * Stops at the first group in any layer whose name equals poiType; with no match, nothing
     * changes.
     */
    public void fillResults(String poiType, Vector itemVector, int posPoiType, boolean isMapable) {
        
        for (int u = 0; u < places.size(); u++) {
            Layer poiLayer = (Layer) places.elementAt(u);
            for (int v = 0; v < poiLayer.groups.size(); v++) {
                Group pGroup = (Group) poiLayer.groups.elementAt(v);
                
                if (pGroup.name.equals(poiType)) {
                    pGroup.setPoints(itemVector, posPoiType, isMapable);
                    return;
                }
            }
            
        }
    }

    /**
     * Skips groups with null points, and items whose extra object is null or fails
     * hasValidCoordinates.
     */
    public Vector getMappablePlaces() {
        
        Vector poiPlaces = new Vector();
        for (int u = 0; u < places.size(); u++) {
            Layer poiLayer = (Layer) places.elementAt(u);
            for (int v = 0; v < poiLayer.groups.size(); v++) {
                Group pGroup = (Group) poiLayer.groups.elementAt(v);                
                for (int w = 0; pGroup.points != null && w < pGroup.points.size(); w++) {
                    Item poiItem = (Item) pGroup.points.elementAt(w);
                    if (poiItem.extra != null && poiItem.extra.hasValidCoordinates())
                        poiPlaces.addElement(poiItem.extra);
                }
            }
            
        }
        
        return poiPlaces;
    }
}
