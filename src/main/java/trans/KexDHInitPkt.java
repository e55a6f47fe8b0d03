package trans;

import arch.MPInt;
import arch.MsgID;

public class KexDHInitPkt extends OutputPkt {

	public KexDHInitPkt(MPInt e) {
		super(MsgID.KEXDH_INIT);
		write(e.toByteArray());
	}
}
