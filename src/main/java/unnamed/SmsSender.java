/*
 * Sends a purchase's content to its number as one text message on a new thread. It stores the
 * outcome on the message with start (0 sent, 1 failed), closes the connection, then calls
 * notifyOwner.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a purchase's current part as a text message on its own thread, then reports the result
 * to the message's owner.
 */
public final class SmsSender implements Runnable {
    private final SmsMessage sms;

    private SmsSender(final SmsMessage sms) {
        this.sms = sms;
    }

    /**
     * Returns at once. getStage stays -1 until the thread finishes, and the owner learns the
     * result later through notifyOwner.
     */
    public static void start2(final SmsMessage sms) {
        new Thread(new SmsSender(sms)).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.sms.number);
            final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.sms.content);
            connection.send(message);
            this.sms.start(0);
        } catch (Exception e) {
            this.sms.start(1);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // Runs after both the sent and failed paths, so the owner is told in either case.
        this.sms.notifyOwner();
    }
}
