package trans;

public class DebugPkt extends PayloadPkt {

	public DebugPkt(byte[] payload) {
		super(payload);
	}
}
