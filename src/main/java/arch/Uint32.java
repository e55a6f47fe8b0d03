package arch;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SSH uint32, kept in a long
 */
public class Uint32 {
    // -----------------
    // Local parameters
    // -----------------
    private long value;

    // ----------------
    // Public methods
    // ----------------
    public Uint32(long value) {
        this.value = value & 0xFFFFFFFFL;
    }
    /**
     * Returns the value before the increment; the value wraps at 2^32.
     */
    public Uint32 postIncrement() {
        Uint32 old = new Uint32(value);
        value = (value + 1) & 0xFFFFFFFFL;
        return old;
    }
    public byte[] toByteArray() {
        byte[] ba = new byte[4];
        toByteArray((int) value, ba, 0);
        return ba;
    }
    public String toString() {
        return Long.toString(value);
    }
    public static void toByteArray(int value, byte[] ba, int offset) {
        for( int i = 0; i < 4; i++ ) {
            ba[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }
    public static long longValue(byte[] ba) {
        long value = 0;
        for( int i = 0; i < 4; i++ ) {
            value = (value << 8) | (ba[i] & 0xFF);
        }
        return value;
    }
    public static long longValue(InputStream in) throws IOException {
        byte[] ba = in.readNBytes(4);
        if( ba.length < 4 ) {
            throw new EOFException("Unexpected EOF reading uint32.");
        }
        return longValue(ba);
    }
}
