package trans;

import arch.MPInt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Derives the session's IVs and keys (RFC 4253 section 7.2) with SHA-1.
 */
public class KeyGen {

	private MPInt K_;
	private byte[] H_;
	private byte[] sessionId_;

	public KeyGen(MPInt K, byte[] H, byte[] sessionId) {
		K_ = K;
		H_ = H;
		sessionId_ = sessionId;
	}

	/**
	 * HASH(K || H || letter || session_id), extended by HASH(K || H || key so far) to length bytes
	 */
	public byte[] getKey(char letter, int length) throws IOException {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			sha.update(K_.toByteArray());
			sha.update(H_);
			sha.update((byte) letter);
			sha.update(sessionId_);
			key.writeBytes(sha.digest());
			while (key.size() < length) {
				sha.update(K_.toByteArray());
				sha.update(H_);
				sha.update(key.toByteArray());
				key.writeBytes(sha.digest());
			}
			return Arrays.copyOf(key.toByteArray(), length);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}
}
