package trans;

import arch.BinaryString;
import arch.MsgID;
import arch.NameList;
import arch.Uint32;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A packet's payload: the message number, then the fields that a subclass reads in order.
 */
public class PayloadPkt {

	private byte[] payload_;
	protected ByteArrayInputStream in_;

	public PayloadPkt(byte[] payload) {
		payload_ = payload;
		in_ = new ByteArrayInputStream(payload, 1, payload.length - 1);
	}

	public MsgID getMsgID() {
		return MsgID.valueOf(payload_[0]);
	}

	public byte[] toByteArray() {
		return payload_;
	}

	public String toString() {
		return "SSH_MSG_" + getMsgID() + " (" + (payload_[0] & 0xFF) + ")";
	}

	protected boolean readBoolean() {
		return in_.read() > 0;
	}

	protected long readUint32() throws IOException {
		return Uint32.longValue(in_);
	}

	protected byte[] readString() throws IOException {
		return new BinaryString(in_).getByteArray();
	}

	protected NameList readNameList() throws IOException {
		return new NameList(in_);
	}
}
