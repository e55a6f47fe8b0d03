/*
 * Wraps a received authentication success payload without parsing any of its fields.
 */
package userauth;

import trans.PayloadPkt;

public class UserAuthSuccessPkt extends PayloadPkt {

	public UserAuthSuccessPkt(byte[] payload) {
		super(payload);
	}
}
