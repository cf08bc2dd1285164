/*
 * Wraps a key-management context built from a properties file and turns its failures into
 * KMSException. initialize loads a KMSConfig, picks the keystore password, builds a KMConfig and
 * asks it for a KMContext; the constructors that take a file call it at once. getKey, hmacData,
 * encryptData, decryptData and flushCache each call ensureInitialized before touching the context,
 * so they fail until initialize has succeeded and the context is open. shutdown closes the
 * KMConfig.
 */
package com.rsa.kmclient;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMConfig;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.internal.KmcLoggers;

import java.security.InvalidKeyException;

import org.apache.log4j.Logger;

public class KMClient {

	/**
	 * Stays null until initialize succeeds; ensureInitialized treats a null context and a closed
	 * one alike.
	 */
	private KMContext context = null;
	private KMSConfig kmsConfig = null;
	private static Logger log = KmcLoggers.getDebugLogger();
	private KMConfig kmConfig;

	/**
	 * Leaves every field null, so initialize must be called before any key or data operation,
	 * which would otherwise throw KMSException.
	 */
	public KMClient() {
	}

	public KMClient(String configFile, char[] p12KeyStorePwd)
			throws KMSException {
		initialize(configFile, p12KeyStorePwd);
	}

	public KMClient(String configFile) throws KMSException {
		initialize(configFile);
	}

	public KMSConfig getKMSConfig() {
		return kmsConfig;
	}

	public int initialize(String configFile) throws KMSException {
		return initialize(configFile, null);
	}

	/**
	 * An explicit password wins; when it is null, the value of pki.client_keystore_password is
	 * used, which may itself be null. The same array is passed as both password arguments of
	 * KMConfig. Success returns 0 and failures throw; a KMSException from loadConfig passes
	 * through unwrapped.
	 */
	public int initialize(String configFile, char[] p12KeyStorePwd)
			throws KMSException {
		try {
			kmsConfig = new KMSConfig(configFile);
			kmsConfig.loadConfig();

			if (p12KeyStorePwd == null) {
				p12KeyStorePwd = kmsConfig.getP12KeyStorePwd();
			}

			kmConfig = new KMConfig(p12KeyStorePwd, p12KeyStorePwd, configFile);
			context = kmConfig.newKMContext();

			return 0;

		} catch (IllegalArgumentException e) {
			throw new KMSException("KMS Client initialization failed : "
					+ e.getMessage());
		} catch (KMException e) {
			throw new KMSException("KMS Client initialization failed : "
					+ e.getMessage());
		}
	}

	/**
	 * With keyIdString null, the key is looked up by class name. Otherwise keyIdString is parsed
	 * as a decimal int, so "42" leads to getKeyById(42) and "4x2" to the invalid keyId format
	 * error. keyClassName must be non-null in both cases. The returned id is turned back into a
	 * string, so id 42 yields "42".
	 */
	public KMSKey getKey(String keyClassName, String keyIdString)
			throws KMSException {
		if (keyClassName == null)
			throw new KMSException("getKey error : keyClass cannot be null");

		KMKey kmckey = null;
		KMSKey kmsKey;

		ensureInitialized();

		try {

			if (keyIdString == null) {
				kmckey = context.getKeyByKeyClassName(keyClassName);
			} else
				kmckey = context.getKeyById(Integer.parseInt(keyIdString));

			if (kmckey != null) {
				kmsKey = new KMSKey(); 
				kmsKey.setKeyID("" + kmckey.getId());
				kmsKey.setKeyData(kmckey.getKeyData());
			} else
				throw new KMSException("getKey : Unable to get a valid key");

		} catch (NumberFormatException e) {
			throw new KMSException("getKey error : invalid keyId format");
		} catch (KMException e) {
			throw new KMSException("getKey error : " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new KMSException("getKey error : " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new KMSException("getKey error : " + e.getMessage());
		} catch (IllegalStateException e) {
			throw new KMSException("getKey error : " + e.getMessage());
		}
		return kmsKey;
	}
	
	/**
	 * useBase64 only selects the header format, VERSION_1_5_BASE64 or VERSION_1_5. Only
	 * KMException from the context is wrapped, so other runtime exceptions pass through.
	 */
	public byte[] hmacData(String keyClassName, byte[] data, boolean useBase64)throws KMSException {
		if (keyClassName == null)
			throw new KMSException("encryptData error : keyClass cannot be null");

		if (data == null)
			throw new KMSException("encryptData error : input data cannot be null");

		ensureInitialized();

		HeaderFormat headerFormat= null;

		if(useBase64)
			headerFormat = HeaderFormat.VERSION_1_5_BASE64;
		else 
			headerFormat = HeaderFormat.VERSION_1_5;

		try {
			return context.computeMAC(keyClassName, data ,headerFormat);

		} catch (KMException e) {
			throw new KMSException("hmacData error : " + e.getMessage());
		}
	}

	public byte[] encryptData(String keyClassName, byte[] data, boolean useBase64)throws KMSException {
		if (keyClassName == null)
			throw new KMSException("encryptData error : keyClass cannot be null");

		if (data == null)
			throw new KMSException("encryptData error : input data cannot be null");

		ensureInitialized();

		HeaderFormat headerFormat= null;

		if(useBase64)
			headerFormat = HeaderFormat.VERSION_1_5_BASE64;
		else 
			headerFormat = HeaderFormat.VERSION_1_5;

		try {
			return context.encrypt(keyClassName, data ,headerFormat);

		} catch (KMException e) {
			throw new KMSException("encryptData error : " + e.getMessage());
		}
	}

	/**
	 * Only data is checked for null here; the context's decrypt receives nothing but the data.
	 */
	public byte[] decryptData(String keyClassName, byte[] data)throws KMSException {
		if (data == null) {
			throw new KMSException(
					"Unable to perfrom decryption : "
							+ "error : Received NULL or invalid data to decrypt");
		}

		ensureInitialized();

		try {

			return (context.decrypt(data));

		} catch (KMException e) {
			throw new KMSException("decryptData error: "+ e.getMessage());
		}
	}

	/**
	 * Failures never reach the caller: both an uninitialized client and an IllegalStateException
	 * from purgeCache end up as a debug log entry.
	 */
	public void flushCache() {
		try {
			ensureInitialized();
			try {
				context.purgeCache();
			} catch (java.lang.IllegalStateException ise) {
				throw new KMSException(ise.getMessage());
			}
		} catch (KMSException e) {
			log.debug("flushCache error : KMClient not initialized properly", e);
		}
	}

	public void displayCache() {
	}

	/**
	 * A KMException while shutting down is logged at debug level and not rethrown.
	 */
	public void shutdown() {

		try {
			if(kmConfig != null) //KMC Config may not have been loaded successfully
				kmConfig.shutdown();
		} catch (KMException e) {
			log.debug("Shutdown error : ", e);
		}
	}

	private void ensureInitialized() throws KMSException {

		if (context == null || !context.isOpen()) {
			throw new KMSException("error : KMClient not initialized properly");
		}
	}

}
