import javax.microedition.midlet.MIDlet;

/**
 * The game's ids and SMS channels, from the JAD's application properties. A channel is {port
 * prefix, phone address}; either may be a ';' list.
 */
public final class DeviceInfo {
    private static MIDlet midlet;

    public DeviceInfo(MIDlet midlet) {
        DeviceInfo.midlet = midlet;
    }

    private static String get(String name) {
        String value = midlet.getAppProperty(name);
        return value == null ? "" : value;
    }

    static String getGameId() {
        return get("Game-Id");
    }

    static String getChannelId() {
        return get("Channel-Id");
    }

    static String getPlatformId() {
        return get("Platform-Id");
    }

    static String getVersion() {
        return get("MIDlet-Version");
    }

    static String getUserId() {
        return get("User-Id");
    }

    static String[] getChannel(int channel) {
        return new String[]{get("Sms-Port-" + channel), get("Sms-Address-" + channel)};
    }

    static String[] getUploadChannel() {
        return new String[]{get("Upload-Port"), get("Upload-Address")};
    }
}
