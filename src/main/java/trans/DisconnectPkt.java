package trans;

import arch.MsgID;

public class DisconnectPkt extends OutputPkt {

	public DisconnectPkt(DisconnectRC reason, String description) {
		super(MsgID.DISCONNECT);
		writeUint32(reason.code_);
		writeString(description);
		writeString(""); // language tag
	}

	public DisconnectPkt(byte[] payload) {
		super(payload);
	}
}
