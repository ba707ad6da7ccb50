// Stand-in for the text-message API (JSR 120), which no served package holds: only what the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only newMessage(String) and send; JSR 120 also has receive and setMessageListener.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
