package trans;

import arch.MsgID;

public class ServiceRequestPkt extends OutputPkt {

	public ServiceRequestPkt(ServiceName serviceName) {
		super(MsgID.SERVICE_REQUEST);
		writeString(serviceName.toString());
	}
}
