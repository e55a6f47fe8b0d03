/*
 * Parses a received authentication failure payload by skipping the list of methods that may
 * continue and keeping only the partial-success flag.
 */
package userauth;

import java.io.IOException;

import trans.PayloadPkt;

public class UserAuthFailurePkt extends PayloadPkt {

	private boolean partialSuccess_;

	public UserAuthFailurePkt(byte[] payload) throws IOException {
		super(payload);
		readNameList(); // authentications that can continue
		partialSuccess_ = readBoolean();
	}

	public boolean getPartialSuccess() {
		return partialSuccess_;
	}
}
