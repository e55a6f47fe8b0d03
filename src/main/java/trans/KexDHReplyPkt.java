package trans;

import arch.MPInt;

import java.io.IOException;
import java.math.BigInteger;

public class KexDHReplyPkt extends PayloadPkt {

	private SSH_RSA_KeySpecParameters K_S_;
	private MPInt f_;
	private byte[] signature_;

	public KexDHReplyPkt(byte[] payload) throws IOException {
		super(payload);
		K_S_ = new SSH_RSA_KeySpecParameters(readString());
		f_ = new MPInt(new BigInteger(readString()));
		signature_ = readString();
	}

	public SSH_RSA_KeySpecParameters getK_S() {
		return K_S_;
	}

	public MPInt getf() {
		return f_;
	}

	public byte[] getSignature() {
		return signature_;
	}
}
