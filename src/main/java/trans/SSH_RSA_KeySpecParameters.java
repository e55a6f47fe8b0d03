package trans;

import arch.BinaryString;
import arch.MPInt;
import arch.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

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

	/**
	 * Whether the signature blob (string "ssh-rsa", string SHA1withRSA signature) signs the data
	 */
	public boolean verify(byte[] data, byte[] signatureBlob)
			throws IOException, GeneralSecurityException {
		InputStream key = new ByteArrayInputStream(getByteArray());
		new BinaryString(key); // "ssh-rsa"
		BigInteger e = new BigInteger(new BinaryString(key).getByteArray());
		BigInteger n = new BigInteger(new BinaryString(key).getByteArray());
		InputStream blob = new ByteArrayInputStream(signatureBlob);
		new BinaryString(blob); // "ssh-rsa"
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)));
		signature.update(data);
		return signature.verify(new BinaryString(blob).getByteArray());
	}

	private static byte[] blob(BigInteger e, BigInteger n) {
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		blob.writeBytes(new UTF8String("ssh-rsa").toByteArray());
		blob.writeBytes(new MPInt(e).toByteArray());
		blob.writeBytes(new MPInt(n).toByteArray());
		return blob.toByteArray();
	}
}
