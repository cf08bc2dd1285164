/*
 * Parses a properties file into typed settings for the key-management client. The constructor only
 * stores the path. loadConfig opens the file, reads each key, substitutes a default when a key is
 * missing or blank after trimming, and converts numbers with Integer.parseInt. Until it has run,
 * the getters return field defaults (null, 0, false). Any I/O or number-format failure surfaces as
 * KMSException.
 */
package com.rsa.kmclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads a KMS configuration file into memory and exposes its settings.
 */
public class KMSConfig {

	private String configFile;
	private String clientKeyStore;
	private char[] p12KeyStorePwd;
	private int kmsPort;
	private String kmsAddress;
	private int retryCount;
	private int retryDelay;
	private int sslConnectTimeout;
	private int cacheTTL;
	private String diskCacheFile;
	private int diskCacheWriteDelay;
	private boolean diskCacheFlag;
	private boolean memoryCacheFlag;
	private Properties properties;


	public KMSConfig() {
	}

	public KMSConfig(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * A null path is rejected before any file access. Numeric keys work like this: an absent
	 * server.retry_delay gives "5000", and a value of spaces trims to "" and also falls back to
	 * "5000". A value of "5s" throws NumberFormatException, reported as KMSException with its
	 * message.
	 */
	public void loadConfig() throws KMSException {

		final String DEFAULT_CACHE_TTL = "120";
		final String DEFAULT_WRITE_DELAY_TTL = "30";
		final String DEFAULT_KEY_CACHE_FILE = "keycache.kmc";
		final String DEFAULT_READ_TIMEOUT = "5000";
		final String DEFAULT_CONNECT_TIMEOUT = "10000";
		final String DEFAULT_RETRY_COUNT = "3";
		final String DEFAULT_RETRY_DELAY = "5000";

		if (configFile == null) {
			throw new KMSException("KMS Configuration error : "
					+ "No configuration file specified");
		}
		try {

			properties = new Properties();

			//load config file options
			FileInputStream in = new FileInputStream(configFile);
			// The stream is closed even when load throws.
			try {
				properties.load(in);
			} finally {
				in.close();
			}

			clientKeyStore = properties
					.getProperty("pki.client_keystore_file");

			// The password is trimmed and kept as a char array, or is null when the key is absent.
			p12KeyStorePwd = (properties
					.getProperty("pki.client_keystore_password") != null ? properties
					.getProperty("pki.client_keystore_password")
					.trim().toCharArray()
					: null);

			// kmsAddress briefly holds the key name and then the value of server.host, which gets
			// no default or trimming and may be null.
			kmsAddress = "server.host";
			kmsAddress = properties.getProperty(kmsAddress);

			// A missing or blank server.port becomes 0.
			String kmsPortS = properties
					.getProperty("server.port",
							"0").trim();
			if (kmsPortS.length() == 0)
				kmsPortS = "0";
			kmsPort = Integer.parseInt(kmsPortS.trim());

			String connectTimeoutS = properties
					.getProperty("server.connect_timeout",
							DEFAULT_CONNECT_TIMEOUT).trim();
			if (connectTimeoutS.length() == 0)
				connectTimeoutS = DEFAULT_CONNECT_TIMEOUT;

			sslConnectTimeout = Integer.parseInt(connectTimeoutS);
			// The connect timeout string is also written to sun.net.client.defaultConnectTimeout,
			// a process-wide system property rather than a setting kept in this object.
			System.setProperty("sun.net.client.defaultConnectTimeout",connectTimeoutS);

			String readTimeoutS = properties
					.getProperty("server.read_timeout",
							DEFAULT_READ_TIMEOUT).trim();
			if (readTimeoutS.length() == 0)
				readTimeoutS = DEFAULT_READ_TIMEOUT;
			// A non-numeric server.read_timeout still fails the load here.
			Integer.parseInt(readTimeoutS);


			String maxRetryS = properties.getProperty(
					"server.request_retries",
					DEFAULT_RETRY_COUNT).trim();
			if (maxRetryS.length() == 0)
				maxRetryS = DEFAULT_RETRY_COUNT;
			retryCount = Integer.parseInt(maxRetryS);

			String retryDelayS = properties
					.getProperty("server.retry_delay",
							DEFAULT_RETRY_DELAY).trim();
			if (retryDelayS.length() == 0)
				retryDelayS = DEFAULT_RETRY_DELAY;
			retryDelay = Integer.parseInt(retryDelayS);

			diskCacheFile = properties
					.getProperty("cache.file",
							DEFAULT_KEY_CACHE_FILE);
			diskCacheFile = diskCacheFile.trim();
			if (diskCacheFile.length() == 0)
				diskCacheFile = DEFAULT_KEY_CACHE_FILE;

			String cacheTTLS = properties
					.getProperty("cache.max_time_to_live",
							DEFAULT_CACHE_TTL).trim();
			if (cacheTTLS.length() == 0)
				cacheTTLS = DEFAULT_CACHE_TTL;
			cacheTTL = Integer.parseInt(cacheTTLS);
			String diskCacheWriteDelayS = properties
					.getProperty("cache.write_delay",
							DEFAULT_WRITE_DELAY_TTL).trim();
			if (diskCacheWriteDelayS.length() == 0)
				diskCacheWriteDelayS = DEFAULT_WRITE_DELAY_TTL;
			
			
			diskCacheWriteDelay = Integer.parseInt(diskCacheWriteDelayS);

			// cache.mode is trimmed and matched case-insensitively. DiskAndMemory sets both flags,
			// Memory sets only the memory flag, and anything else, including the NoCache default,
			// sets neither. The flags are never reset to false, so reloading the same instance
			// keeps earlier true values.
			String cacheModeS = properties.getProperty("cache.mode", "NoCache");
			
			if (cacheModeS.trim().equalsIgnoreCase("DiskAndMemory"))
			{
				diskCacheFlag = true;
				memoryCacheFlag = true;
			}
				
			else if (cacheModeS.trim().equalsIgnoreCase("Memory"))
			{
				memoryCacheFlag = true;
			}

		} catch (IOException e) {
			throw new KMSException(
					"KMS Configuration error : "
							+ "Unable to load configuration file: "
							+ configFile);
		} catch (NumberFormatException e) {
			throw new KMSException("KMS Configuration error : "
					+ e.getMessage());
		}
	}

	/**
	 * Package-private access to the raw Properties, which is null before loadConfig.
	 */
	Properties getProperties() {
		return properties;
	}

	public boolean debugOn() {

		return false;
	}

	public boolean getMemoryCacheFlag() {
		return memoryCacheFlag;
	}

	public boolean logCacheFlow() {
		return false;
	}

	public void setDiskCacheFlag(boolean flag) {
	}

	public boolean getDiskCacheFlag() {
		return diskCacheFlag;
	}

	/**
	 * diskCacheFlag is only set by the DiskAndMemory mode, so this returns true only after such a
	 * load.
	 */
	public boolean getEncryptDiskCacheFlag() {
		if (diskCacheFlag == true) {
			return true;
		} else {
			return false;
		}
	}

	public String getClientKeyStore() {
		return clientKeyStore;
	}

	public String getKMSAddress() {
		return kmsAddress;
	}

	public String getDiskCacheFile() {
		return diskCacheFile;
	}

	public int getKMSPort() {
		return kmsPort;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public int getCacheTTL() {
		return cacheTTL;
	}

	public int getSSLConnectTimeout() {
		return sslConnectTimeout;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes the caller makes show up here.
	 */
	public char[] getP12KeyStorePwd() {
		return p12KeyStorePwd;
	}

	public int getDiskCacheWriteDelay() {
		return diskCacheWriteDelay;
	}
}
