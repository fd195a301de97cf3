/*
 * Holds one advert record parsed from a server reply, along with the places it points to. readFrom
 * consumes the fields in a fixed wire order. The key/value pairs are mirrored into attributes, and
 * each place gets a shared creation time and, when needed, the campaign id. copyWith builds a
 * sibling record around a single place, and propagate stamps a status byte onto every place. The
 * static bytes are the status values that report code passes for a place.
 */
package inca.protocol;

import app.place.Place;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Represents a data payload read from a server response.
 */
public final class PacketData {
    
    /**
     * These are non-final statics, so the aliases below copy their values once at class
     * initialisation and do not follow later assignments. Value 6 is skipped.
     */
    public static byte KID_M = 0;
    public static byte KID_A = 1;
    public static byte KID_V = 2;
    public static byte KID_Y = 3;
    public static byte KID_T = 4;
    public static byte KID_R = 5;
    public static byte KID_P = 7;
    public static byte KID_E = 8;
    public static byte KID_Z = 9;

    /** Report statuses of an advert (PacketHandler.queueReport/verifyAva): details opened, page shown. */
    public static byte kindB = KID_V;
    public static byte kindC = KID_T;
    /** Report status: the route to the advertised place was asked for. */
    public static byte kindD = KID_R;
    /** Report status: the place was saved to My Places (SavePlaceScreen); M taken as My Places. */
    public static byte SAVE_PLACE = KID_M;
    /** Key (new Byte(kindI)) of the advert group's web address in attributes. */
    public static byte kindI = KID_A;
    
    /**
     * This is the constructor used before readFrom, and it only creates attributes, so every other
     * field keeps its default until the stream is read.
     */
    public PacketData() {
        instanceCount++;
        attributes = new Hashtable(DEFAULT_SIZE);
    }

    /**
     * Arrays are stored as given, not copied, so a record built by copyWith shares data, extra,
     * body, keys and values with its source.
     */
    private PacketData(byte type, String label, int listSize, byte[] data,
            int qrSize, byte[] qr,
            String imageCredits, int iconSize, byte[] image,
            byte extSize, byte[] extIndexes, String[] extValues,
            byte msgSize, Place[] msgList,
            int companyId) {
        instanceCount++;
        
        this.type = type;
        this.label = label;
        this.dataLength = listSize;
        this.data = data;
        this.extraLength = qrSize;
        this.extra = qr;
        this.title = imageCredits;
        this.bodyLength = iconSize;
        this.body = image;
        this.count = extSize;
        this.keys = extIndexes;
        this.values = extValues;
        this.subCount = msgSize;
        this.subMessages = msgList;
        this.campaignId = companyId;
        
        attributes = new Hashtable(DEFAULT_SIZE);

        // The table is rebuilt only when keys and values both exist and have equal length.
        // Otherwise the copy starts with empty attributes.
        if (keys != null && values != null && keys.length == values.length) {
            final int len = keys.length;
            
            for (int i = 0; i < len; i++) {
                attributes.put(new Byte(keys[i]), values[i]);
            }
        }
    }
    
    /**
     * A subCount of zero skips the loop even if subMessages holds places. Null entries are skipped
     * too.
     */
    public void propagate(byte kid) {
        if (subCount != 0 && subMessages != null) {
            final int len = subMessages.length;

            for (int i = 0; i < len; i++) {
                if (subMessages[i] != null) {
                    subMessages[i].setAsn(kid);
                }
            }
        }
    }

    /**
     * The copy's place list is a new one-element array holding p, with subCount 1. Everything else
     * is the source's values.
     */
    public PacketData copyWith(Place p) {
        PacketData msg;
        Place pSet[] = new Place[1];
        
        msg = new PacketData(type, label, dataLength, data, extraLength, 
            extra, title, bodyLength, body, count, keys, 
            values, (byte) 1, pSet, campaignId);
        msg.subMessages[0] = p;
        return msg;
    }
    
    /**
     * The reads must follow the server layout exactly. An int length of zero or less leaves its
     * array unset, and a stream that ends early throws partway, leaving the record half filled.
     */
    public void readFrom(DataInputStream in) throws IOException {
        type = in.readByte();
        
        label = in.readUTF();
        dataLength = in.readInt();
        
        if (dataLength > 0) {
            data = readBytes(in, dataLength);
        }
        
        extraLength = in.readInt();
        if (extraLength > 0) {
            extra = readBytes(in, extraLength);
        }
        
        title = in.readUTF();
        bodyLength = in.readInt();
        
        if (bodyLength > 0) {
            body = readBytes(in, bodyLength);
        }
        
        count = in.readByte();
        
        if (count > 0) {
            keys = new byte[count];
            values = new String[count];
            
            for (int i = 0; i < count; i++) {
                keys[i] = in.readByte();
                values[i] = in.readUTF();
                attributes.put(new Byte(keys[i]), values[i]);
            }
        }
        
        // Two fields that are read and ignored
        in.readChar();
        in.readByte();
        
        subCount = in.readByte();
        // All places of one record get this same creation time, and report building measures their
        // validity period from it.
        final long now = System.currentTimeMillis();
        
        if (subCount > 0) {
            subMessages = new Place[subCount];
            
            for (int i = 0; i < subCount; i++) {
                subMessages[i] = new Place();                
                subMessages[i].readFrom(in);
                subMessages[i].setCreationTime(now);
            }
        }
        
        campaignId = in.readInt();
        
        // Sub messages without a company id take the campaign id
        if (subCount > 0 && subMessages[0].getCompanyId() < 0) {
            // The test above looks only at the first place's company id. When that id is negative,
            // every place receives CMPID as decimal text, so a campaign id of 42 is stored as
            // "42".
            for (int i = 0; i < subCount; i++) {
                subMessages[i].attributes.put("CMPID", "" + campaignId);
            }
        }
    }
    
    /**
     * The buffer grows by doubling instead of being sized to the declared length up front. For
     * length 10000, it reads 4096 bytes, grows to 8192, then grows to 10000 and returns exactly
     * 10000 bytes.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buf = new byte[Math.min(length, READ_CHUNK)];
        int filled = 0;
        
        while (filled < length) {
            if (filled == buf.length) {
                // Computing in long keeps the doubling from overflowing int, and the cap at length
                // makes the final buffer exactly length.
                byte[] grown = new byte[(int) Math.min((long) length, 2L * buf.length)];
                System.arraycopy(buf, 0, grown, 0, filled);
                buf = grown;
            }
            in.readFully(buf, filled, buf.length - filled);
            // readFully either fills the rest of the buffer or throws, which is why filled can
            // jump straight to buf.length.
            filled = buf.length;
        }
        
        return buf;
    }
    
    private int campaignId;

    public byte type;
    public String label;
    public int dataLength;
    public byte[] data;
    public int extraLength;
    public byte[] extra;
    public String title;
    public int bodyLength;
    public byte[] body;
    /**
     * This is the number of key/value pairs and is kept only for copies.
     */
    private byte count;
    private byte[] keys;
    private String[] values;
    public byte subCount;
    public Place[] subMessages;

    /**
     * Both constructors increment it, so copies are counted as well.
     */
    private static int instanceCount = 0;
    
    public Hashtable attributes = null;
    /**
     * PacketHandler.findMessage sets these two flags so that a pending record is handed out once
     * per flag.
     */
    public boolean handled = false;
    public boolean sent = false;
    
    private static final int DEFAULT_SIZE = 10;
    
    private static final int READ_CHUNK = 4096;
}
