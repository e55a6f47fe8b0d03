package arch;

/**
 * SSH message numbers (RFC 4253, 4252, 4254)
 */
public enum MsgID {
    UNKNOWN(0),
    DISCONNECT(1),
    IGNORE(2),
    DEBUG(4),
    SERVICE_REQUEST(5),
    SERVICE_ACCEPT(6),
    KEXINIT(20),
    NEWKEYS(21),
    KEXDH_INIT(30),
    KEXDH_REPLY(31),
    USERAUTH_REQUEST(50),
    USERAUTH_FAILURE(51),
    USERAUTH_SUCCESS(52),
    USERAUTH_BANNER(53),
    // 60 is read as USERAUTH_CHANGEREQ; valueOf never gives USERAUTH_PK_OK.
    USERAUTH_CHANGEREQ(60),
    USERAUTH_PK_OK(60),
    CHANNEL_OPEN(90),
    CHANNEL_OPEN_CONFIRMATION(91),
    CHANNEL_OPEN_FAILURE(92),
    CHANNEL_WINDOW_ADJUST(93),
    CHANNEL_DATA(94),
    CHANNEL_EXTENDED_DATA(95),
    CHANNEL_EOF(96),
    CHANNEL_CLOSE(97),
    CHANNEL_REQUEST(98),
    CHANNEL_SUCCESS(99),
    CHANNEL_FAILURE(100);

    // -----------------
    // Local parameters
    // -----------------
    private final byte id;

    // ----------------
    // Public methods
    // ----------------
    MsgID(int id) {
        this.id = (byte) id;
    }
    public byte toByte() {
        return id;
    }
    /**
     * A number with no constant gives UNKNOWN.
     */
    public static MsgID valueOf(byte b) {
        for( MsgID msgID : values() ) {
            if( msgID.id == b ) {
                return msgID;
            }
        }
        return UNKNOWN;
    }
}
