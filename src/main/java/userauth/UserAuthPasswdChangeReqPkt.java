/*
 * Wraps a received password-change request payload without parsing any of its fields.
 */
package userauth;

import trans.PayloadPkt;

public class UserAuthPasswdChangeReqPkt extends PayloadPkt {

	public UserAuthPasswdChangeReqPkt(byte[] payload) {
		super(payload);
	}
}
