/*
 * Holds a fixed record of where something originated: an origin id, application name, client IP,
 * host name, user login, registration date, issuer and serial number. The Date is copied on the
 * way in and on the way out, so no caller can change the stored date. equals compares all eight
 * fields and hashCode sums their hashes, so the two agree. toString writes the date as epoch
 * milliseconds.
 */
package com.rsa.kmc.core.origin;

import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.Storable;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * Returns the implementations of the getters defined in the OriginatorInfo
 */

public final class OriginatorInfoImpl implements OriginatorInfo, Storable, Serializable {

	/**
	 * Must stay unchanged for serialized instances written earlier to still deserialize.
	 */
	static final long serialVersionUID = -8209837581011397161L;
	
	private final MUID originId;
	private final String appName;
	private final String clientIp;
	private final String hostName;
	private final String userLogin;
	private final Date registrationDate;
	private final String issuer;
	private final BigInteger serialNumber;
	
	public OriginatorInfoImpl(final MUID originId,
							  final String appName,
							  final String clientIp,
							  final String hostName,
							  final String userLogin,
							  final Date registrationDate,
							  final String issuer,
							  final BigInteger serialNumber)
	{
		this.originId = originId;
		this.appName = appName;
	    this.clientIp = clientIp;
	    this.hostName = hostName;
	    this.userLogin = userLogin;
	    // Copies the date so later changes to the caller's Date do not reach this object;
	    // registrationDate must not be null, since clone is called on it.
	    this.registrationDate = (Date)registrationDate.clone();
	    this.issuer = issuer;
	    this.serialNumber = serialNumber;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getOriginId()
	 */
	public MUID getOriginId() {
		return originId;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getAppName()
	 */
	public String getAppName() {
		return appName;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getClientIp()
	 */
	public String getClientIp() {
		return clientIp;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getHostName()
	 */
	public String getHostName() {
		return hostName;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getUserLogin()
	 */
	public String getUserLogin() {
		return userLogin;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getRegistrationDate()
	 */
	public Date getRegistrationDate() {
		// Returns a copy for the same reason the constructor copies.
		return (Date) registrationDate.clone();
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getIssuer()
	 */
	public String getIssuer() {
		return issuer;
	}

	/* (non-Javadoc)
	 * @see com.rsa.kmc.OriginatorInfo#getSerialNumber()
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}
	
	/** 
	 * Returns the string representation of Origin info
	 *
	 * @return 	string representation of Origin info 
     */
	public String toString() {
		// getTime gives milliseconds since the epoch rather than Date's default text.
		return ("originId=" + originId + ",appName=" + appName + "," +
				"clientIP=" + clientIp + ",hostName=" + hostName + "," +
				"userLogin=" + userLogin + ",registrationDate=" + registrationDate.getTime() + ",issuer=" + issuer +
				",serialNumber="+ serialNumber);
	}
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		// instanceof is false for null, so equals(null) returns false.
		if(!(o instanceof OriginatorInfoImpl)) {
			return false;
		}
		final OriginatorInfoImpl origin = (OriginatorInfoImpl) o;
		// Compares field by field with equals; getRegistrationDate returns a copy, which still
		// compares equal by value. Every field must be non-null here.
		return(this.originId.equals(origin.getOriginId()) 
				&& this.appName.equals(origin.getAppName())
				&& this.clientIp.equals(origin.getClientIp())
				&& this.hostName.equals(origin.getHostName())
				&& this.userLogin.equals(origin.getUserLogin())
				&& this.registrationDate.equals(origin.getRegistrationDate())
				&& this.issuer.equals(origin.getIssuer())
				&& this.serialNumber.equals(origin.getSerialNumber()));
		
	}
	public int hashCode() {
		// Equal objects have equal fields, so their summed hashes match as equals requires.
		return (originId.hashCode() + appName.hashCode() +
				clientIp.hashCode() + hostName.hashCode() + 
				userLogin.hashCode() + registrationDate.hashCode() +
				issuer.hashCode() + serialNumber.hashCode());
				
	}
	

}
