package inca.protocol;

import app.core2.Message;
import app.core2.ItemListener;
import app.place.Place;
import app.network.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Protocol handler implementation
 */
public final class PacketHandler implements ItemListener {
    
    public int sessionId = 0;
    /** How long an advert banner stays up, in seconds (command 45; 5 until the server says). */
    public static int displaySeconds = 5;
    private PacketData lastMessage;
    public PacketData pendingMessage;
    private boolean hasPending = false;
    private static PacketHandler instance;
    
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static PacketHandler getInstance() {
        if (instance == null) {
            instance = new PacketHandler();
        }
        return instance;
    }
    
    /**
     * Returns the pending message and marks it sent. When the last list read was empty, a message
     * already marked sent yields null, so it is handed out once; otherwise it is returned on every
     * call, and null only when nothing is pending.
     */
    public PacketData findMessage(byte queryType) {
        PacketData result = null;
        // The lookup always runs as type 11; queryType is not consulted
        int type = 11;
        
        if (type == 10) {
            result = lastMessage;
        } else if (pendingMessage != null) {
            if (hasPending) {
                switch (type) {              
                case 11: 
                    if (!pendingMessage.sent) {
                        pendingMessage.sent = true;
                        result = pendingMessage;
                    }
                    break;
                case 12:
                    if (!pendingMessage.handled) {
                        pendingMessage.handled = true;
                        result = pendingMessage;
                    }
                    break;
                }
            } else {
                switch (type) {              
                case 11: 
                    pendingMessage.sent = true;
                    break;
                case 12:
                    pendingMessage.handled = true;
                    break;
                }
                result = pendingMessage;
            }
        }
        
        return result;
    }
    
    public void onDone(Message message) {
        
    }
    
    public void onMessage(Message message, byte command, String text) {
    }
    
    public void onFlagChanged(Message message, boolean value) {
        
    }
    
    /**
     * Queues a status report for the place, without a message.
     * @param p place the report is about
     * @param status status code
     * @return true if a report was queued
     */
    public boolean verifyAva(Place p, byte status) {
        boolean queued = true;
        queued = queueReport(p, status, null);
        return queued;
    }
    
    /**
     * Queue a status report to the server.
     * @param p place the report is about
     * @param status status code
     * @param message optional message text
     * @return true on successful submission to the scheduling queue, false otherwise.
     */
    public boolean queueReport(Place p, byte status, String message) {
        boolean queued = true;
        String validStatusStr = null;
        
        // First ensure status is valid
        if ((validStatusStr = (String) p.attributes.get("AVA")) != null) {
            if (!validStatusStr.equals("")) {
                if (validStatusStr.indexOf("" + status) < 0) {
                    // This status is not accepted for the current place
                    queued = false;
                }
            } else {
                queued = false;
            }
        } else {
            queued = false;
        }
        
        if (queued) {
            // A null report means the place cannot be reported, which counts as not queued.
            StatusPacket report = getInstance().buildReport(p, status, message);
            
            if (report != null) {
                // This handler is the callback, so replies arrive in handleData.
                RequestDispatcher.getInstance().submit(report, this);
            } else {
                queued = false;
            }
        }
        
        return queued;
    }
    
    /**
     * Returns null when the place is null, its company or place id is negative, its validity is
     * zero hours, its creation time is not positive, or its validity has run out. With 2 hours of
     * validity (7,200,000 ms), a place read 3 hours ago (10,800,000 ms elapsed) gets no report.
     */
    private StatusPacket buildReport(Place p, byte status, String message) {
        if (p == null) {
            return null;
        }
        
        int companyId = p.getCompanyId();
        if (companyId < 0) {
            return null;
        }
        
        int placeId = p.getSearchFieldId();
        if (placeId < 0) {
            return null;
        }
        
        StatusPacket report = null;
        byte kind = p.getAsn();
        // The report is enabled only when the place has a non-empty link.
        boolean enabled = p.getLink() != null && p.getLink().length() > 0;
        long created = p.getCreationTime();
        long validity = p.getArp();
        
        if (validity == 0L) {
            return null;
        }
        
        // Hours to milliseconds: 24 hours gives 86,400,000.
        long validityMillis = validity * 3600000L;
        long now = System.currentTimeMillis();
        long elapsed = now - created;
        
        // Only places still within their validity period are reported
        if (created > 0L && (validityMillis == 0L || validityMillis > elapsed)) {
            report = new StatusPacket();
            report.timestamp = now;
            report.score = p.latitude;
            report.total = p.longitude;
            report.code = companyId;
            report.level = placeId;
            report.status = status;
            // An empty string stands in for no message.
            report.message = message != null ? message : "";
            report.kind = kind;
            report.enabled = enabled;
        }
        
        return report;
    }
    
    /**
     * Command 41 carries an int session id, a count byte and that many PacketData records. Command
     * 45 carries a byte, an int (how long a banner stays up, in seconds) and a byte; it reports
     * handled even if reading fails.
     */
    public boolean handleData(Message message, byte command, byte[] payload) {
        DataInputStream in;
        boolean handled = false;
        
        switch (command) {
        case 41:
            try {
                in = new DataInputStream(new ByteArrayInputStream(payload));
                sessionId = in.readInt();
                // The count is a signed byte, so values above 127 read as negative and no records
                // are read. hasPending is true only for an empty list, and decides whether
                // findMessage returns the pending message once or on every call.
                byte listSize = in.readByte();
                hasPending = (listSize == 0);
            for (int i = 0; i < listSize; i++) {
                    PacketData m = new PacketData();
                    m.readFrom(in);

                    // Each record overwrites the one before, so only the last record of the list
                    // is kept. A record without sub places clears pendingMessage.
                    if (message.getType() == 25) {
                        lastMessage = m;
                    } else if (m.subMessages != null && m.subMessages.length > 0) {
                        pendingMessage = m;
                    } else {
                        pendingMessage = null;
                    }
                }
                    
                handled = true;
            } catch (Exception e) {
                // Fields set before the failure keep their new values, and handled stays false.
                e.printStackTrace();
            }
            break;
        case 45:
            try {
                in = new DataInputStream(new ByteArrayInputStream(payload));
                in.readByte();
                displaySeconds = in.readInt();
                in.readByte();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            handled = true;
            break;
        }
        
        return handled;
    }
}
