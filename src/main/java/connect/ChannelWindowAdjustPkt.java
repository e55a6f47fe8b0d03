package connect;

import trans.PayloadPkt;

public class ChannelWindowAdjustPkt extends PayloadPkt {

	public ChannelWindowAdjustPkt(byte[] payload) {
		super(payload);
	}
}
