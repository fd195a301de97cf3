/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves; only the members the app calls. The phone's SMS service behind it is
 * org.microemu.cldc.sms.Connection (Connector.open("sms://...")), which says where messages go
 * and come from.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
