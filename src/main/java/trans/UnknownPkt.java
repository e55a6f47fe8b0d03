package trans;

public class UnknownPkt extends PayloadPkt {

	public UnknownPkt(byte[] payload) {
		super(payload);
	}
}
