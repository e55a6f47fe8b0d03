package trans;

/**
 * Disconnect reason codes (RFC 4253 section 11.1)
 */
public enum DisconnectRC {
	PROTOCOL_ERROR(2),
	KEY_EXCHANGE_FAILED(3),
	PROTOCOL_VERSION_NOT_SUPPORTED(8),
	CONNECTION_LOST(10),
	BY_APPLICATION(11);

	final int code_;

	DisconnectRC(int code) {
		code_ = code;
	}
}
