/*
 * Wraps the bytes BinaryString holds as UTF-8 text: each constructor hands bytes to BinaryString,
 * and the comparison, equality and hashing methods decode those bytes with toString and work on
 * the resulting String.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Text string utilities
 */
public class UTF8String extends BinaryString implements Comparable<UTF8String> {
    // ----------------
    // Local parameters
    // ----------------
    private static final String UTF8 = "UTF-8";
    // ----------------
    // Local methods
    // ----------------
    public static byte[] getBytes(String string) {
        // Every Java platform must support UTF-8, so the catch is not reached and a non-null
        // string always yields its bytes.
        byte[] bytes = null;
        try {
            bytes = string.getBytes(UTF8);
        } catch (UnsupportedEncodingException e) {
            // never...
        }
        return bytes;
    }
    public UTF8String(byte[] ba) {
        super(ba);
    }
    public UTF8String(InputStream in) throws IOException {
        super(in);
    }
    public UTF8String(String string) {
        super(getBytes(string));
    }
    public UTF8String(char[] ca) {
        super(Bytes.bytes(ca));
    }
    public String toString() {
        return new String(getByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Ordering, equality and hashing all go through the decoded text, so two instances with equal
     * text compare as zero, are equal and share a hash code.
     */
    public int compareTo(UTF8String anotherUTF8String) {
        return toString().compareTo(anotherUTF8String.toString());
    }
    public boolean equals(Object anObject) {
        return anObject instanceof UTF8String && toString().equals(anObject.toString());
    }
    public int hashCode() {
        return toString().hashCode();
    }
    public static int getSize(int dataSize) {
        return BinaryString.getSize(dataSize);
    }
    public int getRealSize() {
        return super.getRealSize();
    }
}
