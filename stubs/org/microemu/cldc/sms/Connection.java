// Stand-in for the phone's SMS: MicroEmulator's Connector loads this class for sms:// addresses.
// It prints the address and the text it is handed and never delivers: send always fails.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS " + address + ": " + ((TextMessage) msg).getPayloadText());
        throw new IOException("no SMS network");
    }

    public void close() {
    }
}
