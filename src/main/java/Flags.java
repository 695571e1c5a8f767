import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS sending and links. state: 0 idle, 1 sending, 2 done, 3 failed, 4 the phone has no SMS.
 */
public final class Flags implements Runnable {
    static int state;
    private String address;
    private String text;
    private int parts;

    private Flags(String address, String text, int parts) {
        this.address = address;
        this.text = text;
        this.parts = parts;
    }

    /**
     * Sends each '|'-separated part of the text as one message, on its own thread.
     */
    static void sendSms(String address, String text, int parts) {
        state = 1;
        new Thread(new Flags(address, text, parts)).start();
    }

    public void run() {
        MessageConnection connection;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.address);
        } catch (Throwable e) {
            state = 4;
            return;
        }
        try {
            String[] messages = StringUtil.split(this.text, "|");
            for (int i = 0; i < messages.length; i++) {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(messages[i]);
                connection.send(message);
                PointsUploadScreen.incrementCount(i + 1, this.parts);
            }
            state = 2;
        } catch (Throwable e) {
            state = 3;
        }
        try {
            connection.close();
        } catch (Throwable e) {
        }
    }

    /**
     * State 2 when the MIDlet must exit for the platform to open the URL, else 3.
     */
    static void openUrl(String url) {
        try {
            state = Gamelet.instance.platformRequest(url) ? 2 : 3;
        } catch (Exception e) {
            state = 3;
        }
    }
}
