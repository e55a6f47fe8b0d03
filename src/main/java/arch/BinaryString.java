package arch;

import java.io.IOException;
import java.io.InputStream;

/**
 * SSH string: a uint32 length followed by that many bytes
 */
public class BinaryString {
    // -----------------
    // Local parameters
    // -----------------
    private byte[] bytes;

    // ----------------
    // Public methods
    // ----------------
    public BinaryString(byte[] ba) {
        bytes = ba;
    }
    public BinaryString(InputStream in) throws IOException {
        bytes = in.readNBytes((int) Uint32.longValue(in));
    }
    public byte[] getByteArray() {
        return bytes;
    }
    public byte[] toByteArray() {
        return toByteArray(bytes);
    }
    public static byte[] toByteArray(byte[] ba) {
        byte[] string = new byte[getSize(ba.length)];
        Uint32.toByteArray(ba.length, string, 0);
        System.arraycopy(ba, 0, string, 4, ba.length);
        return string;
    }
    public static int getSize(int dataSize) {
        return 4 + dataSize;
    }
    public int getRealSize() {
        return getSize(bytes.length);
    }
}
