package arch;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte array utilities
 */
public class Bytes {
    // ----------------
    // Public methods
    // ----------------
    public static String toHexString(byte[] ba) {
        return toHexString(ba, ba.length);
    }
    public static String toHexString(byte[] ba, int length) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < length; i++ ) {
            sb.append(String.format("%02X", ba[i]));
        }
        return sb.toString();
    }
    /**
     * Printable characters as they are, a dot for the rest
     */
    public static String toCharString(byte[] ba, int length) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < length; i++ ) {
            sb.append(ba[i] >= 0x20 && ba[i] < 0x7F ? (char) ba[i] : '.');
        }
        return sb.toString();
    }
    public static byte[] bytes(char[] ca) {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(ca));
        byte[] ba = new byte[bb.remaining()];
        bb.get(ba);
        return ba;
    }
}
