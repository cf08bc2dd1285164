/*
 * Builds and holds a key-management client's settings (server address, TLS, proxy, timeouts,
 * cache, identity, keystores and random generators), parsed from a Properties object and exposed
 * through ClientSettings getters. The static factories run from a file to Properties through
 * loadConfiguration. createClientFromProperties then resolves the keystore and cache passwords
 * from the arguments, a callback, the registration Store and the properties, and loads both
 * keystores. createClient picks the random algorithms and calls the constructor. The constructor
 * validates its arguments, parses each settings group in a fixed order, builds KeyServerClient,
 * CacheManager and PolicyManager around this object, and records the client certificate.
 * reloadKeyStores and reloadClientStore later replace stores in place, and close overwrites the
 * password copies.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.ClientKeyStorePasswordCallBack;
import com.rsa.kmc.KMException;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.client.ClientID;
import com.rsa.kmc.core.client.Store;
import com.rsa.kmc.core.util.Overwrite;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Most getters return the stored reference itself, so callers of getKeyStorePassword,
 * getCachePassword, getClientKeyStore and getConfigProperties share this object's arrays and
 * objects rather than copies.
 */
public class KmcClient implements ClientSettings
{

    /**
     * Returns the callback given to the constructor, which may be null; getKeyStorePasswordValue
     * asks it before falling back to the registration store.
     */
    @Override
    public ClientKeyStorePasswordCallBack getPasswordCallback() {
        return keyStorePasswordCallBack;
    }

    /**
     * Suffix appended to a property name by the positive-number checks in loadCacheSettings,
     * giving messages such as "cache.max_keys must be a positive number."
     */
    private static final String INVALID_POOL_SIZE_MESSAGE = " must be a positive number.";
    /**
     * Set to "true" by applyThreadIdWrapper; when true, createClientFromProperties persists the
     * cache password even when the caller passed it in rather than the configuration.
     */
    private static final String IS_15_WRAPPER_PROPERTY = "client.is15Wrapper";
    /**
     * JVM system property holding a thread id; applyThreadIdWrapper compares it with the thread
     * loading the configuration.
     */
    private static final String THREAD_ID_PROPERTY = "client.15wrapper.threadid";
    /**
     * Static, so all instances and static helpers log certificate loads and keystore failures to
     * the same audit logger.
     */
    private static Logger log = KmcLoggers.getAuditLogger();
    private final String host;
    private final int port;
    /**
     * Replaced by reloadKeyStores; null when auto-enroll is used and no keystore was passed in.
     */
    private KeyStore clientKeyStore;
    /**
     * A private clone of the caller's array, overwritten by close and replaced by reloadKeyStores.
     */
    private char[] clientKeyStorePassword;
    private KeyStore serverKeyStore;
    private CacheMode cacheMode;
    private int cacheMaxKeys;
    private boolean protectWithDeactivatedKeys;
    /**
     * Milliseconds: cache.max_time_to_live is given in seconds and multiplied by 1000 in
     * loadCacheSettings.
     */
    private long cacheMaxTimeToLive;
    /**
     * Milliseconds, converted the same way from the cache.write_delay seconds value.
     */
    private long cacheWriteDelay;
    /**
     * Made absolute when settings are loaded, so a relative cache.file resolves against the
     * working directory at construction time.
     */
    private File cacheFile;
    /**
     * Final private clone of the caller's array; may be null, except that loadCacheSettings
     * rejects a null value when the DiskAndMemory cache mode is configured.
     */
    private final char[] cachePassword;
    /**
     * Issuer of the client certificate in X500Principal.getName() form, set by setCertificate;
     * getPrivateKey matches keystore entries against it and serialNumber.
     */
    private String issuerName;
    private BigInteger serialNumber;
    private final CacheManager cacheManager;
    private ClientKeyStorePasswordCallBack keyStorePasswordCallBack;
    private int requestRetries;
    private long retryDelay;
    private int connectTimeout;
    private int readTimeout;
    private String tlsVersion;
    private String proxyHost;
    private int proxyPort;
    private KeyServerClient keyServerClient;
    private String appName;
    private String autoEnrollProfileName;
    private String autoEnrollActivationCode;
    private String clientKeyStoreFile;
    private String serverKeyStoreFile;
    private String registrationFile;
    /**
     * Package-visible; set only by loadActMgmt, which runs only when registration is requested.
     */
    boolean actMgmtEnabled;
    private boolean validateHostname;
    /**
     * Stays 0 unless activity management or certificate auto-update is enabled in loadActMgmt.
     */
    long actMgmtPollInterval;
    /**
     * True only when auto-enroll is configured and the constructor received no client keystore.
     */
    private boolean autoEnroll = false;
    /**
     * Not set during construction; callers fill this and clientIp in through the setters.
     */
    private String hostName;
    private String clientIp;
    private boolean highAvailability = false;
    private Store store;
    private Properties properties;
    private PolicyManager policy;
    private String identityName;
    private boolean autoUpdateCertificate;
    private OriginatorInfo originatorInfo;
    private SecureRandom ivRandomGenerator;
    private SecureRandom generalRandomGenerator;
    private boolean optionalOriginInfoInCiphertext;
    private boolean registrationEnabled;
    private X509Certificate certificate;
    /**
     * Static and shared by every instance and thread: the message of the most recent quiet
     * keystore load failure, which checkKeyStoreLoaded puts into its exception.
     */
    private static String lastKeyStoreError = null;
    /**
     * Loaded lazily from the store by getClientId and kept once it is non-null.
     */
    private ClientID clientId = null;

    /**
     * Delegates with no client Store and no password callback, so createStore decides from
     * client.store_reqd whether a Store is built.
     */
    public KmcClient(String host, int port, KeyStore clientKS, char[] clientKSPassword, KeyStore serverKS, char[] cachePassword, String generalAlgorithm, String ivAlgorithm, Properties properties) throws KMException {

        this(host, port, clientKS, clientKSPassword, serverKS, cachePassword, generalAlgorithm, ivAlgorithm, properties, null, null);
    }

    public KmcClient(String host, int port, KeyStore clientKS, char[] clientKSPassword, KeyStore serverKS, char[] cachePassword, String generalAlgorithm, String ivAlgorithm, Properties properties, Store clientStore,
            ClientKeyStorePasswordCallBack callback) throws KMException {

        // Checked first because createStore, getStoredPassword and validateArguments all read
        // properties.
        if (properties == null) {
            throw new IllegalArgumentException("The properties parameter must not be null.");
        }
        this.properties = properties;
        // A supplied Store takes precedence; otherwise createStore builds one only when
        // client.store_reqd is "true", and returns null otherwise.
        this.store = clientStore == null ? createStore(properties) :
                clientStore;
        // A missing password falls back to KEYSTORE_PASSWORD in the store. If there is no store or
        // no entry, it stays null, and validateArguments rejects it unless auto-enroll is
        // configured.
        if (clientKSPassword == null)     {
            clientKSPassword = getStoredPassword(this.store, "KEYSTORE_PASSWORD");//No I18n
        }

        // Runs before any field is assigned, so a bad argument throws before any settings are
        // stored.
        validateArguments(host, port, clientKS, clientKSPassword, serverKS, cachePassword, this.properties);

        this.keyStorePasswordCallBack = callback;
        this.host = host;
        this.port = port;
        this.clientKeyStore = clientKS;
        // Cloned so the caller can clear its own array; close overwrites only these copies.
        this.clientKeyStorePassword = clientKSPassword != null ? clientKSPassword.clone() : null;
        this.serverKeyStore = serverKS;
        this.cachePassword = cachePassword != null ? cachePassword.clone() : null;
        try
        {
            // Two separate generators come from the same provider: one for initialization vectors
            // and one for general use. An unknown algorithm name surfaces as a KMException.
            this.generalRandomGenerator = SecureRandom.getInstance(generalAlgorithm, jsafeProvider);//No I18n
            this.ivRandomGenerator = SecureRandom.getInstance(ivAlgorithm, jsafeProvider);//No I18n
        } catch (NoSuchAlgorithmException e) {
            throw new KMException(e);
        }

        // Auto-enroll needs both the property and a null client keystore; with a keystore passed
        // in, the property is ignored here, although validateArguments still skips its keystore
        // checks when the property is true.
        if(autoEnrollEnabled(this.properties) && (clientKS == null)) {
            this.autoEnroll = true;
            loadAutoEnrollSettings(this.properties);
        }

        if(isHighAvailabilityEnabled(this.properties)) {
            this.highAvailability = true;
        }
        if(isOptionalOriginInfoInCiphertext(this.properties)) {
            this.optionalOriginInfoInCiphertext = true;
        }

        // client.registration defaults to true. When it is off, origin info is forced optional
        // regardless of client.origin_info.optional_in_ciphertext, and loadActMgmt does not run.
        if(isRegistrationRequested(this.properties)) {
            this.registrationEnabled = true;
            loadActMgmt(this.properties);
        } else {
            this.registrationEnabled = false;
            this.optionalOriginInfoInCiphertext = true;
        }

        // Re-reads the same two file-name properties that loadAutoEnrollSettings already
        // validated, so both paths end with identical trimmed values.
        loadKeyStoreFileNames(this.properties);
        // loadCacheSettings reads this.cachePassword to check the disk-cache requirement, so it
        // must run after that field is assigned above.
        loadCacheSettings(this.properties);
        loadTimeouts(this.properties);
        createPolicy(this.properties);

        // Both helpers receive this object, so they are created only after every settings field
        // above is populated.
        this.keyServerClient = new KeyServerClient(this);
        this.cacheManager = new CacheManager(this);

        // setCertificate runs before logging because logCertificateInfo prints the issuerName and
        // serialNumber it sets; an unusable keystore fails here through findLeafCertificate.
        if(clientKS != null) {
            X509Certificate clientCert = findLeafCertificate(clientKS);
            setCertificate(clientCert);
            if (log.isInfoEnabled()) {
                logCertificateInfo(clientCert);
                logServerCertificates(serverKS);
            }
        }
    }

    private static boolean autoEnrollEnabled(Properties properties) {
        // Not trimmed, so a value with surrounding spaces such as " true" parses as false.
        return Boolean.parseBoolean(properties.getProperty("client.autoenroll_enable", "false"));//No I18n
    }

    private static boolean isHighAvailabilityEnabled(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty("high.availability", "false"));//No I18n
    }

    private static boolean isOptionalOriginInfoInCiphertext(Properties properties) {
        // Trimmed before parsing, so " true " counts as true here, unlike autoEnrollEnabled.
        return Boolean.parseBoolean(properties.getProperty("client.origin_info.optional_in_ciphertext", "false").trim());//No I18n
    }

    /**
     * Writes "false" into the caller's Properties when the client keystore file already exists, so
     * every later autoEnrollEnabled check on the same object sees auto-enroll off. Requires
     * pki.client_keystore_file to be set, because new File(null) throws NullPointerException;
     * createClientFromProperties checks this before calling.
     */
    private static void disableAutoEnrollForExistingKeyStore(Properties properties) {

        String ksfile = getTrimmedProperty(properties, "pki.client_keystore_file");
        boolean isAutoEnroll = autoEnrollEnabled(properties);
        File f = new File(ksfile);
        if (f.exists() && isAutoEnroll)
        {
            properties.put("client.autoenroll_enable", "false");//No I18n
        }
    }

    /**
     * Returns null when client.store_reqd is not "true". Otherwise client.registration_file is
     * mandatory, and any Store construction failure is rethrown as a KMException carrying only the
     * message.
     */
    private static Store createStore(Properties properties) throws KMException
    {
        Store store = null;
        if(isStoreRequired(properties))
        {
            String filename = getTrimmedProperty(properties, "client.registration_file");//No I18n
            if (filename == null) {
                throw new IllegalArgumentException("Property client.registration_file must be specified.");
            }
            try
            {
                store = new Store(filename, properties);
            } catch (Exception e) {
                throw new KMException(e.getMessage());
            }
        }
        return store;
    }

    /**
     * Any failure, including an absent entry whose null value throws on toCharArray, yields null
     * instead of an exception.
     */
    private static char[] getStoredPassword(Store store, String key) {

        char[] passwd = null;
        try {
            if (store != null)  {
                String value = (String)store.get(key);
                passwd = value.toCharArray();
            }
        } catch (Exception e) {
            passwd = null;
        }
        return passwd;
    }

    private static void storeValue(Store clientStore, String key, String value)
    {
        // Boolean.getBoolean reads the JVM system property skipconfigmodification; when it is
        // "true" nothing is written to the store.
        if (Boolean.getBoolean("skipconfigmodification")) {
            return;
        }
        try
        {
            // Skips put and persist when the stored value is already equal. Any exception is
            // swallowed, so saving is best effort and never fails client creation.
            if (clientStore.exists(key))
            {
                String oldValue = (String)clientStore.get(key);
                if (oldValue.equals(value)) {
                    return;
                }
            }
            clientStore.put(key, value);
            clientStore.persist();
        } catch (Exception e) {}
    }

    /**
     * A null password returns null without opening the file. A failed load records its message in
     * lastKeyStoreError and returns null, leaving the caller to decide whether to throw.
     */
    private static KeyStore loadKeyStoreQuietly(String filename, char[] password, boolean quiet) {
        if(password == null) {
            return null;
        } else {
            try
            {
                return loadKeyStoreFromFile(filename, password, quiet, false);
            } catch (KMException kme) {
                lastKeyStoreError = kme.getMessage();
                return null;
            }
        }
    }

    /**
     * Checks the first argument, then the third, then the second. createClientFromProperties
     * passes (stored, property, explicit), so the stored password is preferred, then the explicit
     * one, then the property one.
     */
    private static char[] firstNonNull(char[] i1, char[] i2, char[] i3) {
        if (i1 != null) {
            return i1;
        }
        if (i3 != null) {
            return i3;
        }
        return i2;
    }

    /**
     * secure_random.iv and secure_random.general each default to "HMACDRBG256" when unset or
     * blank, then the full constructor is called.
     */
    public static ClientSettings createClient(String host, int port, KeyStore clientKS, char[] clientKSPassword, KeyStore serverKS, char[] cachePassword, Properties properties, Store clientStore, ClientKeyStorePasswordCallBack callback) throws KMException {

        if (properties == null) {
            throw new IllegalArgumentException("The properties parameter must not be null.");
        }
        String ivAlgorithm = getTrimmedProperty(properties, "secure_random.iv");//No I18n
        if (ivAlgorithm == null) {
            ivAlgorithm = "HMACDRBG256";
        }
        String generalAlgorithm = getTrimmedProperty(properties, "secure_random.general");//No I18n
        if (generalAlgorithm == null) {
            generalAlgorithm = "HMACDRBG256";
        }
        return new KmcClient(host, port, clientKS, clientKSPassword, serverKS, cachePassword, generalAlgorithm, ivAlgorithm, properties, clientStore, callback);

    }
    /**
     * saveOnDisk controls whether a working keystore password or cache password found here is
     * written to the registration store for later runs.
     */
    public static ClientSettings createClientFromProperties(char[] cachePassword, char[] keyStorePassword, Properties properties, boolean saveOnDisk,
            ClientKeyStorePasswordCallBack callback) throws KMException {

        try {
            if (properties == null) {
                throw new IllegalArgumentException("The properties parameter must not be null.");
            }

            String strPathClientKeyStore = getTrimmedProperty(properties, "pki.client_keystore_file");
            if (strPathClientKeyStore == null) {
                throw new IllegalArgumentException("Property pki.client_keystore_file client KeyStore file name must be specified");
            }

            // Both helpers modify properties, so they must run before autoEnrollEnabled and
            // createStore read them. An existing keystore file disables auto-enroll, and any
            // feature that needs a store sets client.store_reqd.
            disableAutoEnrollForExistingKeyStore(properties);
            markStoreRequired(properties);

            boolean isAutoEnroll = autoEnrollEnabled(properties);
            Store clientStore = createStore(properties);
            char[] configKeyStorePassword = getStoredPassword(clientStore, "KEYSTORE_PASSWORD");

            //Configuration file
            String propKS = getTrimmedProperty(properties, "pki.client_keystore_password");//No I18n
            char[] propKeyStorePassword;
            if (propKS != null) {
                propKeyStorePassword = propKS.trim().toCharArray();
            } else {
                propKeyStorePassword = null;
            }
            // Starts with the explicit argument, else the pki.client_keystore_password property; a
            // non-null callback password overrides both.
            char[] chosenParam = keyStorePassword != null ? keyStorePassword : propKeyStorePassword;
            KeyStore keyStore = null;
            if (callback != null) {

                    String callbackPassword = callback.getKeyStorePassword();
                    if (callbackPassword != null) {
                        chosenParam = callbackPassword.toCharArray();
                    }
            }

            if (!isAutoEnroll)
            {
                // With a callback, only one quiet attempt is made. A failure leaves keyStore null,
                // which validateArguments then rejects because auto-enroll is off on this path.
                if (callback != null) {
                    keyStore = loadKeyStoreQuietly(strPathClientKeyStore, chosenParam, true);
                } else {
                    // Without a callback, passwords are tried in the order explicit, stored,
                    // property. Example: explicit null, stored password wrong, property password
                    // correct; chosenParam ends as the property value, and with saveOnDisk it is
                    // saved as KEYSTORE_PASSWORD.
                    if (keyStorePassword != null || configKeyStorePassword != null || propKS != null) {
                        chosenParam = keyStorePassword;
                        keyStore = loadKeyStoreQuietly(strPathClientKeyStore, chosenParam, true);
                        if (keyStore == null) {
                            chosenParam = configKeyStorePassword;
                            keyStore = loadKeyStoreQuietly(strPathClientKeyStore, chosenParam, true);
                        }
                        // Throws when an explicit password was given and neither it nor the stored
                        // password opened the keystore, so the property password is only tried
                        // when no explicit one was passed.
                        checkKeyStoreLoaded(keyStorePassword, keyStore);
                        if (keyStore == null) {
                            chosenParam = propKeyStorePassword;
                            keyStore = loadKeyStoreQuietly(strPathClientKeyStore, chosenParam, true);
                            // The property password is persisted only after it has actually opened
                            // the keystore.
                            if ((chosenParam != null) && (keyStore != null) && saveOnDisk) {
                                storeValue(clientStore, "KEYSTORE_PASSWORD", new String(chosenParam));
                            }
                        }
                        // Throws when the property password was given and also failed, reporting
                        // the message saved by the last quiet load.
                        checkKeyStoreLoaded(chosenParam, keyStore);
                        // Reached with keyStore still null only when the stored password failed
                        // and neither an explicit nor a property password exists; firstNonNull
                        // then returns the stored one, and this non-quiet load logs the file name
                        // and throws on failure.
                        if (keyStore == null) {
                            keyStore = loadKeyStoreFromFile(strPathClientKeyStore, firstNonNull(configKeyStorePassword, propKeyStorePassword, keyStorePassword), false, false);
                        }
                    } else {
                        throw new IllegalArgumentException("Property pki.client_keystore_password client keystore password must be specified.");
                    }

                }
            }

            String strPathServerKeyStore = getTrimmedProperty(properties, "pki.server_keystore_file");
            // In auto-enroll mode neither keystore is loaded here and the server keystore file may
            // be absent.
            if ((strPathServerKeyStore == null) && !isAutoEnroll) {
                throw new IllegalArgumentException("Property pki.server_keystore_file server KeyStore file name must be specified");
            }
            KeyStore serverKS = null;
            if (!isAutoEnroll) {
                // Loaded as a trust store: no password, and files that are not JKS are read as a
                // sequence of X.509 certificates.
                serverKS = loadKeyStoreFromFile(strPathServerKeyStore, null, false, true);
            }
            // A missing server.port becomes "0", which validateArguments later rejects as outside
            // 1 to 65535; only an explicitly blank value fails here. A non-numeric value throws
            // NumberFormatException, which becomes a KMException below.
            String strServerPort = properties.getProperty("server.port", "0").trim();//No I18n
            if (strServerPort.length() == 0) {
                throw new IllegalArgumentException("Property server.port config value for port has to be provided");
            }
            int port = Integer.parseInt(strServerPort);
            String strServerHost = getTrimmedProperty(properties, "server.host");//No I18n
            if (strServerHost == null) {
                throw new IllegalArgumentException("Property server.host config value for host name or host IP address must be specified");
            }
            String host = strServerHost.trim();
            boolean isCacheFromConfig = false;
            // A caller-supplied cache password wins; cache.password from the configuration is used
            // only when none was passed.
            if (cachePassword == null) {
                String propCache = getTrimmedProperty(properties, "cache.password");//No I18n
                if (propCache != null) {
                    cachePassword = propCache.trim().toCharArray();
                    isCacheFromConfig = true;
                }
            }

            String propWrapper = getTrimmedProperty(properties, IS_15_WRAPPER_PROPERTY);
            boolean is15Wrapper;
            if (propWrapper == null) {
                is15Wrapper = false;
            } else {
                is15Wrapper = Boolean.parseBoolean(propWrapper);
            }
            // Saved only with saveOnDisk, and only when the password came from the configuration
            // or the wrapper flag is set; with saveOnDisk and no password found, the stored
            // CACHE_PASSWORD is used instead.
            if ((saveOnDisk) && (cachePassword != null) && ((isCacheFromConfig) || (is15Wrapper))) {
                storeValue(clientStore, "CACHE_PASSWORD", new String(cachePassword));
            }
            if ((saveOnDisk) && (cachePassword == null)) {
                cachePassword = getStoredPassword(clientStore, "CACHE_PASSWORD");
            }

            // Number of days before certificate expiry that counts as the renewal window, default
            // 15; a blank value is an error.
            String GET_EXPIRY_VALUE = properties.getProperty("pki.client_keystore_expiry", "15").trim();

            if (GET_EXPIRY_VALUE.length() == 0) {
                throw new IllegalArgumentException("Property pki.client_keystore_expiry config value has to be provided");
            }

            // A static field, so the most recently created client sets the renewal window for all
            // clients in the JVM.
            CertificateRenewal.RENEWAL_WINDOW_DAYS = Integer.parseInt(GET_EXPIRY_VALUE);

            // chosenParam may be null, in which case the constructor looks up KEYSTORE_PASSWORD in
            // the store.
            return createClient(host, port, keyStore, chosenParam, serverKS, cachePassword, properties, clientStore, callback);

        } catch (NumberFormatException nfe) {
            throw new KMException("Configuration error: " + nfe.getMessage());
        }
    }

    /**
     * Throws only when a password was supplied but the keystore did not load; a null password
     * counts as not tried.
     */
    private static void checkKeyStoreLoaded(char[] param,  KeyStore keyStore) throws KMException {
        if ((param != null) && (keyStore == null)) {
            throw new KMException("Error loading KeyStore : " + lastKeyStoreError);
        }
    }

    private String getLocalHostName() throws UnknownHostException {
        InetAddress localhost = InetAddress.getLocalHost();
        return localhost.getHostName();
    }

    private void loadIdentity(Properties properties) {
        // appName is loaded first because identityName defaults to it.
        loadAppName(properties);
        loadIdentityName(properties);
    }

    private void loadIdentityName(Properties properties) {

        identityName = getTrimmedProperty(properties, "client.identity_name");//No I18n
        if(identityName == null) {
            identityName = appName;
        }
    }

    private void loadAppName(Properties properties){

        // Falls back to the local host name; client.app_name becomes mandatory only when that name
        // cannot be resolved.
        appName = getTrimmedProperty(properties, "client.app_name");//No I18n
        if(appName == null) {
            try {
                appName = getLocalHostName();
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Property client.app_name must be specified");
            }
        }
    }


    /**
     * Called by the constructor when registration is requested; it may create the Store from
     * client.registration_file if the constructor has none.
     */
    public void loadActMgmt(Properties properties) throws KMException {

        actMgmtEnabled = Boolean.parseBoolean(properties.getProperty("client.actmgmt_enable", "false"));//No I18n
        autoUpdateCertificate = Boolean.parseBoolean(properties.getProperty("client.auto_update_certificate", "false"));//No I18n
        loadIdentity(properties);
        if(actMgmtEnabled || autoUpdateCertificate) {
            // Parsed only when activity management or certificate auto-update is on, default "20
            // m"; a parsed result below 1 is rejected.
            actMgmtPollInterval = TimeInterval.parseMillis(properties.getProperty("client.actmgmt_poll_interval", "20 m"));//No I18n
            if(actMgmtPollInterval < 1) {
                throw new IllegalArgumentException("Property client.actmgmt_poll_interval must be greater than 0 Seconds");
            }
        }
        // Mandatory whenever registration is on, even if a Store was supplied; registrationFile is
        // also what reloadClientStore uses to build a new Store.
        registrationFile = getTrimmedProperty(properties, "client.registration_file");//No I18n
        if(registrationFile == null){
            throw new IllegalArgumentException("Property client.registration_file must be specified");
        }

        // Store construction failures are wrapped as KMException with their cause.
        if (store == null) {
            try
            {
                store = new Store(registrationFile,properties);
            } catch (ClientException ce) {
                throw new KMException(ce);
            }
        }
    }

    private void loadKeyStoreFileNames(Properties properties){

        clientKeyStoreFile = getTrimmedProperty(properties, "pki.client_keystore_file");//No I18n
        serverKeyStoreFile = getTrimmedProperty(properties, "pki.server_keystore_file");//No I18n
    }

    /**
     * Builds a fresh PolicyManager around this object; reloadClientStore builds another after the
     * store changes.
     */
    public void createPolicy(Properties properties) throws KMException {
        policy = new PolicyManager(this);
    }

    /**
     * All four properties are required, and a missing or blank one throws
     * IllegalArgumentException. Identity is loaded first so appName and identityName are also set
     * in auto-enroll mode.
     */
    private void loadAutoEnrollSettings(Properties properties) {

        loadIdentity(properties);

        autoEnrollProfileName = getTrimmedProperty(properties, "client.autoenroll_profile_name");//No I18n
        if(autoEnrollProfileName == null) {
            throw new IllegalArgumentException("Property client.autoenroll_profile_name must be specified");
        }

        autoEnrollActivationCode = getTrimmedProperty(properties, "client.autoenroll_activation_code");//No I18n
        if(autoEnrollActivationCode == null) {
            throw new IllegalArgumentException("Property client.autoenroll_activation_code must be specified");
        }

        clientKeyStoreFile = getTrimmedProperty(properties, "pki.client_keystore_file");//No I18n
        if(clientKeyStoreFile == null) {
            throw new IllegalArgumentException("Property pki.client_keystore_file client KeyStore file name must be specified");
        }

        serverKeyStoreFile = getTrimmedProperty(properties, "pki.server_keystore_file");//No I18n
        if(serverKeyStoreFile == null) {
            throw new IllegalArgumentException("Property pki.server_keystore_file server KeyStore file name must be specified");
        }
    }

    @Override
    public OriginatorInfo getOriginatorInfo()
    {
        return this.originatorInfo;
    }

    @Override
    public void setOriginatorInfo(OriginatorInfo originatorInfo)
    {
        this.originatorInfo = originatorInfo;
    }

    /**
     * Picks the end-entity certificate among the keystore's X.509 certificates: a lone certificate
     * is returned as is, otherwise the leaf is the one whose subject issued no other certificate.
     */
    private static X509Certificate findLeafCertificate(KeyStore keyStore) throws KMException {

        X509Certificate leafCert = null;
        try {
            Enumeration<String> aliases;
            Set<String> issuerDNs = new HashSet<String>();
            aliases = keyStore.aliases();
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    certs.add((X509Certificate) certificate);
                }
            }

            // Non-X.509 entries are ignored, so a keystore with none of them fails here.
            if (certs.size() == 0) {
                throw new KMException("No X509 certificate in Client KeyStore");
            } else if (certs.size() == 1) {
                return certs.iterator().next();
            } else {
                // Issuer DN strings of every certificate; a subject found in this set has issued
                // another certificate in the keystore.
                for (X509Certificate cert : certs) {
                    issuerDNs.add(cert.getIssuerDN().toString());
                }
                for (X509Certificate cert : certs) {
                    // Example chain: leaf (subject C, issuer B), intermediate (B by A), root (A by
                    // A) gives issuers {B, A}; only C is missing from the set, so the leaf is
                    // selected.
                    if (!issuerDNs.contains(cert.getSubjectDN().toString())) {
                        // A second candidate with the same serial and issuer is treated as the
                        // same certificate stored under another alias; a different one means the
                        // keystore holds two leaves and is rejected.
                        if ((leafCert == null) || (cert.getSerialNumber()
                                .equals(leafCert.getSerialNumber()) && cert
                                .getIssuerDN().toString()
                                .equals(leafCert.getIssuerDN().toString()))) {
                            leafCert = cert;
                        }
                        else {
                            throw new KMException(
                                    "More than one leaf certificate in Client KeyStore");
                        }
                    }
                }
                // Happens when every subject issued another certificate, e.g. two unrelated
                // self-signed certificates with subjects A and B and issuers {A, B}.
                if (leafCert == null) {
                    throw new KMException("No leaf certificate in Client KeyStore");
                }
            }
        } catch (KeyStoreException e) {
            throw new KMException("Client KeyStore corrupted");
        }
        return leafCert;
    }

    private void setCertificate(X509Certificate clientCert) throws KMException {

        // issuerName uses X500Principal.getName(), the same form getPrivateKey compares against;
        // findLeafCertificate instead compares getIssuerDN strings among themselves.
        this.certificate = clientCert;
        serialNumber = clientCert.getSerialNumber();
        issuerName = clientCert.getIssuerX500Principal().getName();
    }

    private void logCertificateInfo(X509Certificate clientCert) {
        // Warns when the certificate expires within RENEWAL_WINDOW_DAYS, the value
        // createClientFromProperties stores.
        if (clientCert != null && CertificateUtils.isExpiredWithin(clientCert, CertificateRenewal.RENEWAL_WINDOW_DAYS.intValue())) {
            log.warn("Client Certificate expires on " + clientCert.getNotAfter());
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append("1.1.1.2.3 1.2: Loaded client certificate: res.cert.issuer[0]=");
        sb.append(issuerName);
        sb.append(", res.cert.serial[0]=");
        sb.append(serialNumber);
        log.info(sb.toString());
    }

    /**
     * Writes one log line listing the issuer and serial of each X.509 certificate. i counts every
     * alias, so non-X.509 entries leave gaps in the indices.
     */
    private void logServerCertificates(KeyStore serverKS) throws KMException {
        Enumeration<String> aliases;
        StringBuilder sb = new StringBuilder(64);
        sb.append("1.1.1.2.3 1.4: Loaded server certificate");
        int i = 0;
        try {
            aliases = serverKS.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = serverKS.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) certificate;
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append("res.cert.issuer[");
                    sb.append(i);
                    sb.append("]=");
                    sb.append(cert.getIssuerDN().getName());
                    sb.append(", res.cert.serial[");
                    sb.append(i);
                    sb.append("]=");
                    sb.append(cert.getSerialNumber().toString());
                }
                i++;
            }
        } catch (KeyStoreException e) {
            throw new KMException(e);
        }

        log.info(sb.toString());
    }

    /**
     * Reads the configuration, then delegates with saveOnDisk true and no callback; the two
     * passwords are passed in the order cache first, keystore second.
     */
    public static ClientSettings createClientFromFile(char[] clientKSPassword, char[] cachePassword, String configFile)
            throws KMException
    {

        Properties properties = loadConfiguration(configFile);
        return createClientFromProperties(cachePassword, clientKSPassword, properties, true, null);

    }

    @Override
    public void close() throws KMException {
        // The cache manager is closed first, while cachePassword is still intact, and the password
        // copies are overwritten only afterwards.
        this.cacheManager.close();
        Overwrite.overwrite(this.clientKeyStorePassword);
        Overwrite.overwrite(this.cachePassword);
    }
    private static Properties loadConfiguration(String configFile) throws KMException {
        FileInputStream fis = null;
        if(configFile == null) {
            throw new IllegalArgumentException("A Configuration file has to be provided.");
        }
        try
        {
            Properties props = new Properties();
            fis = new FileInputStream(configFile);
            props.load(fis);
            // Records the source path under "fileName" in the returned Properties.
            props.setProperty("fileName", configFile);

            // Must run on the calling thread, since it compares the system property with the
            // current thread id.
            applyThreadIdWrapper(props);

            return props;
        } catch (IOException ioe) {
            throw new KMException("Unable to load configuration file.", ioe);
        } finally {
            if (fis != null){
                try
                {
                    fis.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * serverStore selects trust-store loading. Failures are rethrown as KMException carrying only
     * the message, and quiet suppresses the error log so callers can try another password
     * silently.
     */
    private static KeyStore loadKeyStoreFromFile(String ksFile, char[] password, boolean quiet, boolean serverStore)
            throws KMException {

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileInputStream in = null;
        try
        {
            ksFile = ksFile.trim();
            String ksFileLow = ksFile.toLowerCase();

            if(!serverStore) {

                // The keystore type comes from KeyStorePersister.keyStoreType applied to the
                // lower-cased file name, and the keystore is opened with the given password.
                KeyStore ks = KeyStore.getInstance(KeyStorePersister.keyStoreType(ksFileLow));

                in = new FileInputStream(ksFile);
                ks.load(in, password);

                return ks;

            } else {
                // A JKS trust store is loaded without a password.
                if (KeyStorePersister.keyStoreType(ksFileLow).equals("JKS")) { //$NON-NLS-1$

                    KeyStore keyStore = KeyStore.getInstance(KeyStorePersister.keyStoreType(ksFileLow));

                    in = new FileInputStream(ksFile);

                    keyStore.load(in,null);

                    return keyStore;

                } else {
                    // Any other server file is read as concatenated X.509 certificates, each added
                    // as a trusted entry to a fresh, empty keystore of the default type.
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    keyStore.load(null, null);

                    fis = new FileInputStream(ksFile);

                    bis = new BufferedInputStream(fis);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    int i = 0;
                    int certCount = 0;
                    String defaultAlias = "rkm_trust";//No I18n

                    KMException cex = null;
                    // Each generateCertificate call consumes one certificate from the buffered
                    // stream until no bytes remain.
                    while (bis.available() > 0) {

                        Certificate cert = cf.generateCertificate(bis);

                        // A certificate outside its validity period is logged and still added, so
                        // a trust store holding one expired certificate keeps working.
                        try {
                            checkCertificateValidity(cert);
                        } catch(KMException e) {
                            certCount = certCount + 1;
                            cex = e;
                            log.error("One of the certificate in TrustStore is expired : +" + cex.getMessage());
                        }

                        // Aliases run "rkm_trust", "rkm_trust1", "rkm_trust2", and so on in file
                        // order.
                        keyStore.setCertificateEntry(i == 0 ? defaultAlias : defaultAlias + i, cert);
                        ++i;
                    }

                    // Throws only when every certificate failed its validity check. Three
                    // certificates with one expired gives a store of three, two of two expired
                    // throws the last error, and an empty file returns an empty keystore.
                    if(certCount == i && cex != null)
                        throw cex;

                    return keyStore;
                }
            }
        } catch (Exception e) {
            if (!quiet)  {

                if(!serverStore) {
                    log.error("1.1.1.2.3 1.3: Error loading client credentials from file, " + e.getMessage() + ": res.file.name[0]=" + ksFile);
                } else {
                    log.error("1.1.1.2.3 1.5: Error loading server certificate from file, " + e.getMessage() + ": res.file.name[0]=" + ksFile);
                }
            }
            throw new KMException(e.getMessage());
        } finally{

            // Closing bis also closes the fis beneath it, so fis is closed directly only when bis
            // was never created.
            try
            {
                if (in != null) {
                    in.close();
                }
                if (bis != null)
                {
                    bis.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Exception ioe) {}
        }
    }

    /**
     * Used by reloadKeyStores. Unlike loadKeyStoreFromFile, the file extension decides the format:
     * .cer, .der and .pem files are certificate lists accepted only with a null password, and
     * everything else is opened as a keystore.
     */
    private static KeyStore loadKeyStore(String ksFile, char[] password , boolean quiet) throws KMException {

        boolean isCacert = password == null;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileInputStream in = null;
        try
        {
            ksFile = ksFile.trim();
            String ksFileLow = ksFile.toLowerCase();

            if(!(ksFileLow.endsWith(".cer") || ksFileLow.endsWith(".der") || ksFileLow.endsWith(".pem")))
            {
                // Unlike loadKeyStoreFromFile, the keystore type is looked up from the file name
                // in its original case.
                KeyStore ks = KeyStore.getInstance(KeyStorePersister.keyStoreType(ksFile));

                in = new FileInputStream(ksFile);
                ks.load(in, password);
                return ks;
            } else {
                if (!isCacert) {
                    throw new KMException("Invalid client credentials format");
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                keyStore.load(null, null);

                fis = new FileInputStream(ksFile);

                bis = new BufferedInputStream(fis);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                int i = 0;
                int certCount = 0;
                String defaultAlias = "rkm_trust";//No I18n

                KMException cex = null;
                while (bis.available() > 0) {

                    Certificate cert = cf.generateCertificate(bis);

                    try {
                        checkCertificateValidity(cert);
                    } catch(KMException e) {
                        certCount = certCount + 1;
                        cex = e;
                        log.error("One of the certificate in TrustStore is expired : +" + cex.getMessage());
                    }

                    keyStore.setCertificateEntry(i == 0 ? defaultAlias : defaultAlias + i, cert);
                    ++i;
                }

                // Same rule as loadKeyStoreFromFile: the error is thrown only when every
                // certificate in the file is outside its validity period.
                if(certCount == i && cex != null)
                    throw cex;

                return keyStore;
            }
        } catch (Exception e) {
            if (!quiet)  {
                if (isCacert) {
                    log.error("1.1.1.2.3 1.5: Error loading server certificate from file, " + e.getMessage() + ": res.file.name[0]=" + ksFile);
                } else {
                    log.error("1.1.1.2.3 1.3: Error loading client credentials from file, " + e.getMessage() + ": res.file.name[0]=" + ksFile);
                }
            }
            // Unlike loadKeyStoreFromFile, the original exception is kept as the cause.
            throw new KMException("Error loading KeyStore", e);
        } finally{

            try
            {
                if (in != null) {
                    in.close();
                }
                if (bis != null)
                {
                    bis.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Rejects a blank host, a port outside 1 to 65535 and a null properties object. The keystore
     * checks apply only when auto-enroll is not configured.
     */
    private void validateArguments(String host, int port, KeyStore clientKS,
            char[] clientKSPassword, KeyStore serverKS, char[] cachePassword, Properties properties) {

        if (host == null || host.length() == 0) {

            throw new IllegalArgumentException("The host parameter must not be null.");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Server port number must be between 1 and 65535.");
        }
        if (properties == null) {
            throw new IllegalArgumentException("The properties parameter must not be null.");
        }

        boolean isAutoEnroll = autoEnrollEnabled(properties);
        if (!isAutoEnroll)
        {
            if (clientKS == null) {
                throw new IllegalArgumentException("The clientKS parameter must not be null.");
            }

            if (clientKSPassword == null || clientKSPassword.length == 0) {
                throw new IllegalArgumentException("The clientKSPassword parameter must not be null or empty.");
            }
            if (serverKS == null) {
                throw new IllegalArgumentException("The serverKS parameter must not be null.");
            }
        }
        // A null cache password is allowed here, but an empty array is rejected.
        if (cachePassword != null && cachePassword.length == 0) {
            throw new IllegalArgumentException("The cache password cannot be empty");
        }
    }

    /**
     * Defaults: connect timeout 10000, read timeout 5000, 3 request retries, retry delay 5000, no
     * proxy host and TLS version "TLSv1.2". Any non-numeric value becomes a KMException.
     */
    private void loadTimeouts(Properties properties) throws KMException{

        try {
            String connectTimeoutStr = properties.getProperty("server.connect_timeout", "10000").trim(); //$NON-NLS-1$
            connectTimeout = Integer.parseInt(connectTimeoutStr);
            // Sets a JVM-wide system property, so this connect timeout becomes the default for URL
            // connections across the whole process, not just this client.
            System.setProperty("sun.net.client.defaultConnectTimeout", connectTimeoutStr);//No I18n

            readTimeout = Integer.parseInt(properties.getProperty("server.read_timeout", "5000").trim());//No I18n

            requestRetries = Integer.parseInt(properties.getProperty("server.request_retries", "3").trim());//No I18n

            retryDelay = Integer.parseInt(properties.getProperty("server.retry_delay", "5000").trim());//No I18n
            proxyHost = properties.getProperty("proxy.host", "").trim();//No I18n
            String proxyPortString = properties.getProperty("proxy.port", "0");//No I18n
            // A blank proxy.port is treated as 0 instead of failing to parse.
            proxyPortString = proxyPortString.trim().equals("") ? "0" : proxyPortString.trim();//No I18n
            proxyPort = Integer.parseInt(proxyPortString);
            tlsVersion = properties.getProperty("server.tls_version", "TLSv1.2").trim();//No I18n
            // Reads this.properties rather than the parameter; the constructor passes the same
            // object, so the two agree.
            validateHostname = isHostnameValidated(this.properties);
        } catch (NumberFormatException nfe) {
            throw new KMException("Configuration error: " + nfe.getMessage());
        }
    }

    private void loadCacheSettings(Properties properties) throws KMException {

        try {
            // Mode names are matched case-insensitively against NoCache, Memory and DiskAndMemory,
            // and cacheMode stays null for any other value so the check below rejects it.
            String cacheModeStr = properties.getProperty("cache.mode", "Memory").trim();//No I18n
            if(cacheModeStr.equalsIgnoreCase("NoCache")){//No I18n
                cacheMode = CacheMode.NO_CACHE;
            } else if(cacheModeStr.equalsIgnoreCase("Memory")){//No I18n
                cacheMode = CacheMode.MEMORY;
            } else if(cacheModeStr.equalsIgnoreCase("DiskAndMemory")){//No I18n
                cacheMode = CacheMode.DISK_AND_MEMORY;
            }
            if(cacheMode == null) {
                throw new IllegalArgumentException("Not supported cache mode " + cacheModeStr);
            }
            // Relies on the constructor having assigned cachePassword before this method runs.
            if(cacheMode ==  CacheMode.DISK_AND_MEMORY && this.cachePassword == null) {
                throw new IllegalArgumentException("Cache password cannot be null if disk cache is configured");
            }

            // Must be at least 1, default 100.
            cacheMaxKeys = Integer.parseInt(properties.getProperty("cache.max_keys", "100").trim());//No I18n
            if(cacheMaxKeys <= 0) {
                throw new IllegalArgumentException("cache.max_keys" + INVALID_POOL_SIZE_MESSAGE);//No I18n
            }

            protectWithDeactivatedKeys = Boolean.parseBoolean(properties.getProperty("pki.protect_with_deactivated_keys", "false").trim());//No I18n
            // Seconds parsed as int, then multiplied by 1000L in long arithmetic so large values
            // do not overflow int. The default 120 gives 120000 ms, and 0 or a negative value is
            // rejected.
            cacheMaxTimeToLive = Integer.parseInt(properties.getProperty("cache.max_time_to_live", "120").trim()) * 1000L;//No I18n
            if(cacheMaxTimeToLive <= 0) {
                throw new IllegalArgumentException("cache.max_time_to_live" + INVALID_POOL_SIZE_MESSAGE);//No I18n
            }

            cacheWriteDelay = Integer.parseInt(properties.getProperty("cache.write_delay", "30").trim()) * 1000L;//No I18n
            if(cacheWriteDelay <= 0) {
                throw new IllegalArgumentException("cache.write_delay" + INVALID_POOL_SIZE_MESSAGE);//No I18n
            }

            // Defaults to keycache.kmc and is stored as an absolute path.
            String cacheFileStr = properties.getProperty("cache.file", "keycache.kmc").trim();//No I18n
            cacheFile = new File(cacheFileStr ).getAbsoluteFile();

        } catch (NumberFormatException nfe) {
            throw new KMException("Configuration Error: " + nfe.getMessage());
        }
    }

    @Override
    public KeyStore getClientKeyStore() {
        return clientKeyStore;
    }

    @Override
    public char[] getKeyStorePassword() {
        return clientKeyStorePassword;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public String getServerHost() {
        return host;
    }
    @Override
    public int getServerPort() {
        return port;
    }
    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Rebuilds the cache settings in property form, dividing milliseconds back to seconds (120000
     * gives "120"); the mode is CacheMode.toString(), not necessarily the configured spelling.
     */
    @Override
    public Properties getCacheProperties() {
        Properties props = new Properties();
        props.put("cache.mode", getCacheModeName());//No I18n
        props.put("cache.max_keys", "" + cacheMaxKeys);//No I18n
        props.put("cache.max_time_to_live", "" + cacheMaxTimeToLive / 1000L);//No I18n
        props.put("cache.write_delay", "" + cacheWriteDelay / 1000L);//No I18n
        props.put("cache.file", cacheFile.getPath());//No I18n
        return props;
    }

    @Override
    public KeyStore getServerKeyStore() {
        return serverKeyStore;
    }
    @Override
    public String getCacheModeName() {
        return cacheMode.toString();
    }
    @Override
    public CacheMode getCacheMode() {
        return cacheMode;
    }
    @Override
    public int getCacheMaxKeys() {
        return this.cacheMaxKeys;
    }
    @Override
    public boolean isProtectWithDeactivatedKeys() {
        return protectWithDeactivatedKeys;
    }
    @Override
    public long getCacheTtl() {
        return cacheMaxTimeToLive;
    }
    @Override
    public long getCacheWriteDelay() {
        return cacheWriteDelay;
    }
    @Override
    public File getKeyCacheFile() {
        return cacheFile;
    }
    @Override
    public char[] getCachePassword() {
        return cachePassword;
    }
    @Override
    public CacheManager getCacheManager() {
        return this.cacheManager;
    }
    @Override
    public int getRequestRetries() {
        return this.requestRetries;
    }
    @Override
    public long getRetryDelay() {
        return this.retryDelay;
    }

    @Override
    public int getConnectTimeout() {
        return this.connectTimeout;
    }
    @Override
    public int getReadTimeout() {
        return this.readTimeout;
    }
    @Override
    public String getSslProtocol() {
        return this.tlsVersion;
    }

    @Override
    public KeyServerClient getKeyServerClient() {
        return this.keyServerClient;
    }

    @Override
    public String getIssuerName() {
        return issuerName;
    }
    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getIdentityName() {
        return identityName;
    }

    @Override
    public boolean isActMgmtEnabled() {
        return actMgmtEnabled;
    }

    @Override
    public long getActMgmtPollInterval() {
        return actMgmtPollInterval;
    }

    @Override
    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getClientIp() {
        return clientIp;
    }

    @Override
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    @Override
    public boolean isHighAvailability() {
        return highAvailability;
    }

    @Override
    public boolean isOriginInfoOptional() {
        return optionalOriginInfoInCiphertext;
    }

    @Override
    public boolean isAutoUpdateCertificate() {
        return autoUpdateCertificate;
    }

    @Override
    public String getAutoEnrollActivationCode() {
        return autoEnrollActivationCode;
    }


    @Override
    public String getAutoEnrollProfileName() {
        return autoEnrollProfileName;
    }


    @Override
    public String getClientKeyStoreFile() {
        return clientKeyStoreFile;
    }


    @Override
    public String getServerKeyStoreFile() {
        return serverKeyStoreFile;
    }


    @Override
    public String getRegistrationFile() {
        return registrationFile;
    }


    @Override
    public boolean isValidateHostname() {
        return validateHostname;
    }

    /**
     * The callback is consulted first and may return null, which reloadKeyStores checks; otherwise
     * KEYSTORE_PASSWORD comes from the store, and the lack of a store is an error.
     */
    private String getKeyStorePasswordValue() throws KMException {
        try {
            if (keyStorePasswordCallBack != null) {
                return keyStorePasswordCallBack.getKeyStorePassword();
            }

            if (this.store == null) {
                throw new KMException("Client keystore password is not available");
            }
            return (String) this.store.get("KEYSTORE_PASSWORD");
        } catch (ClientException c) {
            throw new KMException(c);
        }
    }

    /**
     * Re-reads both keystores from their configured files, then rebuilds the KeyServerClient and
     * the certificate fields that depend on them.
     */
    @Override
    public void reloadKeyStores() throws KMException {

        String value = getKeyStorePasswordValue();
        if (value == null) {
            throw new KMException("Client keystore password is not available");
        }
        // The keystore is loaded before the password field is replaced, so if loading throws, both
        // keep their old values.
        this.clientKeyStore = loadKeyStore(this.clientKeyStoreFile, value.toCharArray(), false);
        this.clientKeyStorePassword = value.toCharArray();
        // A null password lets loadKeyStore accept certificate files as a trust store.
        this.serverKeyStore = loadKeyStore(this.serverKeyStoreFile, null, false);
        // A new KeyServerClient is built only after both keystores have been replaced.
        this.keyServerClient = new KeyServerClient(this);
        // Runs last, so if the new keystore has no single leaf certificate this throws after both
        // keystores and the KeyServerClient have already been replaced.
        setCertificate(findLeafCertificate(this.clientKeyStore));
    }

    /**
     * The caller chooses the keystore type, and a null password is passed to load as null; any
     * failure is logged and wrapped with its cause.
     */
    public static KeyStore loadKeyStoreFromBytes(byte data[], String kspassword, String keyStoreType) throws KMException {

        BufferedInputStream bis = null;
        try
        {
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            bis = new BufferedInputStream(inStream);
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            char[] password = null;
            if (kspassword != null) {
                password = kspassword.toCharArray();
            }
            ks.load(bis, password);
            return ks;
        } catch (Exception e) {
            log.error("1.1.1.2.3 1.3: Error loading client credentials from callback, " + e.getMessage());
            throw new KMException("Error loading KeyStore", e);
        } finally {
            try
            {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Reloads the existing Store, or creates one from registrationFile; the PolicyManager is
     * rebuilt afterwards so it is constructed against the current store.
     */
    @Override
    public void reloadClientStore(Properties newProps) throws ClientException     {
        if (this.store == null) {
            this.store = new Store(registrationFile,newProps);
        } else {
            this.store.reload(newProps);
        }

        this.policy = new PolicyManager(this);
    }

    @Override
    public Store getClientStore() {
        return this.store;
    }

    @Override
    public PolicyManager getPolicyManager()     {
        return this.policy;
    }

    @Override
    public ClientID getClientId() throws KmcStatusException {
        // Read from the store only once; later store reloads do not refresh the cached value.
        if (this.clientId == null) {
            this.clientId = ClientID.fromStore(this.store);
        }
        return this.clientId;
    }

    @Override
    public Properties getConfigProperties() {
        return this.properties;
    }

    /**
     * Returns null for a missing or whitespace-only value, so "  abc " gives "abc" and "   " gives
     * null; callers rely on this to treat blank properties as unset.
     */
    private static String getTrimmedProperty(Properties properties, String propertyId) {
        String value = properties.getProperty(propertyId);
        if (value == null) {
            return null;
        }

        String returnValue = value.trim();
        if (returnValue.length() == 0) {
            return null;
        }

        return returnValue;
    }

    @Override
    public SecureRandom getIvSecureRandom() {
        return this.ivRandomGenerator;
    }

    @Override
    public SecureRandom getGeneralSecureRandom() {
        return this.generalRandomGenerator;
    }

    /**
     * Marks the properties as coming from the wrapper when the thread-id system property equals
     * the current thread's id (e.g. id 42 and value "42"), then clears the property so it applies
     * only once.
     */
    private static void applyThreadIdWrapper(Properties props) {

        String threadIdSet = System.getProperty(THREAD_ID_PROPERTY);
        if (("" + Thread.currentThread().getId()).equals(threadIdSet)) {
            props.setProperty(IS_15_WRAPPER_PROPERTY, "true");
            System.clearProperty(THREAD_ID_PROPERTY);
        }
    }

    private boolean isHostnameValidated(Properties settings)
    {

        String valStr = settings.getProperty("validate.hostname", "true");
        if (valStr == null) {
            return false;
        }
        // Boolean.valueOf is true only for "true" ignoring case, so any other value of
        // validate.hostname turns hostname validation off.
        return Boolean.valueOf(valStr).booleanValue();
    }

    @Override
    public boolean isRegistrationEnabled() {
        return this.registrationEnabled;
    }

    /**
     * Checks validity against the current time and wraps both the expired and the not-yet-valid
     * failure in KMException; the keystore loaders catch it and only log it unless every
     * certificate fails.
     */
    private static void checkCertificateValidity(Certificate cert)
            throws KMException {
        X509Certificate x509Cert = (X509Certificate) cert;
        try {
            x509Cert.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new KMException(e);
        }catch (CertificateNotYetValidException e) {
            throw new KMException(e);
        }
    }

    /**
     * Returns the key of the first entry whose certificate issuer and serial match those recorded
     * by setCertificate, unlocked with the current keystore password. Key recovery and algorithm
     * failures are thrown unchecked, and no match gives a KMException.
     */
    @Override
    public PrivateKey getPrivateKey() throws KMException {
        KeyStore keyStore = getClientKeyStore();
        String issuerDN = getIssuerName();
        BigInteger serial = getSerialNumber();
        Enumeration<String> aliases;
        try {
            aliases = keyStore.aliases();
        } catch (KeyStoreException kse) {
            throw new KMException("Client KeyStore corrupted", kse);
        }
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate certificate;
            try {
                certificate = keyStore.getCertificate(alias);
            } catch (KeyStoreException kse) {
                throw new KMException("Client KeyStore corrupted", kse);
            }
            if (certificate instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) certificate;
                String certIssuerDN = cert.getIssuerX500Principal().getName();
                BigInteger certSerial = cert.getSerialNumber();
                // Both issuer strings come from X500Principal.getName(), so the comparison uses a
                // single string form.
                if (issuerDN.equals(certIssuerDN) && serial.equals(certSerial)) {
                    try {
                        return (PrivateKey) keyStore.getKey(alias, getKeyStorePassword());
                    } catch (KeyStoreException kse) {
                        throw new KMException("Client KeyStore corrupted", kse);
                    } catch (NoSuchAlgorithmException nsae) {
                        throw new RuntimeException(nsae);
                    } catch (UnrecoverableKeyException uke) {
                        throw new RuntimeException(uke);
                    }
                }
            }
        }
        throw new KMException("Unable to get private key from Client KeyStore");
    }

    /**
     * Reads "<registration file>.state" as properties and returns true only when
     * client.lockbox_state is exactly "true". Any failure, including a missing file or an unset
     * registration property (which makes the path "null.state"), gives false.
     */
    private static boolean isLockboxStateSet(Properties props) {
        FileInputStream stateIn = null;
        boolean isSet = false;
        try {
            Properties stateProps = new Properties();
            String clientRegistrationFile = props.getProperty("client.registration_file");
            String stateFile = clientRegistrationFile + ".state";
            stateIn = new FileInputStream(stateFile);
            stateProps.load(stateIn);
            String isLockboxSet = stateProps.getProperty("client.lockbox_state");
            if ("true".equals(isLockboxSet)) {
                isSet = true;
            }
        } catch (Exception e) {
            isSet = false;
        }
        finally {
            if (stateIn != null) {
                try {
                    stateIn.close();
                } catch (IOException ioe) {
                    isSet = false;
                }
            }
        }
        return isSet;

    }

    private static  boolean isRegistrationRequested(Properties properties) {
        // Defaults to true, so registration is on unless explicitly disabled.
        return Boolean.parseBoolean(properties.getProperty("client.registration", "true").trim());//No I18n
    }

    public static boolean isAutoUpdateCertificateEnabled(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty("client.auto_update_certificate", "false").trim());//No I18n
    }

    private static boolean isLockboxEnabled(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty("client.lockbox", "false"));
    }

    /**
     * Because registration defaults to true, a store is required unless client.registration is
     * false and auto-enroll, lockbox, lockbox state and certificate auto-update are all off.
     */
    private static void markStoreRequired(Properties properties) {
        if (isRegistrationRequested(properties) || autoEnrollEnabled(properties) || isLockboxEnabled(properties)
                || isLockboxStateSet(properties) || isAutoUpdateCertificateEnabled(properties)) {
            properties.put("client.store_reqd", "true");
        }
    }

    private static boolean isStoreRequired(Properties properties) {
        // Read by createStore to decide whether to build a Store; the flag is set only by
        // markStoreRequired or directly in the configuration.
        return Boolean.parseBoolean(properties.getProperty("client.store_reqd", "false").trim());
    }

}
