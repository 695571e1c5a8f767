// Stand-in for the WMA API (JSR 120) that the phone provides: a text message, called members only.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
