package connect;

import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;

import trans.OutputPkt;

/**
 * SSH_MSG_CHANNEL_REQUEST (RFC 4254 section 5.4)
 */
public class ChannelRequestPkt extends OutputPkt {

	private String requestType_;
	private int exitStatus_;

	/**
	 * A request with one string argument, such as "exec" or "subsystem", that wants a reply
	 */
	public ChannelRequestPkt(int recipientChannel, String requestType, String argument) {
		super(MsgID.CHANNEL_REQUEST);
		requestType_ = requestType;
		writeUint32(recipientChannel);
		writeString(requestType);
		writeBoolean(true);
		writeString(argument);
	}

	private ChannelRequestPkt(byte[] payload) throws IOException {
		super(payload);
		readUint32(); // recipient channel
		requestType_ = new UTF8String(in_).toString();
		readBoolean(); // want reply
		if (requestType_.equals("exit-status")) {
			exitStatus_ = (int) readUint32();
		}
	}

	public static ChannelRequestPkt getInstance(byte[] payload) throws IOException {
		return new ChannelRequestPkt(payload);
	}

	public String getRequestType() {
		return requestType_;
	}

	public int getExitStatus() {
		return exitStatus_;
	}
}
