package trans;

import arch.MsgID;

public class NewKeysPkt extends OutputPkt {

	public NewKeysPkt() {
		super(MsgID.NEWKEYS);
	}

	public NewKeysPkt(byte[] payload) {
		super(payload);
	}
}
