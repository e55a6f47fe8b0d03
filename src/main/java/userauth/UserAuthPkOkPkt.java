/*
 * Wraps a received public-key acceptance payload without parsing any of its fields.
 */
package userauth;

import trans.PayloadPkt;

public class UserAuthPkOkPkt extends PayloadPkt {

	public UserAuthPkOkPkt(byte[] payload) {
		super(payload);
	}
}
