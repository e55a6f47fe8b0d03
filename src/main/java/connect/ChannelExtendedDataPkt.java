package connect;

import java.io.IOException;

import trans.PayloadPkt;

public class ChannelExtendedDataPkt extends PayloadPkt {

	private long dataType_;
	private byte[] data_;

	public ChannelExtendedDataPkt(byte[] payload) throws IOException {
		super(payload);
		readUint32(); // recipient channel
		dataType_ = readUint32();
		data_ = readString();
	}

	/**
	 * 1 is SSH_EXTENDED_DATA_STDERR
	 */
	public long getDataType() {
		return dataType_;
	}

	public byte[] getData() {
		return data_;
	}
}
