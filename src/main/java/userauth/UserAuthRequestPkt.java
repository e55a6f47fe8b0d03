package userauth;

import arch.BinaryString;
import arch.MsgID;
import arch.UTF8String;

import java.security.GeneralSecurityException;

import trans.OutputPkt;
import trans.ServiceName;

/**
 * SSH_MSG_USERAUTH_REQUEST for the ssh-connection service (RFC 4252)
 */
public class UserAuthRequestPkt extends OutputPkt {

	/**
	 * The "password" method; a new password, when not null, is sent as the change of password.
	 */
	public UserAuthRequestPkt(String user, String password, String newPassword) {
		this(user, "password");
		writeBoolean(newPassword != null);
		writeString(password);
		if (newPassword != null) {
			writeString(newPassword);
		}
	}

	/**
	 * The "publickey" method: without a session id it only asks whether the key is accepted,
	 * with one it is signed over the session id and the request.
	 */
	public UserAuthRequestPkt(String user, PrivateKeyFile key, byte[] sessionId)
			throws GeneralSecurityException {
		this(user, "publickey");
		writeBoolean(sessionId != null);
		writeString("ssh-rsa");
		write(key.getPublicKey().toByteArray());
		if (sessionId != null) {
			byte[] signature = key.sign(BinaryString.toByteArray(sessionId), toByteArray());
			writeUint32(UTF8String.getSize(7) + BinaryString.getSize(signature.length));
			writeString("ssh-rsa");
			writeString(signature);
		}
	}

	private UserAuthRequestPkt(String user, String method) {
		super(MsgID.USERAUTH_REQUEST);
		writeString(user);
		writeString(ServiceName.SSH_CONNECTION.toString());
		writeString(method);
	}
}
