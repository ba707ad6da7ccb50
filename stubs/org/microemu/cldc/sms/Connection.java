// Stand-in for the phone's text-message network behind Connector.open("sms://..."), found by
// MicroEmulator as org.microemu.cldc.<protocol>.Connection. It is a billing service, so it answers
// unpaid: every send fails unless a test's own call to setPaid(true) lets sends through.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;
    /** "number:text" of every message sent while paid. */
    public static final Vector sent = new Vector();
    private String address;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name.substring("sms://".length());
        return connection;
    }

    /**
     * Ignores type; JSR 120 throws IllegalArgumentException on an unknown type.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String value) {
                text = value;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("message refused: not paid");
        }
        sent.addElement(address + ":" + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }
}
