// Stand-in for the text-message API (JSR 120), which no served package holds: only what the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
