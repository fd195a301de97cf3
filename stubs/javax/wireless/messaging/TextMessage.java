/* Stand-in for JSR-120's TextMessage (see Message). */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
