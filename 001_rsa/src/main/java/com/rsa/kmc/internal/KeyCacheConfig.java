/*
 * Declares the settings a key cache client reads: the key server address, port, timeout and
 * username; trust and key stores with their passwords; cache limits; retry and thread counts; and
 * the data directory and cache file. It also holds string defaults for some of these.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;

import java.io.File;
import java.security.KeyStore;
import java.util.Properties;

public interface KeyCacheConfig 
{
	// Default properties for KeyCache
	String	DEFAULT_CACHE_SIZE		= "100";
	String	DEFAULT_IDLE_TIMEOUT	= "120";
	String	DEFAULT_CHECK_INTERVAL	= "30";
	String	CACHE_FILE_NAME			= "keycache.kmc";
	String	DEFAULT_RETRY_COUNT		= "3";
	String	DEFAULT_CONNECT_TIMEOUT	= "5000";
	String	DEFAULT_READ_TIMEOUT	= "10000";
	String	DEFAULT_WRITE_TIMEOUT	= "5000";

	public static final String	EMPTY_STRING		= "";
	public static final String	ZERO_VALUE			= "0";

	KeyManagerClient	getKeyManager();

	void				refresh()	throws KMException;

	KeyStore			getTrustStore();
	char[]				getTrustStorePassword();

	String				getHostName();
	String				getServerUrl();
	int					getPort();
	int					getTimeout();
	String				getUsername();

	Properties			getProperties();

	KeyStore			getKeyStore();
	String				getAlias();
	char[]				getKeyStorePassword();

	CacheMode			getConfigurator();

	int					getMaxKeys();
	int					getBufferSize();

	/**
	 * KeyManagerClient copies this value into each key it returns, as that key's cache TTL.
	 */
	long				getMaxAge();
	long				getTimestamp();
	long				getRetryDelay();

	int					getRetryCount();
	int					getThreadCount();

	String				getDataDir();
	File				getCacheFile();

	KeyCacheHandler		getHandler();

}
