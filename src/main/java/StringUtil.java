import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A text table: a short count, then that many UTF strings.
 */
public final class StringUtil {
    int numLines;
    private String[] lines;

    public StringUtil(DataInputStream in) throws IOException {
        this.numLines = in.readShort();
        this.lines = new String[this.numLines];
        for (int i = 0; i < this.numLines; i++) {
            this.lines[i] = in.readUTF();
        }
    }

    final String getLine(int index) {
        return this.lines[index];
    }

    static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Element 0 is the line count, then each line's length in characters. A line ends where the
     * next character would pass width pixels in Device.font.
     */
    static byte[] breakLines(String text, int width, int maxLines) {
        byte[] result = new byte[maxLines + 1];
        int start = 0;
        while (start < text.length() && result[0] < maxLines) {
            int end = start;
            int lineWidth = 0;
            while (end < text.length() && (lineWidth += Device.font.charWidth(text.charAt(end))) <= width) {
                end++;
            }
            result[++result[0]] = (byte) (end - start);
            start = end;
        }
        return result;
    }
}
