package connect;

/**
 * Hands out the connection's local channel numbers.
 */
public class ChannelNumbers {

	private int next_ = 0;

	public synchronized int next() {
		return next_++;
	}
}
