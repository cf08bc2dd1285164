package com.rsa.kmc.core.client;

import com.rsa.kmc.transport.ClientException;
import com.rsa.kmc.transport.KmcStatusException;

/**
 * The identifier the server gave this client at registration, kept in the client store.
 */
public final class ClientID {

	private final String id;

	private ClientID(final String id) {
		this.id = id;
	}

	/**
	 * Reads the CLIENT_ID entry of the store.
	 *
	 * @throws KmcStatusException when the store holds no client id
	 */
	public static ClientID fromStore(final Store store) throws KmcStatusException {
		try {
			return new ClientID((String) store.get(Store.CLIENT_ID));
		} catch (ClientException e) {
			throw new KmcStatusException("Unable to read the client id: " + e.getMessage());
		}
	}

	public String getID() {
		return id;
	}

	public String toString() {
		return id;
	}
}
