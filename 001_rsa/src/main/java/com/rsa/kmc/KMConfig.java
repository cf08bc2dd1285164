package com.rsa.kmc;

import com.rsa.kmc.internal.ClientConfig;
import com.rsa.kmc.internal.KeyCacheConfig;
import com.rsa.kmc.internal.KmcContextImpl;
import com.rsa.kmc.internal.KmcLoggers;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class holds the client configuration (server, key stores, cache, 
 * retries, timeouts and proxy) and creates the contexts that use it.
 */
public final class KMConfig {

	public static final String PROP_SERVER_HOST			= "server.host";
	public static final String PROP_SERVER_PORT			= "server.port";
	public static final String PROP_SERVER_REQUEST_RETRIES		= "server.request_retries";
	public static final String PROP_SERVER_RETRY_DELAY		= "server.retry_delay";
	public static final String PROP_SERVER_CONNECT_TIMEOUT		= "server.connect_timeout";
	public static final String PROP_SERVER_READ_TIMEOUT		= "server.read_timeout";

	public static final String PROP_PROXY_HOST			= "proxy.host";
	public static final String PROP_PROXY_PORT			= "proxy.port";

	public static final String PROP_PKI_CLIENT_KEYSTORE_PASSWORD = "pki.client_keystore_password";
	public static final String PROP_PKI_CLIENT_KEYSTORE_FILE     = "pki.client_keystore_file";
	public static final String PROP_PKI_SERVER_KEYSTORE_FILE     = "pki.server_keystore_file";

	public static final String PROP_CACHE_MODE			= "cache.mode";
	public static final String PROP_CACHE_MAX_KEYS			= "cache.max_keys";
	public static final String PROP_CACHE_MAX_TIME_TO_LIVE		= "cache.max_time_to_live";
	public static final String PROP_CACHE_WRITE_DELAY		= "cache.write_delay";
	public static final String PROP_CACHE_FILE			= "cache.file";
	public static final String PROP_CACHE_PASSWORD			= "cache.password";

	public static final String CACHE_MODE_MEMORY			= "Memory";
	public static final String CACHE_MODE_DISK_AND_MEMORY		= "DiskAndMemory";
	public static final String CACHE_MODE_NO_CACHE			= "NoCache";

	private final KeyCacheConfig config;
	/**
	 * This set holds WeakReferences rather than contexts, so an unused context can still be
	 * garbage collected. Access is guarded by this object's lock.
	 */
	private Set contexts = new HashSet();
	private static Logger logger = KmcLoggers.getAuditLogger();
	/**
	 * Every reference added to contexts is registered with this queue, and purgeExpired depends on
	 * that.
	 */
	private ReferenceQueue expiredQueue = new ReferenceQueue();

	/**
	 * Instantiates a new config object from the given server address, 
	 * key stores, passwords and properties.
	 *
	 * @exception  KMException if the configuration cannot be set up.
	 */
	public KMConfig(
		String serverHost,
		int port,
		KeyStore serverKS,
		char[] clientKSPassword,
		KeyStore privateKS,
		char[] clientKSPrivateKeyPassword,
		Properties properties) throws KMException {

		config = new ClientConfig(
			serverHost,
			port,
			serverKS,
			clientKSPassword,
			privateKS,
			clientKSPrivateKeyPassword,
			properties);
		// The guard keeps toString, which queries the whole config, from running unless info
		// logging is on.
		if(logger.isInfoEnabled()) logger.info(
			"1.1.1.2.3 1.1: " + "Client version " +
			Version.getVersionString() + " initialized " +
			"with following properties,\n" + this.toString());
	}

	/**
	 * Instantiates a new config object from the given passwords and properties.
	 *
	 * @exception  KMException if the configuration cannot be set up.
	 */
	public KMConfig(char[] clientKSPassword, char[] clientKSPrivateKeyPassword, Properties prop) throws KMException {
		// Only the key store password is required here. The private-key password may be null and
		// is passed on as is.
		if(clientKSPassword == null) throw new IllegalArgumentException("The clientKSPassword parameter must not be null.");
		config = ClientConfig.create(clientKSPrivateKeyPassword, clientKSPassword, prop, false);
		if(logger.isInfoEnabled()) logger.info(
			"1.1.1.2.3 1.1: " + "Client " +
			Version.getVersionString() + " initialized " +
			"with following properties,\n" + this.toString());
	}

	public KMConfig(Properties prop)  throws KMException {
		// Both passwords are passed as null.
		config = ClientConfig.create(null, null, prop, false);
		if(logger.isInfoEnabled()) logger.info(
			"1.1.1.2.3 1.1: " + "Client " +
			Version.getVersionString() + " initialized " +
			"with following properties,\n" + this.toString());
	}

	/**
	 * Instantiates a new config object from the given passwords and a 
	 * properties file.
	 *
	 * @exception  KMException if the configuration cannot be set up.
	 */
	public KMConfig(char[] clientKSPassword, char[] clientKSPrivateKeyPassword, String propFile) throws KMException {
		// The passwords are not checked here and are handed to ClientConfig unchanged.
		if(propFile == null) throw new IllegalArgumentException("The fileName parameter must not be null.");
		config = ClientConfig.createFromFile(clientKSPassword, clientKSPrivateKeyPassword, propFile);
		if(logger.isInfoEnabled()) logger.info(
			"1.1.1.2.3 1.1: " + "Client " +
			Version.getVersionString() + " initialized " +
			"with following properties,\n" + this.toString());
	}

	/**
	 * Synchronized because contexts is a plain HashSet shared with shutdown.
	 */
	public synchronized KMContext newKMContext() throws KMException {
		KmcContextImpl context = new KmcContextImpl(config);
		trackContext(context);
		return context;
	}

	/**
	 * Add weak reference to the context object for later use.
	 *
	 * @param  context the context to track
	 **/
	private void trackContext(KMContext context) {
		// Collected references are dropped first so the set does not keep growing with dead
		// entries as contexts are created.
		purgeExpired();
		//use a WeakReference to track a context without preventing its garbage collection
		contexts.add(new WeakReference(context, expiredQueue));
	}

	/**
	 * Remove the references to collected contexts.
	 *
	 **/
	private void purgeExpired() {
		// The queue returns the same reference object that was added, and WeakReference keeps
		// identity equality, so remove finds it.
		Reference ref;
		while((ref = expiredQueue.poll()) != null) contexts.remove(ref);
	}

	/**
	 * Close all tracked contexts and shut down the configuration.
	 *
	 **/
	public synchronized void shutdown() throws KMException {
		// Contexts already collected have a null referent and are skipped, so only live ones are
		// closed.
		purgeExpired();
		Iterator i = contexts.iterator();;
		while(i.hasNext()) {
			WeakReference ref = (WeakReference) i.next();
			KMContext context = (KMContext) ref.get();
			if(context != null) context.close();
		}
		// After this, contexts created later are tracked again starting from an empty set.
		contexts.clear();
		// This is called only after every live tracked context has been closed.
		config.refresh();
	}

	/**
	 * Each call returns a new Properties object, so callers may change it. Host, port, cache mode,
	 * proxy and key store entries get no default.
	 */
	public static Properties getDefaultProperties() {
		Properties prop = new Properties();
		//default values
		prop.setProperty(PROP_CACHE_MAX_KEYS,"100");
		prop.setProperty(PROP_CACHE_FILE,"keycache.kmc");
		prop.setProperty(PROP_CACHE_MAX_TIME_TO_LIVE,"120");
		prop.setProperty(PROP_CACHE_WRITE_DELAY,"30");
		prop.setProperty(PROP_SERVER_REQUEST_RETRIES,"3");
		prop.setProperty(PROP_SERVER_RETRY_DELAY,"5000");
		prop.setProperty(PROP_SERVER_CONNECT_TIMEOUT,"10000"); //for SSL connect
		prop.setProperty(PROP_SERVER_READ_TIMEOUT,"5000"); //for SSL read
		return prop;
	}

	public String toString() {
		return    "Host: " + config.getServerUrl() + "\n"
			+ "Port: " + config.getTimeout() + "\n"
			+ "Client Key Store Type: " + config.getTrustStore().getType() + "\n"
			+ "Server Key Store Type: " + config.getKeyStore().getType() + "\n"
			+ "Cache Mode: " + config.getAlias() + "\n"
			+ " If an appropriate type of cache is configured, the following cache attributes will be used: \n"
			+ " Cache Location: " + config.getCacheFile() + "\n"
			+ " Cache Max Size: " + config.getMaxKeys() + "\n"
			+ " Cache Max time to live (secs): " + config.getMaxAge() / 1000L + "\n"
			+ " Cache Sync Interval (secs): " + config.getTimestamp() / 1000L + "\n"
			+ "Server Retry Count: " + config.getRetryCount() + "\n"
			+ "Server Retry Delay (millisecs): " + config.getRetryDelay() + "\n"
			+ "Server SSL Connect Timeout (millisecs): " + config.getThreadCount() + "\n"
			+ "Server SSL Read Connect Timeout (millisecs): " + config.getBufferSize() + "\n"
			+ "Proxy Server Host: " + config.getUsername() + "\n"
			+ "Proxy Server Port: " + config.getPort();
	}
}
