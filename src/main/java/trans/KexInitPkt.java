package trans;

import arch.MsgID;
import arch.NameList;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class KexInitPkt extends OutputPkt {

	private static final String[] CLIENT_LISTS = {
		"diffie-hellman-group14-sha1", "ssh-rsa",
		"aes128-ctr,aes128-cbc", "aes128-ctr,aes128-cbc",
		"hmac-sha1,hmac-md5", "hmac-sha1,hmac-md5",
		"none", "none", "", ""};
	private static final SecureRandom random_ = new SecureRandom();

	private NameList[] nameLists_ = new NameList[CLIENT_LISTS.length];

	/**
	 * The client's offer, with a random cookie
	 */
	public KexInitPkt() {
		super(MsgID.KEXINIT);
		byte[] cookie = new byte[16];
		random_.nextBytes(cookie);
		write(cookie);
		for (int i = 0; i < nameLists_.length; i++) {
			nameLists_[i] = new NameList(CLIENT_LISTS[i]);
			write(nameLists_[i].toByteArray());
		}
		writeBoolean(false); // first_kex_packet_follows
		writeUint32(0); // reserved
	}

	public KexInitPkt(byte[] payload) throws IOException {
		super(payload);
		in_.skip(16); // cookie
		for (int i = 0; i < nameLists_.length; i++) {
			nameLists_[i] = readNameList();
		}
	}

	/**
	 * The first of this side's names that the server lists too, or null
	 */
	public String getSelectedValue(KexInitPkt server, KexInitNameListID id) {
		String[] serverNames = server.nameLists_[id.ordinal()].getNames();
		for (String name : nameLists_[id.ordinal()].getNames()) {
			if (Arrays.asList(serverNames).contains(name)) {
				return name;
			}
		}
		return null;
	}
}
