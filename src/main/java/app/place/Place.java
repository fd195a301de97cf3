/*
 * Holds one map place as fixed numeric fields (category, latitude/longitude, a packed location and
 * four bounds) plus a Hashtable of string attributes under short keys such as "N", "SD" or "RT",
 * which most getters and setters read or write. A place is written with writeTo and rebuilt by the
 * DataInputStream constructor through readFrom, and both follow the same byte layout. The "RS" and
 * "PP" attributes carry the synced and promoted flags through that layout. packLocation and
 * unpackLocation convert between the coordinate pair and packedLocation, once unless forced. The
 * id counter, the compareTo2 sort mode, the interned attribute keys and the icon source are static
 * and shared by all places.
 */
package app.place;

import app.core.BaseImage;
import app.data.PositionFix;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.map.util.Margins;
import app.map.util.StringPool;
import app.core2.HttpConnection2;
import app.search.Sortable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Place implements Sortable {

    /**
     * Identifier text, also stored as the "CL" attribute; taken from nextId or from a read "CL",
     * and left null by the Place(true) constructor.
     */
    private String key;
    private byte formatVersion;
    public byte category;
    /**
     * Combined form of the location built with GeoMath; Long.MIN_VALUE until set.
     */
    public long packedLocation;
    public int latitude;
    public int longitude;
    /**
     * Icon decoded from the "Icon" bytes on the first getIcon call; kept only in memory, never
     * written out.
     */
    private BaseImage cachedIcon = null;
    /**
     * Icon loaded from the "PRICON" path on first need and reused afterwards.
     */
    private BaseImage priceIcon = null;
    /**
     * The four bounds stay Integer.MIN_VALUE until copyBounds or readFrom sets them; hasAllBounds
     * tests for that sentinel.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    /**
     * Next automatic id, shared by every Place and raised by one each time it is assigned.
     */
    public static long nextId = 1L;
    /**
     * Static, so changing it changes how compareTo2 orders every place.
     */
    private static byte sortMode;
    public Hashtable attributes;
    /**
     * Mirrors the "PP" attribute through setPromoted, and stops repeat non-forced calls to
     * packLocation and unpackLocation.
     */
    private boolean promoted = false;
    public boolean synced;
    /**
     * Fallback image source for getIcon; it must be set with setIconSource before getIcon reaches
     * a place with no local icon.
     */
    private static HttpConnection2 iconFetcher = null;

    public Place() {
        this(false);
    }

    /**
     * With false, the place takes the next id as key and class name and gets record type -1; with
     * true, the attribute table stays empty and key stays null.
     */
    public Place(boolean notDefaultAttrs) {
        resetFields();
        if(!notDefaultAttrs) {
            key = "" + nextId;
            setRecordType((byte) -1);
            setClassName(key);
            nextId++;
        }
    }

	/**
	 * Keeps the stored "CL" as key, or assigns a fresh id when it is missing or empty. Re-setting
	 * the record type writes "-1" when "RT" was absent, and a non-numeric "RT" throws
	 * NumberFormatException here.
	 */
	public Place(DataInputStream in) throws IOException {
		resetFields();
		readFrom(in);
		key = getClassName();
		if(key==null || key.length()==0) {
			key = "" + nextId;
			setClassName(key);
			nextId++;
		}
		setRecordType(getRecordType());
	}
    
    /**
     * Makes a category 12 place at the fix's position; with a null fix the coordinates keep the
     * Integer.MIN_VALUE sentinel.
     */
    public Place(PositionFix myPositionFix) {
        this(false);
        category = 12;
        if (myPositionFix != null) {
            latitude = myPositionFix.latitude;
            longitude = myPositionFix.longitude;
        }
    }
    
    public Place(byte cat) {
        this();
        category = cat;
    }
    
    
    public static void setIconSource(HttpConnection2 connection) {
        iconFetcher = connection;
    }

    /**
     * The new place gets its own id from new Place(), but copying the table brings over the
     * source's "CL", so the last step restores the new key as class name. Attribute values are
     * shared, not cloned, and the icon caches, key and formatVersion are not carried over.
     */
    public final Place copy() {
        Place nPlace = new Place();

        nPlace.category = category;
        nPlace.longitude = longitude;
        nPlace.latitude = latitude;
        nPlace.packedLocation = packedLocation;
        nPlace.promoted = promoted;
        nPlace.boundLeft = boundLeft;
        nPlace.boundTop = boundTop;
        nPlace.boundRight = boundRight;
        nPlace.boundBottom = boundBottom;
        nPlace.synced = synced;

        if (attributes != null) {
            nPlace.attributes = new Hashtable();
            for (int x = 0, total = attributes.size(), j = 0;
                    x < total;
                    x ++, j++) {
                Object k = null;

                // Reaches the j-th key by walking a fresh enumeration from the start, so each key
                // is copied exactly once across the outer loop.
                Enumeration el = attributes.keys();
                for (int ix = 0; ix < j; ix++)
                    el.nextElement();
                k = el.nextElement();

                Object v = null;
                v = attributes.get(k);

                nPlace.attributes.put(k, v);
            }
        }
        
        nPlace.setClassName(nPlace.key);
        
        return nPlace;
    }

    /**
     * Moves only the location and promoted state; going through setPromoted keeps the "PP"
     * attribute in step.
     */
    public final void copyFrom(Place placeToClone) {
        packedLocation = placeToClone.packedLocation;
        latitude = placeToClone.latitude;
        longitude = placeToClone.longitude;
        setPromoted(placeToClone.promoted);
    }

    public final void setCreationTime(long creationtTime) {
        String ctime = "" + creationtTime;
        attributes.put("CTIME", ctime);
    }
    
    
    /**
     * Gives -1 when "CTIME" is missing or not a number.
     */
    public final long getCreationTime() {
        String  ctime = (String)attributes.get("CTIME");
        long out  = -1l;
        if(ctime == null)
            return -1l;
        try {
            out = Long.parseLong(ctime);
        }catch(Exception eParse) {
            out = -1;
        }
        return out;
    }
    
       
    /**
     * Gives 0 when "ARP" is missing or not a number.
     */
    public final long getArp() {
        String ret = (String)attributes.get("ARP");
        if(ret == null) {
            return 0l;
        }
        long l = 0;
        try {
            l = Long.parseLong(ret);
        } catch(Exception e) {
            l = 0;
        }
        return l;
    }

    /**
     * Sets the sentinels that hasAllBounds and hasValidCoordinates treat as unset, and replaces
     * the attribute table with an empty one.
     */
    private void resetFields() {
        longitude = Integer.MIN_VALUE;
        latitude = Integer.MIN_VALUE;
        packedLocation = Long.MIN_VALUE;
        boundLeft = Integer.MIN_VALUE;
        boundTop = Integer.MIN_VALUE;
        boundRight = Integer.MIN_VALUE;
        boundBottom = Integer.MIN_VALUE;
        synced = false;
        promoted = false;
        attributes = new Hashtable();
    }

    public final void copyBounds(Margins in_bounds) {
        boundLeft = in_bounds.left;
        boundTop = in_bounds.top;
        boundRight = in_bounds.right;
        boundBottom = in_bounds.bottom;
    }

    /**
     * Gives -1 when "SFID" is missing or not an integer.
     */
    public final int getSearchFieldId() {
        String v;
        int sfid;
        
        v = (String) attributes.get("SFID");
        if (v == null)
            sfid = -1;
        else
            try {
                sfid = Integer.parseInt(v);
            } catch (Exception ex) {
                sfid = -1;
            }
        
        return sfid;
    }
    
    /**
     * Gives -1 when "CMPID" is missing or not an integer.
     */
    public final int getCompanyId() {
        String v;
        int alid;
        
        v = (String) attributes.get("CMPID");
        if (v == null)
            alid = -1;
        else
            try {
                alid = Integer.parseInt(v);
            } catch (Exception ex) {
                alid = -1;
            }
        
        return alid;
    }
    
    /**
     * Returns the first non-empty text in this order: "SN" (skipped for record type 64), "SD",
     * "N", "FN", "DT", "FD", "FT", then "Des" for category 18, then a StringPool text for record
     * type 64, and otherwise "". For example, record type 0 with only "FT" set to "Cafe" yields
     * "Cafe".
     */
    public final String getDisplayName() {        
        String txt;
        byte rt = getRecordType();
        
        if (rt != 64)
            txt = getStreetNumber();
        else
            txt = null;
        if (txt == null || txt.length() == 0)
            txt = getSecondDescription();
        if (txt == null || txt.length() == 0)
            txt = getName();
        
        if (txt == null || txt.length() == 0) {
            if (this.getFormattedName() != null && this.getFormattedName().length() > 0) {
                txt =  this.getFormattedName();
            } else {
                String firstDescription = (String) attributes.get("DT");
                if (firstDescription != null && firstDescription.length() > 0) {                    
                    txt = firstDescription;
                } else if ((firstDescription = this.getDescription()) != null && firstDescription.length() > 0) {
                    txt = firstDescription;
                } else if ((firstDescription = this.getFormattedType()) != null && firstDescription.length() > 0) {
                    txt = firstDescription;
                } else {
                    txt = "";
                }
            }
        }
        
        // Runs only after the chain above produced ""; a null "FD" here turns txt back to null, so
        // the later checks still apply.
        if (txt == null || txt.length() == 0)
            txt = getFirstDescription();
        
        if ((txt == null || txt.length() == 0) && 
             category == 18) {
            txt = (String) attributes.get("Des");
        }
        
        if (txt == null) {
            if (rt == 64) 
                txt = StringPool.getString(600);
        }
        
        if (txt == null)
            txt = "";
        
        return txt;
    }

    public final String getFirstDescription() {
        return (String) attributes.get("FD");
    }
    
    /**
     * Gives 0 when "NOR" is missing or empty; other non-numeric text throws NumberFormatException.
     */
    public final int getReviewCount() {
        String tmpStr = (String) attributes.get("NOR");
        if(tmpStr!=null && tmpStr.length()>0){
            return Integer.valueOf(tmpStr);
        }
        else return 0;
    }

    /** A received place is unread while it carries "UR" (set by LocationRepository). */
    public final boolean isUnread() {
        return attributes != null && attributes.containsKey("UR");
    }

    public final String getName() {
        return (String) attributes.get("N");
    }

    /**
     * Prefers "SD"; otherwise joins "FN" and "FT" with ", ", uses either one alone if the other is
     * missing, and falls back to Object.toString when both are empty.
     */
    public final String toString() {
        
        String desc =  getSecondDescription();
        if (desc != null && desc.length() > 0) {
            return desc;
        }

        StringBuffer txtnm = new StringBuffer();
        boolean useIt = false;
        String nmx = getFormattedName();
        if (nmx != null && nmx.length() > 0) {
            txtnm.append(nmx);
            useIt = true;
        }
        nmx = getFormattedType();
        if (nmx != null && nmx.length() > 0) {
            if (useIt)
                txtnm.append(", ");
            txtnm.append(nmx);
        }
        if ((txtnm == null) || (txtnm.length() <= 0))
            txtnm = new StringBuffer(super.toString());
            
        return txtnm.toString();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        writeTo(out, false);
    }

    /**
     * Stores the synced flag as "RS" before writing so readFrom can restore it. The layout is:
     * format byte, category, latitude, longitude, packed X and Y (0,0 when not valid), four
     * bounds, entry count, then UTF key/value pairs. With primitive set, keys starting with '_'
     * such as "_BBL" and "_FH" are left out.
     */
    public final void writeTo(DataOutputStream out, boolean primitive) throws IOException {
        attributes.put("RS", "" + (synced?'1':'0'));
        out.writeByte(formatVersion);
        out.writeByte(category);
        out.writeInt(latitude);
        out.writeInt(longitude);
        if(GeoMath.isValidPacked(packedLocation)) {
            out.writeInt(GeoMath.unpackX(packedLocation));
            out.writeInt(GeoMath.unpackY(packedLocation));
        } else {
            out.writeInt(0);
            out.writeInt(0);
        }
        out.writeInt(boundLeft);
        out.writeInt(boundTop);
        out.writeInt(boundRight);
        out.writeInt(boundBottom);
        if (attributes != null) {
            int count = 0;
            
            // Counts in a first pass because the count must precede the pairs; both passes must
            // see the same table contents.
            Enumeration keys = attributes.keys();
            while(keys.hasMoreElements()) {
                String str = (String) keys.nextElement();
                if(primitive && str.charAt(0)=='_')
						continue;
                count++;
            }
            // "Icon" holds a byte array, not text, so it is taken out of the count here and
            // skipped in the loop below.
            if(attributes.containsKey("Icon"))
                count--;
            out.writeInt(count);
            boolean iconSkipped = false;

            keys = attributes.keys();
            while(keys.hasMoreElements()) {
                String str = (String) keys.nextElement();
                if(primitive && str.charAt(0)=='_')
						continue;
                if(!iconSkipped && str.equals("Icon")) {
                    iconSkipped = true;
                    continue;
                }
                
                out.writeUTF(str);
                // Every value except "Icon" must be a String, or this cast fails.
                out.writeUTF((String) attributes.get(str));
            }
            
        } else {
            out.writeInt(0);
        }
    }

    public final void packLocation() {
        packLocation(false);
    }

    /**
     * Converts latitude/longitude into packedLocation and marks the place promoted. After either
     * conversion, further non-forced calls do nothing; for example, packLocation() followed by
     * unpackLocation() leaves the coordinates untouched.
     */
    public final void packLocation(boolean force) {
        if (force || !promoted) {
            packedLocation = GeoMath.latLonToPacked(latitude, longitude);
            setPromoted(true);
        }
    }

    public final void unpackLocation() {
        unpackLocation(false);
    }

    /**
     * The reverse of packLocation: normalizes packedLocation first, then reads Y as latitude and X
     * as longitude.
     */
    public final void unpackLocation(boolean forcePacket) {
        if (forcePacket || !promoted) {
            long tmp = GeoMath.normalizePacked(packedLocation);

            latitude = GeoMath.unpackY(tmp);
            longitude = GeoMath.unpackX(tmp);
            setPromoted(true);
        }
    }

    public final void setCountryCode(String countrycode) {
        attributes.put("CC", countrycode);
    }

    /**
     * Returns "" only when the table is null; a missing "CC" gives null.
     */
    public final String getCountryCode() {
        if (attributes == null)
            return "";
        else
            return (String)attributes.get("CC");
    }
    public final void setStreetNumber(String num) {
        attributes.put("SN", num);
    }

    public final void setSecondDescription(String num) {
        attributes.put("SD", num);
    }
    
    public final void setFirstDescription(String num) {
        attributes.put("FD", num);
    }
    /**
     * Reads the same "FD" key as getFirstDescription.
     */
    public final String getDescription() {
        return (String) attributes.get("FD");
    }
    
    /** The web link of an advertised place ("URL", set with the ad), or null. */
    public final String getLink() {
        return (String) attributes.get("URL");
    }

    public final String getSlssd() {
        return (String) attributes.get("SLSSD");
    }

    public final String getSecondDescription() {
        return (String) attributes.get("SD");
    }
    
    /**
     * Writes the same "SD" key as setSecondDescription.
     */
    public final void setDetailText(String txt) {
        attributes.put("SD", txt);
    }
    
    
    public final void setDisplayTime(String time ) {
        attributes.put("DT", time);
    }

    /**
     * Gives -1 when "Dist" is missing; non-numeric text throws NumberFormatException.
     */
    public final int getDistance() {
        String dist = (String) attributes.get("Dist");
        if (dist == null)
            return -1;
        
        return Integer.parseInt(dist);
    }

    public final String getStreetNumber() {
        return (String) attributes.get("SN");
    }

    public final void setRecordId(long id) {
        String txt = "" + id;
        attributes.put("ID", txt);
    }

    /**
     * Gives 0 when there is no table or no "ID".
     */
    public final long getRecordId() {
        String id;

        if ((attributes == null || (id = (String) attributes.get("ID")) == null))
            return 0;
        
        return Long.parseLong(id);
    }

    public final String getAreaAlias() {
        return (String) attributes.get("AA");
    }

    public final String getFormattedName() {
        return (String) attributes.get("FN");
    }

    public final String getFormattedType() {
        return (String) attributes.get("FT");
    }

    private void setClassName(String val) {
        attributes.put("CL", val);
    }

    public final void setAsn(byte asn) {
        attributes.put("ASN", "" + asn);
    }

    /**
     * Gives 0 when "ASN" is missing.
     */
    public final byte getAsn() {
        String tmp;
        
        tmp = (String) attributes.get("ASN");
        if (tmp == null)
            return 0;
        
        return Byte.parseByte(tmp);
    }

    public final void setRecordType(byte rt) {
        attributes.put("RT", "" + rt);
    }

    /**
     * Passing -1 removes "RNT". A request for 83 is dropped while the current value is 80 or 81,
     * so 83 never replaces those two values.
     */
    public final void setRecordNewType(byte val) {
        if (val == -1) {
            attributes.remove("RNT");
        } else {
            if(val == 83 && (getRecordNewType() == 80 || getRecordNewType() == 81))
                return;
            attributes.put("RNT", "" + val);
        }
    }

    public final void touchUpdateDate() {
        attributes.put("UD", "" + System.currentTimeMillis());
    }

    public final String getUpdateDate() {
        return (String) attributes.get("UD");
    }

    /**
     * Gives -1 when "RT" is missing.
     */
    public final byte getRecordType() {
        String tmp;
        
        tmp = (String) attributes.get("RT");
        if (tmp == null)
            return -1;
        
        return Byte.parseByte(tmp);
    }
    
    public final byte getRecordNewType() {
        String tmp;
        
        tmp = (String) attributes.get("RNT");
        if (tmp == null)
            return -1;
        
        return Byte.parseByte(tmp);
    }

    public final void setPhoneNumber(String number) {
        attributes.put("PN", number);
    }

    public final String getPhoneNumber() {
        return (String) attributes.get("PN");
    }

    public final void setSecondaryPhone(String number) {
        attributes.put("SPN", number);
    }

    public final String getSecondaryPhone() {
        return (String) attributes.get("SPN");
    }

    public final void enableSms() {
        attributes.put("SMSN", "1");
    }

    public final void disableSms() {
        attributes.remove("SMSN");
    }

    public final boolean isSmsEnabled() {
        String tmp;
        
        tmp = (String) attributes.get("SMSN");
        
        return (tmp != null);
    }

    public final void setCityId(int cityId) {
        attributes.put("CID", "" + cityId);
    }

    /**
     * Defaults to 1 when "CID" is missing.
     */
    public final int getCityId() {
        String tmpVal;
        
        tmpVal = (String) attributes.get("CID");
        if (tmpVal == null)
           return 1; 
        
        return Integer.parseInt(tmpVal);
        
    }
    
    public final String getClassName() {
        return (String) attributes.get("CL");
    }

    /**
     * Compares "CL" values; false when item is null or either side has no class name.
     */
    public final boolean isSameClass(Place item) {
        if (item == null)
            return false;

        String iclass = getClassName();
        String oclass = item.getClassName();
        
        if (iclass == null || oclass == null)
            return false;
        return iclass.equals(oclass);
    }

    /**
     * The field and the "PP" attribute must change together, because readFrom rebuilds the field
     * from "PP" alone.
     */
    public final void setPromoted(boolean promoted_state) {
        promoted = promoted_state;
        if (promoted)
            attributes.put("PP", "1");
        else
            attributes.remove("PP");
    }

    public final boolean isBblFlagged() {
        if (attributes != null && attributes.get("_BBL") != null)
            return true;
        
        return false;
    }
    
    /**
     * Primitive writes leave out keys beginning with '_', so this flag is not written in that
     * form.
     */
    public final void setFhFlag(boolean val) {
        if (val)
            attributes.put("_FH", "1");
        else
            attributes.remove("_FH");
    }
    
    /**
     * Gives -1 for a missing table, a missing "ZL" or empty text.
     */
    public final int getZoomLevel() {
        if (attributes == null)
            return -1;
        
        String tmp = (String) attributes.get("ZL");
        if (tmp == null || tmp.length() == 0)
            return -1;
        
        return Integer.parseInt(tmp);
    }

    public final void setZoomLevel(int val) {
        attributes.put("ZL", "" + val);
    }

    /**
     * Reads the layout that writeTo produces. Entries are added to the existing table rather than
     * replacing it. Category -1 is turned into 1. Afterwards synced comes from "RS" being "1", and
     * promoted from "PP" being present.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        
        formatVersion = in.readByte();
        formatVersion = 10;
        category = in.readByte();
        if (category == -1)
            category = 1;
        else if(category == 11 ||
                category == 12 ||
                category == 16) {
            synced = false;
        }
        
        latitude = in.readInt();
        longitude = in.readInt();
        // The two stored ints are the packed X and Y, in the order writeTo writes them.
        packedLocation = GeoMath.packPoint(in.readInt(), in.readInt());
        boundLeft = in.readInt();
        boundTop = in.readInt();
        boundRight = in.readInt();
        boundBottom = in.readInt();
    	int count = in.readInt();
        if(count>0)
			for(int i=0;i<count;i++) {
				// An entry that fails is printed, and the error is passed on to the caller.
				try {
					String key;	
					key = in.readUTF();
					// Routes each key through the shared internedKeys table so every place holds
					// one String instance per key name.
					if(!internedKeys.contains(key))
						internedKeys.put(key,key);
					String k = (String)internedKeys.get(key);
					String v = in.readUTF();
					attributes.put(k, v);
				}catch(IOException e) {
					e.printStackTrace();
					throw e;
				}
				
			}

        String tempStr;
        if (attributes != null && (tempStr = (String) attributes.get("RS")) != null) {
            synced = tempStr.equals("1");
        }
        else
            synced = false;
        promoted = (attributes != null && attributes.get("PP") != null);
    }

	/**
	 * Null data is ignored; neither writeTo overload writes these bytes.
	 */
	public final void setIcon(byte [] iconData) {
		if(iconData!=null)
			attributes.put("Icon",iconData);
	}

    /**
     * Checks, in order, the decoded icon, the price icon, the "Icon" bytes (decoded once and
     * cached) and the "PRICON" path (loaded once and cached). Only when all of these give nothing
     * does it ask iconFetcher with the reason, and that result is not cached.
     */
    public final BaseImage getIcon(byte reason) {
        BaseImage icon = null;
        if(cachedIcon != null)
            icon = cachedIcon;
        else if(priceIcon != null) {
            icon = priceIcon;
        }else if(attributes.containsKey("Icon")) {
            byte [] temp = (byte [])attributes.get("Icon");
            cachedIcon = BaseImage.createImage(temp,0,temp.length);
            icon = cachedIcon;
        }else if(attributes.containsKey("PRICON")) {
            icon = ImageLoader.loadImage((String)attributes.get("PRICON"));
            priceIcon = icon; 
        }
        if(icon == null)
            icon = iconFetcher.getImage(this, reason);

        return icon;
    }

    /**
     * Maps each attribute key name to one shared String; readFrom fills it across all places.
     */
    private static Hashtable internedKeys = new Hashtable();

    public static void setSortMode(byte newSortMode) {
        sortMode = newSortMode;
    }

    /**
     * Mode 0 orders by display name, ignoring case. Mode 1 compares the other place's "UD" text
     * with this one's, so later update dates sort first, and a missing date counts as "" and sorts
     * last. Any other mode treats all places as equal.
     */
    public final int compareTo2(Sortable aOtherInstance) {
        Place other = (Place) aOtherInstance;
        switch (sortMode) {
            case 0:
                String nm = getDisplayName().toLowerCase();
                String thnm = other.getDisplayName().toLowerCase();
                
                return nm.compareTo(thnm);
            case 1:
                String od = other.getUpdateDate();
                String td = getUpdateDate();
                return (od == null ? "" : od).compareTo(td == null ? "" : td);
        }
        
        return 0;
    }

    /** Checks whether any of the listed attributes contains the value, ignoring case */
    public final boolean containsAny(String value, String[] array) {
        if (attributes == null)
            return false;

        value = value.toLowerCase();
        boolean result = false;
        String keyValue;
        for (int ix = 0 ; ix < array.length; ix++) {
            keyValue = (String)attributes.get((String)array[ix]);
            if (keyValue != null) {
                keyValue = keyValue.toLowerCase();
                if (keyValue.indexOf(value) >= 0) {             
                    return true;
                }
            }
        }        
        
        return result;
    }
    
    /**
     * The bounds are inclusive: latitude within ±90,000,000 and longitude within ±180,000,000. The
     * Integer.MIN_VALUE sentinel fails, so a place never given coordinates is rejected.
     */
    public final boolean hasValidCoordinates() {
        if (latitude < -90000000
            || latitude > 90000000
            || longitude < -180000000
            || longitude > 180000000)
            return false;
        
        return true;  
    }
    
    /**
     * Requires an exact match of the latitude/longitude ints; packedLocation is not compared.
     */
    public final boolean isSameLocation(Place place) {
    	if(place == null)
    		return false;
    	if(place.latitude == latitude && place.longitude == longitude)
    		return true;
    	return false;
    }
    
    /**
     * True only when "MINF" is "true" in any letter case.
     */
    public final boolean isMinimalInfo() {      
        boolean result = false;
        String minf = null;
        if (attributes != null) {
            minf = (String) attributes.get("MINF");         
            if ((minf != null) && minf.equalsIgnoreCase("true")) {   
                result =  true;
            }
        }
        return result;
    }
    
    /**
     * False while any bound still holds the Integer.MIN_VALUE sentinel from resetFields.
     */
    public final boolean hasAllBounds() {
        if (boundLeft == Integer.MIN_VALUE || boundTop == Integer.MIN_VALUE || boundRight == Integer.MIN_VALUE
                || boundBottom == Integer.MIN_VALUE)
            return false;
        return true;
    }
}
