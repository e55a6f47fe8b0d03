package trans;

/**
 * The name-lists of SSH_MSG_KEXINIT in their order
 */
public enum KexInitNameListID {
	kex_algorithms,
	server_host_key_algorithms,
	encryption_algorithms_client_to_server,
	encryption_algorithms_server_to_client,
	mac_algorithms_client_to_server,
	mac_algorithms_server_to_client,
	compression_algorithms_client_to_server,
	compression_algorithms_server_to_client,
	languages_client_to_server,
	languages_server_to_client
}
