package arch;

import java.math.BigInteger;

/**
 * SSH mpint: a big integer written as an SSH string of its shortest two's-complement bytes
 */
public class MPInt extends BigInteger {
    // ----------------
    // Public methods
    // ----------------
    public MPInt(BigInteger value) {
        super(value.toByteArray());
    }
    /**
     * The SSH encoding; zero has no bytes.
     */
    public byte[] toByteArray() {
        return BinaryString.toByteArray(signum() == 0 ? new byte[0] : super.toByteArray());
    }
}
