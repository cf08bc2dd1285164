package com.rsa.kmc;

import com.rsa.kmc.transport.CertificateRenewal;
import com.rsa.kmc.transport.ClientManager;
import com.rsa.kmc.transport.ClientSettings;
import com.rsa.kmc.transport.CryptoUtil;
import com.rsa.kmc.transport.KMContextImpl;
import com.rsa.kmc.transport.KeyServerClient;
import com.rsa.kmc.transport.KeyStoreBundle;
import com.rsa.kmc.transport.KeyStorePersister;
import com.rsa.kmc.transport.KmcClient;
import com.rsa.kmc.transport.KmcLoggers;
import com.rsa.kmc.transport.OriginatorRegistrar;
import com.rsa.kmc.transport.PasswordKeyDeriver;
import com.rsa.kmc.transport.PropertiesSanitizer;
import com.rsa.kmc.transport.TweakKey;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Encapsulates client algorithm and key store configuration.
 */
public final class KMConfig
{
	/**
	 * The server host property.
	 */
	public static final String PROP_SERVER_HOST = "server.host";

	/**
	 * The server port property.
	 */
	public static final String PROP_SERVER_PORT = "server.port";

	/**
	 * The server request re-tries property.
	 */
	public static final String PROP_SERVER_REQUEST_RETRIES = "server.request_retries";

	/**
	 * The server retry delay property.
	 */
	public static final String PROP_SERVER_RETRY_DELAY = "server.retry_delay";

	/**
	 * The server SSL connection timeout property.
	 */
	public static final String PROP_SERVER_CONNECT_TIMEOUT = "server.connect_timeout";

	/**
	 * The server SSL read timeout property.
	 */
	public static final String PROP_SERVER_READ_TIMEOUT = "server.read_timeout";

	/**
	 * The TLS protocol version property.
	 */
	public static final String PROP_SERVER_TLS_VERSION = "server.tls_version";

	/**
	 * Client application name (Type) property.
	 */
	public static final String PROP_CLIENT_APP_NAME = "client.app_name";

	/**
	 * Client name (id) property.
	 */
	public static final String PROP_CLIENT_IDENTITY_NAME = "client.identity_name";

	/**
	 * The property that enables active management.
	 */
	public static final String PROP_ENABLE_ACTIVE_MANAGEMENT = "client.actmgmt_enable";

	/**
	 * The property that enables automatic client certificate updates.
	 */
	public static final String PROP_AUTO_UPDATE_CERTIFICATE = "client.auto_update_certificate";

	/**
	 * The active management poll interval property.
	 */
	public static final String PROP_ACTMGMT_POLL_INTERVAL = "client.actmgmt_poll_interval";

	/**
	 * The property that enables automatic registration.
	 */
	public static final String PROP_AUTO_REGISTER_ENABLE = "client.autoenroll_enable";

	/**
	 * The client store required property.
	 */
	public static final String PROP_STORE_REQD = "client.store_reqd";

	/**
	 * The high availability property.
	 */
	public static final String PROP_HIGH_AVAILABILITY = "high.availability";

	/**
	 * The server activation code property.
	 */
	public static final String PROP_ACTIVATION_CODE = "client.autoenroll_activation_code";

	/**
	 * The server profile name property.
	 */
	public static final String PROP_PROFILE_NAME = "client.autoenroll_profile_name";

	/**
	 * The client registration file name property.
	 */
	public static final String PROP_CLIENT_REG_FILE_NAME = "client.registration_file";

	/**
	 * The proprty that determines if the client is registered with a
	 * server on creation.
	 */
	public static final String PROP_CLIENT_REG_REQD = "client.registration";

	/**
	 * The proprty that enables lockbox.
	 */
	public static final String PROP_LOCKBOX_ENABLE = "client.lockbox";

	/**
	 * The proprty that gets Admin password for lockbox.
	 */
	public static final String PROP_LOCKBOX_ADMIN_PWD = "client.lockbox_admin_password";

	/**
	 * The proxy host (name or IP) property.
	 */
	public static final String PROP_PROXY_HOST = "proxy.host";

	/**
	 * The proxy port property.
	 */
	public static final String PROP_PROXY_PORT = "proxy.port";

	/**
	 * The PKI client keystore password property.
	 */
	public static final String PROP_PKI_CLIENT_KEYSTORE_PASSWORD = "pki.client_keystore_password";

	/**
	 * The PKI client keystore file name property.
	 */
	public static final String PROP_PKI_CLIENT_KEYSTORE_FILE = "pki.client_keystore_file";

	/**
	 * The PKI server keystore file name property.
	 */
	public static final String PROP_PKI_SERVER_KEYSTORE_FILE = "pki.server_keystore_file";

	/**
	 * The Cache mode property.
	 */
	public static final String PROP_CACHE_MODE = "cache.mode";

	/**
	 * The Cache size property.
	 */
	public static final String PROP_CACHE_MAX_KEYS = "cache.max_keys";

	/**
	 * Defines param to decide if PKIuses deactive key for protection.
	 */
	public static final String PROP_PKI_PROT_BY_DEACTIVATED_KEYS = "pki.protect_with_deactivated_keys";

	/**
	 * The Cache TTL property.
	 */
	public static final String PROP_CACHE_MAX_TIME_TO_LIVE = "cache.max_time_to_live";

	/**
	 * The cache write delay property.
	 */
	public static final String PROP_CACHE_WRITE_DELAY = "cache.write_delay";

	/**
	 * The location of cache file property.
	 */
	public static final String PROP_CACHE_FILE = "cache.file";

	/**
	 * The cache file password property.
	 */
	public static final String PROP_CACHE_PASSWORD = "cache.password";

	/**
	 * The constant for memory cache.
	 */
	public static final String CACHE_MODE_MEMORY = "Memory";

	/**
	 * The constant for disk and memory mode.
	 */
	public static final String CACHE_MODE_DISK_AND_MEMORY = "DiskAndMemory";

	/**
	 * The constant for no cache mode.
	 */
	public static final String CACHE_MODE_NO_CACHE = "NoCache";

	/**
	 * Secure random IV property.
	 */
	public static final String PROP_SECURE_RANDOM_IV = "secure_random.iv";

	/**
	 * Secure random general property.
	 */
	public static final String PROP_SECURE_RANDOM_GENERAL = "secure_random.general";

	/**
	 * The property that enables server host name validation.
	 */
	public static final String PROP_VALIDATE_HOSTNAME = "validate.hostname";

	/**
	 * The property that will contain the expiration time of the client keystore.
	 */
	public static final String PROP_PKI_CLIENT_KEYSTORE_EXPIRY = "pki.client_keystore_expiry";

	/**
	 * The property that determines the optionality of the Originator Info
	 * attribute in ciphertext.
	 */
	public static final String PROP_ORIGIN_INFO_IN_CIPHERTEXT = "client.origin_info.optional_in_ciphertext";

	/**
	 * Audit logger. The version and settings summary go here after each successful construction.
	 */
	private static Logger logger = KmcLoggers.getAuditLogger();

	private final ClientSettings config;

	private ClientManager sessionHandler;

	/**
	 * Holds WeakReferences, not contexts, so tracking does not keep a context from being garbage
	 * collected.
	 */
	private Set contexts = new HashSet(); // all KMContexts

	/**
	 * The collector enqueues each reference here once its context is gone. purgeClearedContexts
	 * drains the queue to trim the set.
	 */
	private ReferenceQueue contextQueue = new ReferenceQueue(); // garbage-collected KMContexts

	public KMConfig(String host, int port, KeyStore keyStore, char[] keyStorePassword, KeyStore trustStore, 
			char[] client_trust_file_password, Properties properties) throws KMException
	{
		// The class-wide lock keeps two constructions from interleaving client creation and
		// initialize, including the static CryptoUtil.setKeyProvider call. Logging stays outside
		// the lock.
		synchronized (KMConfig.class)
		{
			config = KmcClient.createClient(host, port, keyStore,
				keyStorePassword, trustStore, client_trust_file_password, properties, null, null);
			initialize();
		}
		// The guard avoids building the toString summary when info logging is off.
		if (logger.isInfoEnabled()){
			logger.info("1.1.1.2.3 1.1: Client version " + Version.getVersionString() 
					+ " initialized with following properties,\n" + this.toString());
		}
	}

	/**
	 * Order matters. Auto-registration may persist a new key store and reload the settings, so it
	 * runs first. Certificate renewal runs only outside auto-enroll mode, and the key provider is set
	 * last, from the final settings.
	 */
	void initialize(
	)
			throws KMException
	{
		autoRegister();
		if ( !config.isAutoEnroll() )
			logCertificateUpdate();
		// Without client management no ClientManager is created and sessionHandler stays null,
		// which shutdown checks.
		if (config.isRegistrationEnabled())
		{
			startClient();
			applyConfig();
		}

		CryptoUtil.setKeyProvider(config);
	}

	private void applyConfig() throws KMException{
		OriginatorRegistrar.applyOriginator(config);
	}
	
	void logCertificateUpdate() throws KMException
	{
		if (CertificateRenewal.renewCertificate(config))
		{
			if ( logger.isInfoEnabled() )
			{
				logger.info("1.2.2.2.3 2.1: Client Certificate is Updated successfully");
			}
		}
	}

	/**
	 * Acts only in auto-enroll mode. The client answers the trust store challenge with an HMAC over the
	 * tweak data. The server's reply must then equal an HMAC over the salt generated here.
	 */
	private void autoRegister(
	) throws KMException
	{
		if ( config.isAutoEnroll()) {
			String identityName = this.config.getIdentityName();
			String activationCode = this.config.getAutoEnrollActivationCode();
			String profileName = this.config.getAutoEnrollProfileName();

			KeyServerClient client = this.config.getKeyServerClient();
			// Every failure inside is wrapped in a new KMException with the original as its cause.
			// This includes the KMExceptions thrown below.
			try {

				TweakKey tk = client.retrieveTrustStore(profileName);
				KeyStorePersister ksp = new KeyStorePersister();
				byte tweakData[] = tk.getTweakData();
				int authIterationCount = tk.getVersion();
				byte TweakKeyDataforAuth[] = tk.getKeyData();
				byte[] compResponse = ksp.computeHmac(activationCode,
						authIterationCount, TweakKeyDataforAuth, tweakData);
				byte[] salt = ksp.generateSalt();
				KeyStoreBundle ksb = client.retrieveKeyStore(identityName,
						profileName, compResponse, salt);
				// null means decryption failed for any reason, because decryptKeyMaterial logs
				// its exceptions instead of rethrowing them.
				byte [] keyMatRcvd = decryptKeyMaterial(activationCode, ksb);
				if (keyMatRcvd == null) {
					throw new KMException("Auto Registration - Failed to decrypt key material");
				}
				
				byte[] computedServResponse = ksp.computeHmac(activationCode,
						authIterationCount, TweakKeyDataforAuth, salt);
				// The key material is decrypted before the server's response is checked, but
				// nothing is passed on or persisted until both steps succeed.
				if (!java.util.Arrays.equals(computedServResponse, ksb.getServerAuthResponse())) {
					throw new KMException("Auto Registration - Failed to verify Server's Challenge Response");
				}

				// The callback is optional. The bytes become a String through the platform default
				// charset.
				if(this.config.getPasswordCallback() != null)
					this.config.getPasswordCallback().updateKeyStorePassword(new String(keyMatRcvd));

				// Persisting, resetting the properties to the defaults and reloading the persisted
				// stores happen only after both checks above pass.
				ksp.persist(this.config, tk, ksb, keyMatRcvd);
				this.config.reloadClientStore(this.config.getConfigProperties());
				this.config.reloadKeyStores();
				return;
			}catch(Exception ex){
				throw new KMException(ex);
			}
		}
	}
	
	/**
	 * Derives an AES key from activationCode's characters and the bundle's salt, then decrypts with
	 * AES/CBC/PKCS5Padding and the bundle's IV. Returns null instead of throwing on any failure,
	 * such as a wrong key showing up as bad padding.
	 */
	private byte[] decryptKeyMaterial(
			String activationCode,
			KeyStoreBundle ksb)
	{
		byte[] decryptedKeyMat=null;
		try {
			SecretKey cryptoKeys = PasswordKeyDeriver.deriveKey(
					(activationCode.toCharArray()), ksb.getKeySalt(), 1024,
					ClientSettings.jsafeProvider);
			// Set up cipher for decryption
			Cipher decipher = Cipher.getInstance(
					"AES/CBC/PKCS5Padding", ClientSettings.jsafeProvider);
			decipher.init(Cipher.DECRYPT_MODE, cryptoKeys, new IvParameterSpec(
					ksb.getKeyIv()));
			// Padding is removed, so the result is 1 to 16 bytes shorter than the input: 48 bytes
			// of ciphertext yield 32 to 47 bytes.
			decryptedKeyMat = decipher.doFinal(ksb.getKeyStorePass(), 0,  ksb.getKeyStorePass().length);
			return decryptedKeyMat;
		}catch(Exception ex){
			logger.error("Auto Registration - Failed to decrypt key material", ex);
		}
		return decryptedKeyMat;
	}
	
	/**
	 * Creates a KMS configuration instance, which encapsulates all the client settings
	 * used to connect to the key server.
	 *
	 * @param password  The client key store password.
	 * @param adminPassword  The admin password.
	 * @param properties The configuration properties of the client.
	 * @throws KMException if there is an error construction the
	 *         <code>KMConfig</code> instance.
	 */
	public KMConfig(
		char[] password,
		char[] adminPassword,
		Properties properties
	)
		throws KMException
	{
		synchronized (KMConfig.class)
		{
			config = KmcClient.createClientFromProperties(
				adminPassword, password, properties, false, null);
			initialize();
		}
		if (logger.isInfoEnabled()){
			logger.info("1.1.1.2.3 1.1: Client " + Version.getVersionString()
					+ " initialized with following properties,\n" + this.toString());
		}
	}

	/**
	 * sessionHandler is assigned before start, so if start throws, shutdown still calls stop on
	 * it. Any exception, KMException included, is rewrapped.
	 */
	private void startClient(
	)
		throws KMException
	{
		try
		{
			sessionHandler = new ClientManager(config);
			sessionHandler.start();
		}
		catch (Exception exc)
		{
			throw new KMException(exc);
		}
	}

	/**
	 * Creates a KMS configuration instance, which encapsulates all the client settings
	 * used to connect to the key server, based on the configuration specified in the properties instance.
	 *
	 * @param properties	The configuration properties of client..
	 * @throws KMException if there is an error construction the
	 *         <code>KMConfig</code> instance.
	 */
	public KMConfig(
		Properties properties
	)
		throws KMException
	{
		synchronized (KMConfig.class)
		{
			config = KmcClient.createClientFromProperties(
				null, null, properties, false, null);
			initialize();
		}
		if (logger.isInfoEnabled()){
			logger.info("1.1.1.2.3 1.1: Client " + Version.getVersionString()
					+ " initialized with following properties,\n" + this.toString());
		}
	}


	/**
	 * Creates a KMS configuration instance, which encapsulates all the client settings
	 * used to connect to the key server, based on the configuration specified in the properties instance.
	 * The given ClientKeyStorePasswordCallBack is notified of client key store password changes.
	 * 
	 * @param properties	The configuration properties of client
	 * @param clientKeyStorePasswordCallBack
	 * @throws KMException if there is an error construction the
	 *         <code>KMConfig</code> instance.
	 *         
	 */
	public KMConfig(Properties properties, 
			ClientKeyStorePasswordCallBack clientKeyStorePasswordCallBack) 
					throws KMException
	{
		synchronized (KMConfig.class)
		{
			config = KmcClient.createClientFromProperties(
				null, null, properties,false,clientKeyStorePasswordCallBack);
			initialize();
		}
		if (logger.isInfoEnabled()){
			logger.info("1.1.1.2.3 1.1: Client " + Version.getVersionString() 
					+ " initialized with following properties,\n" + this.toString());
		}

	}
	
	/**
	 * Creates a KMS configuration instance, which encapsulates all the client settings
	 * used to connect to the key server.
	 *
	 * @param password  The client key store password.
	 * @param adminPassword  The admin password.
	 * @param fileName The name of the properties file to use for the configuration.
	 * @throws KMException if there is an error construction the
	 *         <code>KMConfig</code> instance.
	 *  
	 */
	public KMConfig(
		char[] password,
		char[] adminPassword,
		String fileName
	)
		throws KMException
	{
		// Checked before taking the lock, so a null name never reaches client creation.
		if (fileName == null)
		{
			throw new IllegalArgumentException(
				"The fileName parameter must not be null."
			);
		}
		
		synchronized (KMConfig.class)
		{
			config = KmcClient.createClientFromFile(
				password,adminPassword, fileName);
			initialize();
		}
		if (logger.isInfoEnabled()){
			logger.info("1.1.1.2.3 1.1: Client " + Version.getVersionString() 
					+ " initialized with following properties,\n" + this.toString());
		}

		// Runs only after construction has succeeded. If initialize throws, the properties file is
		// left as it was.
		PropertiesSanitizer.removeSensitiveProperties(config.getClientStore(), fileName );
	}

	/**
	 * Returns originator information.
	 * @return	originator information.
	 */
	public OriginatorInfo getOriginatorInfo()
	{
		return config.getOriginatorInfo();
	}

	/**
	 * Creates and returns a new KMContext instance.
	 *
	 * @return	a new KMContext instance.
	 * @throws KMException
	 */
	public synchronized KMContext newKMContext()
		throws KMException
	{
		// synchronized because contexts is a plain HashSet that shutdown also walks.
		KMContextImpl c = new KMContextImpl(config);
		track(c);
		return c;
	}
	private void track(KMContext c)
	{
		// Purging on each add keeps the set from growing with references to collected contexts.
		purgeClearedContexts();
		contexts.add(new WeakReference(c, contextQueue));
	}
	private void purgeClearedContexts()
	{
		// poll does not block; it returns null once the queue is empty.
		for (Reference r; (r = contextQueue.poll()) != null; )
		{
			// Removal works because the enqueued reference is the very object stored in the set,
			// and references compare by identity.
			contexts.remove(r);
		}
	}

	/**
	 * Closes the KM session.
	 *
	 * @throws KMException
	 */
	public synchronized void shutdown() throws KMException
	{
		// Contexts are closed before the session handler stops, and config is cleared last. If a
		// close throws, the loop stops and neither later step runs.
		purgeClearedContexts();
		for (Iterator i = contexts.iterator(); i.hasNext(); )
		{
			KMContext context = (KMContext) ((Reference) i.next()).get();
			// A collected context yields null and needs no close.
			if (context != null)
			{
				context.close();
			}
		}
		if (sessionHandler != null)
		{
			sessionHandler.stop();
		}
		contexts.clear();
		// clear config
		config.close();
	}

	/**
	 * Gets a default configuration properties for the client to use.
	 * @return	default configuration properties for the client to use.
	 */
	public static Properties getDefaultProperties()
	{
		// Returns a fresh instance on each call, so callers may change it freely. The keys are
		// literals, not the PROP_ constants, so renaming a constant does not update them.
		Properties p = new Properties();
		p.setProperty("cache.max_keys", "100");
		p.setProperty("cache.file", "keycache.kmc");
		p.setProperty("cache.max_time_to_live", "120");
		p.setProperty("cache.write_delay", "30");
		p.setProperty("server.request_retries", "3");
		p.setProperty("server.retry_delay", "5000");
		p.setProperty("server.connect_timeout", "10000");
		p.setProperty("server.read_timeout", "5000");
		p.setProperty("secure_random.iv", "HMACDRBG256");
		p.setProperty("secure_random.general", "HMACDRBG256");
		p.setProperty("client.registration", "true");
		return p;
	}

	public String toString() {
		KeyStore ts = this.config.getClientKeyStore();
		KeyStore ks = this.config.getServerKeyStore();
		// A missing store prints an empty type instead of failing.
		String tsKeyType = ts != null ? ts.getType() : "";
		String ksKeyType = ks != null ? ks.getType() : "";
		StringBuilder sb = new StringBuilder();
		sb.append("Host: ").append(this.config.getServerHost()).append("\n");
		sb.append("Port: ").append(this.config.getServerPort()).append("\n");
		sb.append("Client Key Store Type: ").append(tsKeyType).append("\n");
		sb.append("Server Key Store Type: ").append(ksKeyType).append("\n");
		sb.append("Cache Mode: ").append(this.config.getCacheMode()).append("\n");
		sb.append(" If an appropriate type of cache is configured, the following cache attributes will be used: \n");
		sb.append(" Cache Location: ").append(this.config.getKeyCacheFile()).append("\n");
		sb.append(" Cache Max Size: ").append(this.config.getCacheMaxKeys()).append("\n");
		// Stored values are divided by 1000 to print seconds, e.g. 120000 prints 120.
		sb.append(" Cache Max time to live (secs): ").
				append(this.config.getCacheTtl()/1000).append("\n");
		sb.append(" Cache Sync Interval (secs): ").
				append(this.config.getCacheWriteDelay()/1000).append("\n");
		sb.append("Server Retry Count: ").append(this.config.getRequestRetries()).append("\n");
		sb.append("Server Retry Delay (millisecs): ").append(this.config.getRetryDelay()).append("\n");
		sb.append("Server SSL Connect Timeout (millisecs): ").
				append(this.config.getConnectTimeout()).append("\n");
		sb.append("Server SSL Read Connect Timeout (millisecs): ").
				append(this.config.getReadTimeout()).append("\n");
		sb.append("Proxy Server Host: ").append(this.config.getProxyHost()).append("\n");
		sb.append("Proxy Server Port: ").append(this.config.getProxyPort()).append("\n");
		sb.append("General Secure Random: ").
				append(this.config.getGeneralSecureRandom().getAlgorithm()).append("\n");
		sb.append("IV Secure Random: ").append(this.config.getIvSecureRandom().getAlgorithm());

		return sb.toString();
	}
}
