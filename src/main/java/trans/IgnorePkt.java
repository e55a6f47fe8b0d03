package trans;

public class IgnorePkt extends PayloadPkt {

	public IgnorePkt(byte[] payload) {
		super(payload);
	}
}
