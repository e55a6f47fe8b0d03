package connect;

import trans.PayloadPkt;

public class ChannelSuccessPkt extends PayloadPkt {

	public ChannelSuccessPkt(byte[] payload) {
		super(payload);
	}
}
