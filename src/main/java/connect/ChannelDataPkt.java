package connect;

import arch.MsgID;

import java.io.IOException;

import trans.OutputPkt;

public class ChannelDataPkt extends OutputPkt {

	private byte[] data_;

	public ChannelDataPkt(int recipientChannel, byte[] data) {
		super(MsgID.CHANNEL_DATA);
		writeUint32(recipientChannel);
		writeString(data);
	}

	public ChannelDataPkt(byte[] payload) throws IOException {
		super(payload);
		readUint32(); // recipient channel
		data_ = readString();
	}

	public byte[] getData() {
		return data_;
	}
}
