/*
 * Establishes the originator identity (client address, host, user, application, certificate issuer
 * and serial) and stores it in the client settings. applyOriginator first makes sure a usable host
 * name and a non-loopback address are known. It then tries a record cached in the client store.
 * That record is accepted only if its RSA-SHA256 signature checks against the client certificate
 * and its fields match the current context. Otherwise it registers with the key server, signs the
 * returned record with the client's private key and caches it. In high-availability mode, a
 * host-lookup or registration failure leaves the originator null instead of throwing.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.DigestAlgorithm;
import com.rsa.kmc.KMException;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.client.ClientInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public final class OriginatorRegistrar {

	/**
	 * The loopback address counts as unusable, which forces a lookup of the real local address.
	 */
	private static final String LOCALHOST_ADDRESS = "127.0.0.1";
	private static final String USER_NAME_PROPERTY = "user.name";
	private static final String MSG_LOCAL_STORE_RETRIEVED = "1.1.1.2.3 1.14: Originator successfully retreived from local store, with the following details: ";
	private static final String MSG_SERVER_REGISTERED = "1.1.1.2.3 1.15: Originator successfully registered on the server, with the following details: ";
	private static final String MSG_INTEGRITY_FAILED = "1.1.1.2.3 1.16: Originator retreived from local store failed integrity check. Signatures did not match";
	private static final String MSG_REGISTRATION_FAILED = "1.1.1.2.3 1.17: Originator registration failed.";
	private static final String MSG_HOST_INFO_FAILED = "1.1.1.2.3 1.18: Originator registration failed. An error occur when reading host information.";
	private static final String MSG_CONTINUING_WITHOUT = "1.1.1.2.3 1.19: Originator registration failed. Continuing without Originator.";
	private static final String MSG_LOCAL_STORE_FAILED = "Local registration store failed.";

	private static Logger debugLog = KmcLoggers.getDebugLogger();
	private static Logger log = KmcLoggers.getAuditLogger();

	private OriginatorRegistrar() {
	}

	/**
	 * The originator becomes null when high-availability mode tolerates a failure; otherwise
	 * failures propagate as KMException.
	 */
	public static void applyOriginator(ClientSettings context) throws KMException {
		context.setOriginatorInfo(resolveOriginator(context));
	}

	private static OriginatorInfo resolveOriginator(ClientSettings context)
			throws KMException {
		// A failed host check reaches neither the store nor the server, since both the
		// cached-record match and the registration use the host name and address.
		if (!ensureHostAddress(context)) {
			if (context.isHighAvailability()) {
				log.warn(MSG_CONTINUING_WITHOUT);
				return null;
			} else {
				log.error(MSG_HOST_INFO_FAILED);
				throw new KMException(MSG_HOST_INFO_FAILED);
			}
		}

		// The JVM's user.name property is the login compared with the stored record and sent at
		// registration.
		String userName = System.getProperty(USER_NAME_PROPERTY);

		// A valid cached record avoids contacting the server; a null result means fall back to
		// registration.
		OriginatorInfo info = loadStoredOriginator(context, userName);
		if (info != null) {
			return info;
		}
		return registerOriginator(context, userName);
	}

	private static boolean ensureHostAddress(ClientSettings context) {
		if (isUsableHost(context.getHostName(), context.getClientIp())) {
			return true;
		}

		InetAddress host;
		try {
			host = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			debugLog.debug("UnknownHostException when attempting to lookup local host information.");
			return false;
		}

		// getCanonicalHostName may perform a reverse name lookup, so this step can block on the
		// network.
		String hostname = host.getCanonicalHostName();
		String addr = host.getHostAddress();
		if (!isUsableHost(hostname, addr)) {
			return false;
		}
		// Writing the discovered values back into the context makes later steps, including the
		// cached-record match, compare against them.
		context.setHostName(hostname);
		context.setClientIp(addr);
		return true;
	}

	private static OriginatorInfo registerOriginator(ClientSettings context,
			String userName) throws KMException {
		String appName;
		// The stored CLIENT_INFO application name is preferred; if the store cannot provide it,
		// the context's application name is used, as in loadStoredOriginator.
		try {
			appName = ((ClientInfo) context.getClientStore().get(
					"CLIENT_INFO")).getAppName();
		} catch (ClientException ex) {
			appName = context.getAppName();
		}

		OriginatorInfo info;
		try {
			// The server returns the full record, including the origin ID, issuer, serial and
			// registration date that are signed afterwards.
			info = context.getKeyServerClient().registerOriginator(
					context.getClientIp(), appName,
					context.getHostName(), userName);
		} catch (KMException e) {
			// In high-availability mode a failed registration is logged as a warning and the
			// client goes on without an originator; otherwise the cause is wrapped and thrown.
			if (context.isHighAvailability()) {
				log.warn(MSG_CONTINUING_WITHOUT);
				return null;
			}
			log.error(MSG_REGISTRATION_FAILED);
			throw new KMException(MSG_REGISTRATION_FAILED, e);
		}

		log.info(MSG_SERVER_REGISTERED + info.toString());
		// Only a server-issued record is signed and cached; a record loaded from the store is not
		// written again.
		storeOriginator(context, info);
		return info;
	}

	private static void storeOriginator(ClientSettings context,
			OriginatorInfo info) throws KMException {
		// The signature is computed before anything is put, so a signing failure leaves the store
		// untouched.
		byte[] sig = signOriginatorFields(context, info);

		// The record and its signature are kept under fixed keys that loadStoredOriginator reads
		// back.
		context.getClientStore().put("ORIGINATOR_INFO", info);
		context.getClientStore().put("ORIGINATOR_INFO_SIG", sig);

		try {
			// A persist failure is only logged, and the registered record is still returned.
			context.getClientStore().persist();
		} catch (ClientException ex) {
			debugLog.debug(MSG_LOCAL_STORE_FAILED, ex);
		}
	}

	/**
	 * Turns the eight fields into byte arrays and signs them. Strings become UTF-8, the origin ID
	 * and serial become BigInteger two's-complement bytes, and the registration date becomes its
	 * millisecond time through ByteUtils.longToBytes.
	 */
	private static byte[] signOriginatorFields(ClientSettings context,
			OriginatorInfo info) throws KMException {
		byte[] appName;
		byte[] clientIp;
		byte[] hostName;
		byte[] issuer;
		byte[] originId;
		byte[] regDate;
		byte[] serialNumber;
		byte[] userLogin;
		try {
			appName = info.getAppName().getBytes("UTF-8");
			clientIp = info.getClientIp().getBytes("UTF-8");
			hostName = info.getHostName().getBytes("UTF-8");
			issuer = info.getIssuer().getBytes("UTF-8");
			originId = info.getOriginId().toByteArray();
			regDate = ByteUtils.longToBytes(info.getRegistrationDate().getTime());
			serialNumber = info.getSerialNumber().toByteArray();
			userLogin = info.getUserLogin().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This should never happen.
			throw new RuntimeException(e);
		}

		return signData(context, appName, clientIp, hostName, issuer, originId, regDate, serialNumber, userLogin);
	}

	/**
	 * Rebuilds exactly the same byte sequences as signOriginatorFields; a change to field order or
	 * encoding in one must be made in the other, or every cached record fails verification.
	 */
	private static boolean verifyStoredSignature(ClientSettings context,
			OriginatorInfo info, byte[] sig) throws KMException {
		byte[] appName;
		byte[] clientIp;
		byte[] hostName;
		byte[] issuer;
		byte[] originId;
		byte[] regDate;
		byte[] serialNumber;
		byte[] userLogin;
		try {
			appName = info.getAppName().getBytes("UTF-8");
			clientIp = info.getClientIp().getBytes("UTF-8");
			hostName = info.getHostName().getBytes("UTF-8");
			issuer = info.getIssuer().getBytes("UTF-8");
			originId = info.getOriginId().toByteArray();
			regDate = ByteUtils.longToBytes(info.getRegistrationDate().getTime());
			serialNumber = info.getSerialNumber().toByteArray();
			userLogin = info.getUserLogin().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This should never happen
			throw new RuntimeException(e);
		}
		return verifyData(context, sig, appName, clientIp, hostName,
				issuer, originId, regDate, serialNumber, userLogin);
	}

	private static byte[] signData(ClientSettings context, byte[] appNameBytes,
			byte[] clientIpBytes, byte[] hostNameBytes, byte[] issuerBytes,
			byte[] originIdBytes, byte[] regDateBytes,
			byte[] serialNumberBytes, byte[] userLoginBytes)
			throws KMException {
		// The signing key is chosen by the issuer name and serial number configured in the
		// context.
		PrivateKey key = loadPrivateKey(context);

		Signature sig;
		try {
			// verifyData uses the same algorithm and provider, so signatures made here check
			// there.
			sig = Signature.getInstance(DigestAlgorithm.RSA_WITH_SHA256.toString(),
					ClientSettings.jsafeProvider);
		} catch (NoSuchAlgorithmException e) {
			// should never happen
			throw new RuntimeException(e);
		}

		try {
			sig.initSign(key);
			// Fields are fed in a fixed order that verifyData repeats exactly.
			sig.update(appNameBytes, 0, appNameBytes.length);
			sig.update(clientIpBytes, 0, clientIpBytes.length);
			sig.update(hostNameBytes, 0, hostNameBytes.length);
			sig.update(issuerBytes, 0, issuerBytes.length);
			sig.update(originIdBytes, 0, originIdBytes.length);
			sig.update(regDateBytes, 0, regDateBytes.length);
			sig.update(serialNumberBytes, 0, serialNumberBytes.length);
			sig.update(userLoginBytes, 0, userLoginBytes.length);
			return sig.sign();
		} catch (InvalidKeyException e) {
			// should never happen
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean verifyData(ClientSettings context, byte[] signature,
			byte[] appNameBytes, byte[] clientIpBytes, byte[] hostNameBytes,
			byte[] issuerBytes, byte[] originIdBytes, byte[] regDateBytes,
			byte[] serialNumberBytes, byte[] userLoginBytes) {
		// Verification uses the public key of the context's client certificate, so it succeeds
		// only if that certificate pairs with the private key that loadPrivateKey finds.
		PublicKey puk = context.getCertificate().getPublicKey();

		Signature sig;
		try {
			sig = Signature.getInstance(DigestAlgorithm.RSA_WITH_SHA256.toString(),
					ClientSettings.jsafeProvider);
		} catch (NoSuchAlgorithmException e) {
			// should never happen
			throw new RuntimeException(e);
		}

		try {
			sig.initVerify(puk);
			sig.update(appNameBytes, 0, appNameBytes.length);
			sig.update(clientIpBytes, 0, clientIpBytes.length);
			sig.update(hostNameBytes, 0, hostNameBytes.length);
			sig.update(issuerBytes, 0, issuerBytes.length);
			sig.update(originIdBytes, 0, originIdBytes.length);
			sig.update(regDateBytes, 0, regDateBytes.length);
			sig.update(serialNumberBytes, 0, serialNumberBytes.length);
			sig.update(userLoginBytes, 0, userLoginBytes.length);
			// A mismatch returns false rather than throwing, and loadStoredOriginator then
			// discards the cached record.
			return sig.verify(signature);
		} catch (InvalidKeyException e) {
			// should never happen
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Scans each alias for an X.509 certificate whose issuer and serial equal the context's, and
	 * returns that alias's key using the keystore password; if no alias matches, it throws
	 * KMException.
	 */
	private static PrivateKey loadPrivateKey(ClientSettings context)
			throws KMException {
		KeyStore ks = context.getClientKeyStore();
		String issuerName = context.getIssuerName();
		BigInteger serialNumber = context.getSerialNumber();

		Enumeration aliases;
		try {
			aliases = ks.aliases();
		} catch (KeyStoreException e) {
			throw new KMException("Client KeyStore corrupted", e);
		}

		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			Certificate cert;
			try {
				cert = ks.getCertificate(alias);
			} catch (KeyStoreException e) {
				throw new KMException("Client KeyStore corrupted", e);
			}

			if (cert instanceof X509Certificate) {
				X509Certificate x509Cert = (X509Certificate) cert;
				// The issuer is compared as the string that getName returns, so the context's
				// issuer name must be in exactly that form.
				String certIssuerName = x509Cert.getIssuerX500Principal()
						.getName();
				BigInteger certSerialNumber = x509Cert.getSerialNumber();

				if (issuerName.equals(certIssuerName)
						&& serialNumber.equals(certSerialNumber)) {
					try {
						// The first matching alias is used, and the cast expects that entry to
						// hold a private key.
						return (PrivateKey) ks.getKey(alias,
								context.getKeyStorePassword());
					} catch (KeyStoreException e) {
						throw new KMException("Client KeyStore corrupted", e);
					} catch (NoSuchAlgorithmException e) {
						// Should never happen
						throw new RuntimeException(e);
					} catch (UnrecoverableKeyException e) {
						// Should never happen
						throw new RuntimeException(e);
					}
				}
			}
		}

		throw new KMException("Unable to get private key from Client KeyStore");
	}

	private static OriginatorInfo loadStoredOriginator(ClientSettings context,
			String userName) throws KMException {
		// A store read failure is logged and treated as having no cached record.
		OriginatorInfo info = null;
		byte[] sig = null;
		try {
			info = (OriginatorInfo) context.getClientStore().get(
					"ORIGINATOR_INFO");
			sig = (byte[]) context.getClientStore().get(
					"ORIGINATOR_INFO_SIG");

			// The signature is checked before the fields are used for matching.
			if (!verifyStoredSignature(
					context, info, sig)) {
				log.info(MSG_INTEGRITY_FAILED + info.toString());
				return null;
			}
		} catch (ClientException ex) {
			debugLog.debug(MSG_LOCAL_STORE_FAILED, ex);
			return null;
		}

		// The record must match the current address, host, user, issuer and serial; for example, a
		// different host name forces a new registration.
		if (!matchesOriginator(context, userName, info)) {
			return null;
		}

		try {
			// The application name must also match: the stored CLIENT_INFO name when it is
			// available, otherwise the context's.
			if (!((ClientInfo) context.getClientStore().get(
					"CLIENT_INFO")).getAppName().equals(info.getAppName())) {
				return null;
			}
		} catch (ClientException ex) {
			// Without a stored ClientInfo, compare against the context's application name
			if (!info.getAppName().equals(context.getAppName())) {
				return null;
			}
		}

		log.info(MSG_LOCAL_STORE_RETRIEVED + info.toString());
		return info;
	}

	/**
	 * Returns false for a null or empty host name or address, or for an address equal to the
	 * string 127.0.0.1.
	 */
	private static boolean isUsableHost(String hostname, String addr) {
		if ((hostname == null) || (hostname.length() == 0)) {
			return false;
		}
		if ((addr == null) || (addr.length() == 0)) {
			return false;
		}
		if (addr.equals(LOCALHOST_ADDRESS)) {
			return false;
		}

		return true;
	}

	private static boolean matchesOriginator(ClientSettings context,
			String userName, OriginatorInfo info) {
		// All five fields must be equal; the context's host name and address were already checked
		// by ensureHostAddress before this runs.
		return context.getClientIp().equals(info.getClientIp())
				&& context.getHostName().equals(info.getHostName())
				&& userName.equals(info.getUserLogin())
				&& context.getIssuerName().equals(info.getIssuer())
				&& context.getSerialNumber().equals(info.getSerialNumber());
	}
}
