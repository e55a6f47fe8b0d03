package trans;

public enum ServiceName {
	SSH_USERAUTH("ssh-userauth"),
	SSH_CONNECTION("ssh-connection");

	private final String name_;

	ServiceName(String name) {
		name_ = name;
	}

	public String toString() {
		return name_;
	}
}
