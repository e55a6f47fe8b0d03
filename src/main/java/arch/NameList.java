/*
 * Holds a list of names parsed from comma-separated UTF-8 text, read either from a stream via
 * BinaryString or from a Java string, and turns it back into bytes. Both constructors size the
 * names array at one more than the comma count and then split on each comma. Empty input leaves
 * zero names, and a trailing comma yields a final empty name. The size field keeps the UTF-8 byte
 * count of the joined text, which toByteArray relies on to rebuild the comma-joined bytes it hands
 * to BinaryString.toByteArray for writeTo.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Text name array
 */
public class NameList {
    // -----------------
    // Local parameters
    // -----------------
    private static final byte delimiter = ',';
    /**
     * Number of names; zero only when the source text was empty.
     */
    private int                length = 0;
    /**
     * Byte count of the comma-joined UTF-8 text; toByteArray allocates exactly this many bytes.
     */
    private int                size = 0;
    private String[]           names = new String[0];

    // ----------------
    // Public methods
    // ----------------
    public NameList(InputStream in) throws IOException {
        BinaryString binaryString = new BinaryString(in);
        byte[] ba = binaryString.getByteArray();
        size = ba.length;
        if( size > 0 ) {
            // A non-empty text holds at least one name, so counting starts at one; for example
            // "a,b,c" has two commas and gives three names.
            length = length + 1;
            for( byte b : ba ) {
                if( b == delimiter ) {
                    length = length + 1;
                }
            }
            names = new String[length];
            int namei = 0;
            int start = 0;
            int strlen = 0;
            for( int i = 0; i < size; i++ ) {
                if( ba[i] != delimiter ) {
                    strlen = strlen + 1;
                } else {
                    // Each comma closes the current name, which spans strlen bytes from start; the
                    // comma byte never occurs inside a multi-byte UTF-8 character, so no character
                    // is split.
                    names[namei] = new String(ba, start, strlen, "UTF-8");
                    namei = namei + 1;
                    start = i + 1;
                    strlen = 0;
                }
            }
            // The text after the last comma has no closing delimiter, so it is taken here; for
            // "a," it is the empty string.
            names[namei] = new String(ba, start, strlen, "UTF-8");
        }
    }
    public NameList(String string) {
        if( string.length() > 0 ) {
            length = length + 1;
            for( int i = 0; i < string.length(); i++ ) {
                if( string.charAt(i) == delimiter ) {
                length++;
                }
            }
            names = new String[length];
            int startIndex = 0;
            int endIndex = 0;
            // Only the first length-1 names end with a comma, so indexOf finds one for each; the
            // last name is taken after the loop.
            for( int i = 0; i < length - 1; i++ ) {
                endIndex = string.indexOf( delimiter, startIndex );
                names[i] = string.substring( startIndex,
                                             endIndex );
                startIndex = endIndex + 1;
            }
            // (get the last name that did not end with a comma)
            names[length - 1] = string.substring( startIndex );
            // size is the byte count, as the stream constructor stores it.
            size = UTF8String.getBytes(string).length;
        }
    }
    public String toString() {
        String string = new String();
        string = string + "Name-List" + "\n";
        string = string + "\t" + "Number of names: ";
        string = string + Integer.toString(length);
        if( length > 0 ) {
            for( String name : names ) {
                string = string + "\n" + "\t" + "Name: " + name;
            }
        }
        string = string + "\n";
        return string;
    }
    public byte[] toByteArray() {
        // Names are copied back in order, with a comma after each one while bytes remain; once the
        // last name fills the buffer, start equals size and no trailing comma is written. For "a,"
        // (size 2), "a" fills byte 0, the comma fills byte 1, and the empty last name adds
        // nothing.
        byte[] ba = new byte[size];
        int start = 0;
        for( String s : names ) {
            byte[] nameba;
            try {
                nameba = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                nameba = new byte[1];
            }
            System.arraycopy(nameba, 0, ba, start, nameba.length);
            start = start + nameba.length;
            if( start < size) {    // (more strings to copy)
                ba[start++] = delimiter;
            }
        }
        return BinaryString.toByteArray(ba);
    }
    /**
     * Write the name list to the output stream
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(toByteArray());
    }
    /**
     * Returns the internal array itself, so changes a caller makes to it alter this list.
     */
    public String[] getNames() {
        return names;
    }
}
