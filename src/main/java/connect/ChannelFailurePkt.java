package connect;

import trans.PayloadPkt;

public class ChannelFailurePkt extends PayloadPkt {

	public ChannelFailurePkt(byte[] payload) {
		super(payload);
	}
}
