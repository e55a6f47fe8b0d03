package connect;

import java.io.IOException;

import trans.PayloadPkt;

public class ChannelOpenConfirmationPkt extends PayloadPkt {

	private int senderChannel_;

	public ChannelOpenConfirmationPkt(byte[] payload) throws IOException {
		super(payload);
		readUint32(); // recipient channel
		senderChannel_ = (int) readUint32();
	}

	public int getSenderChannel() {
		return senderChannel_;
	}
}
