package connect;

import arch.UTF8String;

import java.io.IOException;

import trans.PayloadPkt;

public class ChannelOpenFailurePkt extends PayloadPkt {

	private String description_;

	public ChannelOpenFailurePkt(byte[] payload) throws IOException {
		super(payload);
		readUint32(); // recipient channel
		readUint32(); // reason code
		description_ = new UTF8String(in_).toString();
	}

	public String getDescription() {
		return description_;
	}
}
