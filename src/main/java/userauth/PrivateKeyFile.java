package userauth;

import arch.UTF8String;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import trans.SSH_RSA_KeySpecParameters;

import util.AppException;

/**
 * An RSA private key in the PEM form that "ssh-keygen -t rsa -m PEM" writes: PKCS#1, in the clear
 * or encrypted with AES-128-CBC under a passphrase.
 */
public class PrivateKeyFile {

	private static final String BEGIN = "-----BEGIN RSA PRIVATE KEY-----";
	private static final String DEK_INFO = "DEK-Info: AES-128-CBC,";

	private PrivateKey key_;
	private SSH_RSA_KeySpecParameters publicKey_;

	public PrivateKeyFile(String path, String passphrase)
			throws IOException, AppException, GeneralSecurityException {
		List<String> lines = Files.readAllLines(Paths.get(path));
		if (lines.isEmpty() || !lines.get(0).equals(BEGIN)) {
			throw new AppException("Not an RSA private key in PEM form: " + path);
		}
		byte[] iv = null;
		StringBuilder base64 = new StringBuilder();
		for (String line : lines) {
			if (line.startsWith(DEK_INFO)) {
				iv = HexFormat.of().parseHex(line.substring(DEK_INFO.length()));
			} else if (!line.contains(":") && !line.startsWith("-----")) {
				base64.append(line);
			}
		}
		byte[] der = Base64.getDecoder().decode(base64.toString());
		if (iv != null) {
			// OpenSSL's key derivation: MD5(passphrase || the first 8 bytes of the IV)
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(UTF8String.getBytes(passphrase == null ? "" : passphrase));
			md5.update(iv, 0, 8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"),
					new IvParameterSpec(iv));
			der = cipher.doFinal(der);
		}
		// RSAPrivateKey ::= SEQUENCE { version, n, e, d, ... }
		InputStream in = new ByteArrayInputStream(der);
		in.read();
		readLength(in);
		BigInteger[] fields = new BigInteger[4];
		for (int i = 0; i < fields.length; i++) {
			in.read(); // INTEGER
			fields[i] = new BigInteger(in.readNBytes(readLength(in)));
		}
		key_ = KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(fields[1], fields[3]));
		publicKey_ = new SSH_RSA_KeySpecParameters(fields[2], fields[1]);
	}

	public SSH_RSA_KeySpecParameters getPublicKey() {
		return publicKey_;
	}

	/**
	 * An SHA1withRSA signature over the parts in order
	 */
	public byte[] sign(byte[]... data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key_);
		for (byte[] part : data) {
			signature.update(part);
		}
		return signature.sign();
	}

	private static int readLength(InputStream in) throws IOException {
		int length = in.read();
		if (length > 0x7F) {
			int count = length & 0x7F;
			for (length = 0; count > 0; count--) {
				length = (length << 8) | in.read();
			}
		}
		return length;
	}
}
