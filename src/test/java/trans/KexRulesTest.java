/*
 * Checks key-exchange building blocks offline: algorithm selection between two KEXINIT payloads,
 * the mpint and name-list encodings, and key derivation longer than one hash output.
 */
package trans;

import static org.junit.jupiter.api.Assertions.*;

import arch.MPInt;
import arch.NameList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class KexRulesTest {

	@Test
	void selectsFirstClientNameThatServerLists() throws Exception {
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		// The payload is message number 20, a zeroed 16-byte cookie, then the ten name lists in
		// protocol order.
		server.write(20);
		server.write(new byte[16]);
		for (String list : new String[] {"curve25519-sha256", "ssh-rsa", "aes128-cbc,aes128-ctr",
				"aes128-cbc", "hmac-md5", "hmac-md5", "none", "none", "", ""}) {
			server.write(new NameList(list).toByteArray());
		}
		KexInitPkt client = new KexInitPkt(), serverPkt = new KexInitPkt(server.toByteArray());
		// The client's first name that the server also lists wins, so aes128-ctr is chosen even
		// though the server lists aes128-cbc first.
		assertEquals("aes128-ctr", client.getSelectedValue(serverPkt,
				KexInitNameListID.encryption_algorithms_client_to_server));
		assertEquals("aes128-cbc", client.getSelectedValue(serverPkt,
				KexInitNameListID.encryption_algorithms_server_to_client));
		assertEquals("hmac-md5", client.getSelectedValue(serverPkt,
				KexInitNameListID.mac_algorithms_client_to_server));
		assertNull(client.getSelectedValue(serverPkt, KexInitNameListID.kex_algorithms));
	}

	@Test
	void mpintEncoding() {
		// 0x80 has its top bit set, so a zero byte is prepended to keep it positive, giving length
		// 2; zero encodes as length 0 with no bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 2, 0, (byte) 0x80},
				new MPInt(BigInteger.valueOf(0x80)).toByteArray());
		assertArrayEquals(new byte[] {0, 0, 0, 0}, new MPInt(BigInteger.ZERO).toByteArray());
	}

	@Test
	void nameListInAndOut() throws Exception {
		byte[] encoded = {0, 0, 0, 4, 'a', ',', ',', 'b'};
		NameList in = new NameList(new ByteArrayInputStream(encoded));
		assertArrayEquals(new String[] {"a", "", "b"}, in.getNames());
		assertArrayEquals(encoded, in.toByteArray());
		assertArrayEquals(encoded, new NameList("a,,b").toByteArray());
		assertArrayEquals(new byte[4], new NameList("").toByteArray());
		// The length counts UTF-8 bytes, and é takes two, so "é,b" has length 4.
		assertArrayEquals(new byte[] {0, 0, 0, 4, (byte) 0xC3, (byte) 0xA9, ',', 'b'},
				new NameList("\u00e9,b").toByteArray());
	}

	@Test
	void keyGenExtendsPast20Bytes() throws Exception {
		// K1 is SHA-1 over K, H, 'C' and the session id, and since SHA-1 gives only 20 bytes,
		// SHA-1 over K, H and K1 supplies the remaining 12.
		MPInt K = new MPInt(BigInteger.valueOf(123456789));
		byte[] H = {1, 2, 3}, sessionId = {4, 5};
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(K.toByteArray());
		sha.update(H);
		sha.update((byte) 'C');
		byte[] k1 = sha.digest(sessionId);
		sha.update(K.toByteArray());
		sha.update(H);
		byte[] k2 = sha.digest(k1);
		byte[] expected = Arrays.copyOf(k1, 32);
		System.arraycopy(k2, 0, expected, 20, 12);
		assertArrayEquals(expected, new KeyGen(K, H, sessionId).getKey('C', 32));
		assertArrayEquals(Arrays.copyOf(k1, 16), new KeyGen(K, H, sessionId).getKey('C', 16));
	}
}
