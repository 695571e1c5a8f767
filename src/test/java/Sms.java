import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The tests' own SMS network for sms:// while it is on: it delivers every message and keeps
 * "address text" for each.
 */
final class Sms extends ConnectorAdapter {
    /**
     * A Vector keeps additions synchronized whatever thread sends. Each entry is the opened name,
     * a space and the payload.
     */
    final Vector<String> sent = new Vector<String>();

    static Sms deliver() {
        Sms sms = new Sms();
        ImplFactory.registerGCF("sms", sms);
        return sms;
    }

    void off() {
        ImplFactory.unregistedGCF("sms", this);
    }

    public Connection open(final String name, int mode, boolean timeouts) {
        return new MessageConnection() {
            public Message newMessage(String type) {
                // Builds messages with the stub SMS connection's newMessage, whose text message
                // only holds its payload.
                return new org.microemu.cldc.sms.Connection().newMessage(type);
            }

            public void send(Message message) {
                // The cast means a message that is not a TextMessage throws ClassCastException
                // here.
                sent.add(name + " " + ((TextMessage) message).getPayloadText());
            }

            public void close() {
            }
        };
    }
}
