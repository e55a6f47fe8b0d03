package connect;

import arch.MsgID;

import trans.OutputPkt;

public class ChannelClosePkt extends OutputPkt {

	public ChannelClosePkt(int recipientChannel) {
		super(MsgID.CHANNEL_CLOSE);
		writeUint32(recipientChannel);
	}

	public ChannelClosePkt(byte[] payload) {
		super(payload);
	}
}
