package trans;

import arch.BinaryString;
import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.ByteArrayOutputStream;

/**
 * A packet that is sent: its fields are written in order after the message number.
 */
public class OutputPkt extends PayloadPkt {

	private ByteArrayOutputStream out_ = new ByteArrayOutputStream();

	public OutputPkt(MsgID msgID) {
		this(new byte[] {msgID.toByte()});
	}

	public OutputPkt(byte[] payload) {
		super(payload);
		out_.writeBytes(payload);
	}

	public byte[] toByteArray() {
		return out_.toByteArray();
	}

	protected void write(byte[] data) {
		out_.writeBytes(data);
	}

	protected void writeBoolean(boolean b) {
		out_.write(b ? 1 : 0);
	}

	protected void writeUint32(long value) {
		write(new Uint32(value).toByteArray());
	}

	protected void writeString(byte[] data) {
		write(BinaryString.toByteArray(data));
	}

	protected void writeString(String string) {
		writeString(UTF8String.getBytes(string));
	}
}
