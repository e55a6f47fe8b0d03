package trans;

import arch.BinaryString;
import arch.MPInt;
import arch.UTF8String;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An ssh-rsa public key blob: string "ssh-rsa", mpint e, mpint n (RFC 4253 section 6.6)
 */
public class SSH_RSA_KeySpecParameters extends BinaryString {

	public SSH_RSA_KeySpecParameters(byte[] blob) {
		super(blob);
	}

	public SSH_RSA_KeySpecParameters(BigInteger e, BigInteger n) {
		super(blob(e, n));
	}

	private static byte[] blob(BigInteger e, BigInteger n) {
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		blob.writeBytes(new UTF8String("ssh-rsa").toByteArray());
		blob.writeBytes(new MPInt(e).toByteArray());
		blob.writeBytes(new MPInt(n).toByteArray());
		return blob.toByteArray();
	}
}
