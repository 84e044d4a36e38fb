package myutils;

public class HexUtil {

    /**
     * Two upper-case hex digits per byte; "" for null.
     */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
