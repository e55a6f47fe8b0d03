package trans;

public class ServiceAcceptPkt extends PayloadPkt {

	public ServiceAcceptPkt(byte[] payload) {
		super(payload);
	}
}
