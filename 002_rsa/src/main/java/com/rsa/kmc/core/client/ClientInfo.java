package com.rsa.kmc.core.client;

import java.io.Serializable;

/**
 * What the client tells the server about itself: application name, address, host name, client
 * version and whether it is actively managed.
 */
public final class ClientInfo implements Serializable {

	static final long serialVersionUID = 1L;

	private final String appName;
	private final String clientIP;
	private final String hostName;
	private final String version;
	private final Boolean managed;

	public ClientInfo(final String appName, final String clientIP, final String hostName,
			final String version, final Boolean managed) {
		this.appName = appName;
		this.clientIP = clientIP;
		this.hostName = hostName;
		this.version = version;
		this.managed = managed;
	}

	public String getAppName() {
		return appName;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getHostName() {
		return hostName;
	}

	public String getVersion() {
		return version;
	}

	public Boolean getManaged() {
		return managed;
	}

	/**
	 * Five comma-separated key=value fields in constructor order, as Store reads them back.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("appName=").append(appName);
		s.append(",clientIP=").append(clientIP);
		s.append(",hostName=").append(hostName);
		s.append(",version=").append(version);
		s.append(",managed=").append(managed);
		return s.toString();
	}
}
