package connect;

import arch.MsgID;

import trans.OutputPkt;

/**
 * Opens a "session" channel (RFC 4254 section 6.1).
 */
public class ChannelOpenPkt extends OutputPkt {

	public ChannelOpenPkt(int senderChannel) {
		super(MsgID.CHANNEL_OPEN);
		writeString("session");
		writeUint32(senderChannel);
		writeUint32(Integer.MAX_VALUE); // initial window size
		writeUint32(32768); // maximum packet size
	}
}
