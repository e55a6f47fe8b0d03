package connect;

import trans.PayloadPkt;

public class ChannelEOFPkt extends PayloadPkt {

	public ChannelEOFPkt(byte[] payload) {
		super(payload);
	}
}
