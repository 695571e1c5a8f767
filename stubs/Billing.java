import java.security.MessageDigest;

/**
 * Stand-in for the outside billing SDK's signing: the MD5 digest of the text, in lower-case hex.
 */
public final class Billing {
    public String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hex.append(Integer.toHexString(0x100 | (digest[i] & 0xff)).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
