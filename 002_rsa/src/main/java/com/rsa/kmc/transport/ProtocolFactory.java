/*
 * Picks the factory that creates a MessageFilter for a transport protocol, through a replaceable
 * selector that starts as the plain factory. By default a null protocol, including any name
 * fromName does not know, maps to the plain factory.
 */
package com.rsa.kmc.transport;

import java.io.Serializable;

public abstract class ProtocolFactory implements Serializable {

	static final ProtocolFactory PLAIN_FACTORY = new NullTransportFactory();
	static final ProtocolFactory SECURE_FACTORY = new DefaultTransportFactory();
	private static ProtocolFactory currentFactory;

	public static ProtocolFactory forProtocol(TransportProtocol protocol) {

		return currentFactory.selectFactory(protocol);
	}

	public static ProtocolFactory forProtocolName(String name) {

		TransportProtocol type = TransportProtocol.fromName(name);
		return forProtocol(type);
	}

	/**
	 * Replaces the selector for every later forProtocol call, process-wide.
	 */
	public static void setFactory(ProtocolFactory f) {

		currentFactory = f;
	}

	public abstract MessageFilter createChannel();

	public ProtocolFactory selectFactory(TransportProtocol type) {

		return type == null ? PLAIN_FACTORY : type.getFactory();
	}

	static {
		currentFactory = PLAIN_FACTORY;
	}
}
