/*
 * Wraps a received banner payload without parsing any of its fields.
 */
package userauth;

import trans.PayloadPkt;

public class UserAuthBannerPkt extends PayloadPkt {

	public UserAuthBannerPkt(byte[] payload) {
		super(payload);
	}
}
