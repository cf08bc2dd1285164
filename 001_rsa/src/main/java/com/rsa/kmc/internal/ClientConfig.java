/*
 * Turns Properties plus passwords into the client configuration that the key manager client and
 * key cache read through the getters below. The create and createFromFile methods resolve the
 * passwords, port and host, load the client key store and server trust certificates, and then call
 * the constructor. The constructor validates, copies the passwords, parses cache settings and then
 * connection settings, and only then builds the KeyManagerClient and KeyCacheHandler from this
 * object. It then finds the single leaf certificate of the client key store and records its issuer
 * and serial. refresh flushes the cache and wipes the stored password copies.
 */
package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.util.Overwrite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Client configuration built from Properties and passwords. It holds the server connection
 * settings, the cache settings, the client key store and the server trust store. It also owns the
 * KeyManagerClient and KeyCacheHandler created from it. The password arrays are copied, so refresh()
 * overwrites only this object's copies.
 */
public class ClientConfig implements KeyCacheConfig {

    private static Logger log = LoggerFactory.getLogger();

    private static final String SPEC_VERSION_PROPERTY =
        "java.specification.version";

    private static final String MUST_BE_POSITIVE_SUFFIX =
        " must be a positive number.";

    /**
     * Computed once in the static block; when true, loadConnectionSettings rejects a configured
     * proxy.
     */
    private static final boolean isJdk14;

    /*
     * Log-related fields
     */
    private String certIssuer;
    private String certSerial;

    /*
     * General parameters
     */
    private CacheMode cacheMode;
    private int maxKeys;
    /**
     * Both maxTimeToLive and writeDelay hold milliseconds, converted from the seconds given in the
     * properties.
     */
    private long maxTimeToLive;
    private long writeDelay;
    private File cacheFile;

    /*
     * Certificate details
     */
    private final String serverHost;
    private final int serverPort;
    private final KeyStore clientKeyStore;
    /**
     * Private copy of the caller's array, returned as is by getTrustStorePassword and wiped by
     * refresh.
     */
    private final char[] clientKeyStorePassword;
    private final KeyStore serverKeyStore;

    /**
     * Null means no cache password; loadCacheSettings rejects that when the mode is DiskAndMemory.
     */
    private final char[] cachePassword;

    private final KeyCacheHandler keyCache;

    /*
     * Connection parameters
     */
    private int requestRetries;
    private long retryDelay;
    private int connectTimeout;
    private int readTimeout;
    private String proxyHost;
    private int proxyPort;

    /*
     * Operational connection
     */
    private final KeyManagerClient session;

    static {
        // Any version string that begins with "1.4" sets the flag, for example "1.4" or "1.4.2".
        final String version = System.getProperty(SPEC_VERSION_PROPERTY);
        isJdk14 = version.startsWith("1.4");
    }

    /**
     * The order matters. Arguments are validated and the passwords are copied before the settings
     * are loaded. All settings are loaded before KeyManagerClient and KeyCacheHandler receive this
     * object. KeyCacheHandler reads getConfigurator() to pick its backend.
     */
    public ClientConfig(final String host, final int port, final KeyStore clientKS, final char[] clientKSPassword,
            final KeyStore serverKS, final char[] cachePassword, final Properties properties) throws KMException {
        // Runs before any field is assigned, so a rejected call never clones a password.
        validateArguments(host, port, clientKS, clientKSPassword,
                serverKS, cachePassword, properties);
        this.serverHost = host;
        this.serverPort = port;
        this.clientKeyStore = clientKS;
        this.clientKeyStorePassword = clientKSPassword.clone();
        this.serverKeyStore = serverKS;
        this.cachePassword = (cachePassword != null) ? cachePassword.clone() : null;

        // cachePassword must already be assigned, because loadCacheSettings checks it. cacheMode
        // must be set before KeyCacheHandler is built.
        loadCacheSettings(properties);
        loadConnectionSettings(properties);
        session = new KeyManagerClient(this);
        keyCache = new KeyCacheHandler(this);
        // Runs after the session and cache handler are built, so a key store without exactly one
        // leaf certificate fails the constructor only after both exist.
        final X509Certificate clientCert = findLeafCertificate(clientKS);
        cacheCertificateInfo(clientCert);
        // The issuer and serial fields are filled whether or not info logging is on, because
        // getHostName and getDataDir return them.
        if (log.isInfoEnabled()) {
            logCertificate(clientCert);
            logServerCertificates(serverKS);
        }
    }

    /**
     * Fills in missing inputs from the properties, loads both key stores and then leaves the
     * remaining checks to the constructor. An explicit password argument wins over its property.
     * When cacheAlgInUse is true, a null cachePassword stays null because cache.password is not
     * read.
     */
    public static KeyCacheConfig create(char[] cachePassword,
            final char[] clientKeyStorePasswordScalar,
            final Properties properties,
            final boolean cacheAlgInUse)
    throws KMException {
        try {
            // Validate arguments;
            if (properties == null) {
                throw new IllegalArgumentException("The properties " +
                    "parameter must not be null.");
            }

            // Check for missing passwords
            char[] clientKeyStorePassword = clientKeyStorePasswordScalar;
            if (clientKeyStorePassword == null) { // Check for password in props
                final String clientKSPassword =
                    properties.getProperty("pki.client_keystore_password");
                if (clientKSPassword != null) {
                    // The value is trimmed, so a blank property gives an empty array, which
                    // validateArguments then rejects.
                    clientKeyStorePassword = clientKSPassword.trim().toCharArray();
                }
            }

            if (clientKeyStorePassword == null) {
                throw new IllegalArgumentException(
                    "Property pki.client_keystore_password client keystore password must be specified.");
            }

            if (cachePassword == null && !cacheAlgInUse) { // Check for password in props
                final String clientInTwoKeySource =
                    properties.getProperty("cache.password");
                if (clientInTwoKeySource != null) {
                    cachePassword = clientInTwoKeySource.trim().toCharArray();
                }
            }

            // Extract and validate the KM server port.
            final String portAsString = properties
                .getProperty("server.port", "0").trim();
            // A missing server.port defaults to "0", which passes here but fails the 1 to 65535
            // check in validateArguments. A value such as "abc" raises NumberFormatException,
            // which is turned into a KMException below.
            if (portAsString.length() == 0) {
                throw new IllegalArgumentException("Property server.port "
                    + "config value for port has to be provided");
            }
            final int port = Integer.parseInt(portAsString);

            // Load clientKeyStore
            final String clientKSFileName =
                properties.getProperty("pki.client_keystore_file");
            if (clientKSFileName == null) {
                throw new IllegalArgumentException("Property " +
                    "pki.client_keystore_file client KeyStore file name must be specified");
            }

            // The client store is loaded with a password, so loadKeyStore requires a key store
            // file here; a .cer, .der or .pem name is refused.
            final KeyStore clientKS =
                loadKeyStore(clientKSFileName, clientKeyStorePassword);

            // Load serverTrustKeyStore
            final String serverKSFileName =
                properties.getProperty("pki.server_keystore_file");
            if (serverKSFileName == null) {
                throw new IllegalArgumentException("Property " +
                "pki.server_keystore_file server KeyStore file name must be specified");
            }

            // A null password lets loadKeyStore read a .cer, .der or .pem file as a set of trusted
            // certificates; other files are loaded as a key store with a null password.
            final KeyStore serverKS = loadKeyStore(serverKSFileName, null);

            // Get the host of the key manager server.
            final String hostAsString =
                properties.getProperty("server.host");
            if (hostAsString == null) {
                throw new IllegalArgumentException(
                    "Property server.host config value for host name or host IP " +
                    "address must be specified");
            }
            final String host = hostAsString.trim();

            return new ClientConfig(host, port, clientKS, clientKeyStorePassword, serverKS, cachePassword, properties);
        } catch (final NumberFormatException e) {
            throw new KMException("Configuration error: " + e.getMessage());
        }
    }

    /**
     * Picks the client's own certificate, the one whose subject DN is not the issuer DN of any
     * X.509 certificate in the store. For a store holding leaf L issued by CA, and CA self-signed,
     * the issuer set is {CA}; L's subject is absent, so L is returned. A store with one
     * certificate returns it without this check. Two different certificates that pass the test
     * raise an error, and so does a store in which every subject is also an issuer.
     */
    private static X509Certificate findLeafCertificate(final KeyStore ks) throws KMException {
        X509Certificate uniqueLeafCert = null;
        try {
            // Issuer DNs of all certificates in the key store
            final Set issuers = new HashSet();

            // Collect all X.509 certificates in the key store
            final Enumeration aliases = ks.aliases();
            final List certs = new ArrayList();
            while (aliases.hasMoreElements()) {
                final Certificate cert = ks.getCertificate((String)aliases.nextElement());
                if (cert instanceof X509Certificate) {
                    certs.add(cert);
                }
            }

            if (certs.size() == 0) {
                throw new KMException("No X509 certificate in Client KeyStore");
            }

            if (certs.size() == 1) {
                return (X509Certificate) certs.iterator().next();
            }

            // Collect issuers
            Iterator it = certs.iterator();
            while (it.hasNext()) {
                final X509Certificate cert = (X509Certificate) it.next();
                issuers.add(cert.getIssuerDN().toString());
            }

            // There should be only one subject which is not an issuer
            it = certs.iterator();
            while (it.hasNext()) {
                final X509Certificate cert = (X509Certificate) it.next();
                if (!issuers.contains(cert.getSubjectDN().toString())) {
                    // The same certificate stored under two aliases has an equal serial and
                    // issuer, so it counts once instead of as a second leaf.
                    if (uniqueLeafCert != null
                        && !(cert.getSerialNumber().equals(uniqueLeafCert.getSerialNumber())
                            && cert.getIssuerDN().toString().equals(uniqueLeafCert.getIssuerDN().toString()))) {
                        throw new KMException("More than one leaf certificate in Client KeyStore");
                    }
                    uniqueLeafCert = cert;
                }
            }
            if (uniqueLeafCert == null) {
                throw new KMException("No leaf certificate in Client KeyStore");
            }
        } catch (final KeyStoreException e) {
            // The KeyStoreException is not attached to the new exception.
            throw new KMException("Client KeyStore corrupted");
        }

        return uniqueLeafCert;
    }


    private void cacheCertificateInfo(final X509Certificate cert) throws KMException {
        // BigInteger.toString gives the serial in decimal.
        certSerial = cert.getSerialNumber().toString();
        certIssuer = cert.getIssuerDN().toString();

    }

    /**
     * Reads the fields set by cacheCertificateInfo, so it must be called after that method.
     */
    private void logCertificate(final X509Certificate cert) {
        final StringBuffer message = new StringBuffer(64);
        message.append("1.1.1.2.3 1.2: Loaded client certificate: ");
        message.append("res.cert.issuer[0]=");
        message.append(certIssuer);
        message.append(", res.cert.serial[0]=");
        message.append(certSerial);
        log.info(message.toString());
    }

    /**
     * Builds one info line with indexed pairs, for example issuer[0], serial[0], issuer[1],
     * serial[1], for the X.509 certificates in the trust store.
     */
    private void logServerCertificates(final KeyStore ks) throws KMException {
        final StringBuffer message = new StringBuffer(64);
        message.append("1.1.1.2.3 1.4: Loaded server certificate");

        int count = 0;
        try {
            final Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = (String)aliases.nextElement();
                final Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    final X509Certificate x509 = (X509Certificate)cert;
                    if (count > 0) {
                        message.append(", ");
                    }

                    message.append("res.cert.issuer[");
                    message.append(count);
                    message.append("]=");
                    message.append((x509).getIssuerDN().getName());

                    message.append(", res.cert.serial[");
                    message.append(count);
                    message.append("]=");
                    message.append((x509).getSerialNumber().toString());
                }
                // The index advances for every alias, so it follows the alias's position in the
                // enumeration.
                count++;
            }
        } catch (KeyStoreException e) {
            throw new KMException(e);
        }

        log.info(message.toString());
    }

    /**
     * The password must be non-empty before the file is read. Because cacheAlgInUse is passed as
     * true, cache.password in the file is ignored, and the cachePassword argument is the only
     * source.
     */
    public static KeyCacheConfig createFromFile(final char[] clientKeyStorePassword,
            final char[] cachePassword,
            final String configFile) throws KMException {
        if (clientKeyStorePassword == null || clientKeyStorePassword.length == 0) {
            throw new IllegalArgumentException(
                "The client key store password cannot be null or empty"
                );
        }

        final Properties props = loadProperties(configFile);

        return ClientConfig.create(cachePassword, clientKeyStorePassword, props, true);
    }

    /**
     * Flushing runs first, so anything the flush reads through this object still sees the original
     * passwords. After the flush, the overwritten arrays are what the password getters return.
     */
    public void refresh() throws KMException {
        keyCache.flush();
        Overwrite.overwrite(clientKeyStorePassword);
        Overwrite.overwrite(cachePassword);
    }

    /**
     * The stream is closed in the finally block even when parsing fails, and any IOException,
     * including a missing file, becomes a KMException.
     */
    private static Properties loadProperties(final String configFile) throws KMException {
        if (configFile == null) {
            throw new IllegalArgumentException("A Configuration file has to be provided.");
        }

        try {
            final Properties props = new Properties();
            final FileInputStream in = new FileInputStream(configFile);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            return props;
        } catch (final IOException e) {
            throw new KMException("Unable to load configuration file.", e);
        }
    }

    /**
     * The password decides the mode. With a password the file must be a key store. With no
     * password, a certificate file becomes an in-memory trust store. A certificate file with a
     * password is refused.
     */
    private static KeyStore loadKeyStore(String fileName, final char[] password) throws KMException {
        final boolean noPassword = (password == null);
        try {
            fileName = fileName.trim();

            final String ks = fileName.toLowerCase();
            // The suffix test uses the lower-cased name, so "Server.PEM" also counts as a
            // certificate file.
            final boolean isCertFile = ks.endsWith(".cer") || ks.endsWith(".der") || ks.endsWith(".pem");

            KeyStore keyStore = null;

            if (!isCertFile) {
                keyStore = KeyStore.getInstance(keyStoreType(fileName));
                final FileInputStream fis = new FileInputStream(fileName);
                try {
                    keyStore.load(fis, password);
                } finally {
                    fis.close();
                }
            } else if (noPassword) {
                // Starts from an empty key store of the platform default type, so certificate
                // entries can be added to it.
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                final FileInputStream fis_inp = new FileInputStream(fileName);
                final BufferedInputStream bis_inp = new BufferedInputStream(fis_inp);

                final CertificateFactory CF = CertificateFactory.getInstance("X.509");
                final String baseAlias = "rkm_trust";
                int n_cert = 0;
                try {
                    // Reads certificates one after another while bytes remain. A file with three
                    // certificates gives the aliases rkm_trust, rkm_trust1 and rkm_trust2.
                    while (bis_inp.available() > 0) {
                        final Certificate t_cert = CF.generateCertificate(bis_inp);
                        keyStore.setCertificateEntry(
                            n_cert == 0 ? baseAlias : baseAlias + n_cert, t_cert
                        );
                        n_cert++;
                    }
                } finally {
                    bis_inp.close();
                }
            } else {
                // Caught by the handler below, which logs it and wraps it like any other load
                // error.
                throw new KMException("Invalid client credentials format");
            }

            return keyStore;
        } catch (final Exception e) {
            // The log text depends on whether a password was given: with a password it reports
            // client credentials, without one the server certificate. The name logged is the
            // trimmed one.
            if (!noPassword) {
                log.error("1.1.1.2.3 1.3: Error loading client credentials from file, "
                    + e.getMessage() + ": res.file.name[0]=" + fileName);
            } else {
                log.error("1.1.1.2.3 1.5: Error loading server certificate from file, "
                    + e.getMessage() + ": res.file.name[0]=" + fileName);
            }
            throw new KMException("Error loading KeyStore", e);
        }
    }

    /**
     * Only a name ending in ".jks" selects JKS; every other name, whatever its suffix, is loaded
     * as PKCS12.
     */
    private static String keyStoreType(final String fileName) {
        if (fileName.endsWith(".jks")) {
            return "JKS";
        } else {
            return "PKCS12";
        }
    }

    /**
     * A null cache password is allowed and means no disk cache password; an empty one is rejected.
     * Port 0, for example from a missing server.port, fails the range check.
     */
    private static void validateArguments(final String host, final int port,
        final KeyStore clientKS, final char[] clientKSPassword,
        final KeyStore serverKS, final char[] cachePassword,
        final Properties props) {
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("The host parameter must not be null.");
        }

        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException(
                "Server port number must be between 1 and 65535.");
        }

        if (clientKS == null) {
            throw new IllegalArgumentException("The clientKS parameter must not be null.");
        }

        if (clientKSPassword == null || clientKSPassword.length == 0) {
            throw new IllegalArgumentException("The clientKSPassword parameter must not be null or empty.");
        }

        if (serverKS == null) {
            throw new IllegalArgumentException("The serverKS parameter must not be null.");
        }

        if (props == null) {
            throw new IllegalArgumentException("The properties " +
                "parameter must not be null.");
        }

        if (cachePassword != null && cachePassword.length == 0) {
            throw new IllegalArgumentException("The cache password cannot be empty");
        }
    }

    /**
     * Defaults are 10000 ms to connect, 5000 ms to read, 3 retries and 5000 ms between retries.
     * Only number errors are converted to KMException; the proxy check's IllegalArgumentException
     * passes through.
     */
    private void loadConnectionSettings(final Properties props) throws KMException {
        try {
            // Timeout.
            final String connectTimeoutAsString = props.getProperty("server.connect_timeout",
                    "10000").trim();
            connectTimeout = Integer.parseInt(connectTimeoutAsString);
            // This system property applies to the whole JVM, not only to this client, and it is
            // set from the trimmed text as given.
            System.setProperty("sun.net.client.defaultConnectTimeout", connectTimeoutAsString);

            // Socket timeout
            final String readTimeoutAsString = props.getProperty("server.read_timeout", "5000").trim();
            readTimeout = Integer.parseInt(readTimeoutAsString);

            // Request retries
            final String requestRetriesAsString =
                props.getProperty("server.request_retries","3").trim();
            requestRetries = Integer.parseInt(requestRetriesAsString);

            // Retry delay
            final String retryDelayAsString = props.getProperty("server.retry_delay", "5000").trim();
            // Parsed as an int and then widened, so a value above Integer.MAX_VALUE fails as a
            // configuration error.
            retryDelay = Integer.parseInt(retryDelayAsString);

            // Proxy support
            proxyHost = props.getProperty("proxy.host", "").trim();
            String tmpProxyPortAsString =
                props.getProperty("proxy.port", "0");
            // A blank proxy.port is treated as "0", which means no proxy port.
            tmpProxyPortAsString = (tmpProxyPortAsString.trim().equals("")) ?
                "0" : tmpProxyPortAsString.trim();

            // Basic validation of Proxy Host:Port
            proxyPort = Integer.parseInt(tmpProxyPortAsString);
            // A proxy counts as configured only when both the host and a nonzero port are set;
            // only then does the version check apply.
            if (!proxyHost.equals("") && proxyPort != 0) {
                if (isJdk14) {
                    throw new IllegalArgumentException(
                        "Proxy Support is not available under JDK 1.4.");
                }
            }
        } catch (final NumberFormatException e) {
            throw new KMException("Configuration error: " + e.getMessage());
        }
    }

    // Cache Properties
    private void loadCacheSettings(final Properties props) throws KMException {
        try {
            // The caching mode.
            final String cacheModeAsString = props.getProperty("cache.mode",
                "Memory").trim();
            // Names are matched case-insensitively, so "diskandmemory" selects DISK_AND_MEMORY;
            // any other name is rejected just below.
            if (cacheModeAsString.equalsIgnoreCase("NoCache"))
                cacheMode = CacheMode.NO_CACHE;
            else if(cacheModeAsString.equalsIgnoreCase("Memory"))
                cacheMode = CacheMode.MEMORY;
            else if(cacheModeAsString.equalsIgnoreCase("DiskAndMemory"))
                cacheMode = CacheMode.DISK_AND_MEMORY;
            else
                cacheMode = null;
            if (cacheMode == null)
                throw new IllegalArgumentException(
                    "Not supported cache mode " + cacheModeAsString);
            else if(cacheMode == CacheMode.DISK_AND_MEMORY && cachePassword == null)
                throw new IllegalArgumentException("Cache password cannot be null if disk cache is configured");

            // Maximum number of keys.
            final String numOfKeysAsString = props.getProperty("cache." + "max_keys", "100")
                .trim();
            maxKeys = Integer.parseInt(numOfKeysAsString);
            if (maxKeys <= 0) {
                throw new IllegalArgumentException("cache." + "max_keys"
                    + MUST_BE_POSITIVE_SUFFIX);
            }

            // Maximum time to live for cached keys.
            final String timeToLiveAsString =
                props.getProperty("cache." + "max_time_to_live", "120").trim();
            // The multiplication uses long arithmetic, so the default "120" gives 120000 and a
            // large value such as "3000000" gives 3000000000 without int overflow. Zero or
            // negative input is rejected.
            maxTimeToLive = Integer.parseInt(timeToLiveAsString) * 1000L;
            if (maxTimeToLive <= 0) {
                throw new IllegalArgumentException("cache." + "max_time_to_live"
                    + MUST_BE_POSITIVE_SUFFIX);
            }

            // Write delay.
            final String writeDelayAsString =
                props.getProperty("cache." + "write_delay", "30").trim();
            // The default "30" gives 30000 ms.
            writeDelay = Integer.parseInt(writeDelayAsString) * 1000L;
            if (writeDelay <= 0) {
                throw new IllegalArgumentException("cache." + "write_delay"
                    + MUST_BE_POSITIVE_SUFFIX);
            }

            // The name of the cache file
            final String cacheFileName =
                props.getProperty("cache." + "file", "keycache.kmc").trim();
            // A relative name such as the default keycache.kmc is resolved against the working
            // directory at construction time.
            cacheFile = new File(cacheFileName).getAbsoluteFile();

        } catch (final NumberFormatException e) {
            throw new KMException("Configuration Error: "+e.getMessage());
        }
    }

    // Accessory methods for key cache, connection and logging devices
    public KeyStore getTrustStore() {
        return clientKeyStore;
    }

    public char[] getTrustStorePassword() {
        // Returns the internal array itself, not a copy, so after refresh the caller sees the
        // overwritten contents.
        return clientKeyStorePassword;
    }

    public String getServerUrl() {
        // Returns the trimmed server.host value, or the host passed to the constructor.
        return serverHost;
    }

    public int getTimeout() {
        // Returns the server port that validateArguments checked to be between 1 and 65535.
        return serverPort;
    }

    public String getUsername() {
        return proxyHost;
    }

    public int getPort() {
        return proxyPort;
    }

    /*
     * Extra methods
     */
    public Properties getProperties() {
        // Rebuilds the cache settings as strings, dividing the milliseconds back into seconds, so
        // 120000 becomes "120". The file entry is the absolute path.
        final Properties props = new Properties();
        props.put("cache.mode", getAlias());
        props.put("cache.max_keys", ""+maxKeys);
        props.put("cache.max_time_to_live", ""+(maxTimeToLive/1000) /* millis to secs */);
        props.put("cache.write_delay", ""+(writeDelay/1000) /* millis to secs */ );
        props.put("cache.file", cacheFile.getPath());

        return props;
    }

    public KeyStore getKeyStore() {
        return serverKeyStore;
    }

    public String getAlias() {
        // Throws if cacheMode is null, which a successfully built object never has.
        return cacheMode.toString();
    }

    public CacheMode getConfigurator() {
        return this.cacheMode;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public long getMaxAge() {
        return maxTimeToLive;
    }

    public long getTimestamp() {
        return writeDelay;
    }

    public File getCacheFile() {
        return this.cacheFile;
    }

    public char[] getKeyStorePassword() {
        // Returns the stored cache password copy, which may be null, and is wiped by refresh.
        return cachePassword;
    }

    public KeyCacheHandler getHandler() {
        return this.keyCache;
    }

    // Connection
    public int getRetryCount() {
        return this.requestRetries;
    }

    public long getRetryDelay() {
        return this.retryDelay;
    }

    public int getThreadCount() {
        // Returns the connect timeout in milliseconds from server.connect_timeout.
        return this.connectTimeout;
    }
    public int getBufferSize() {
        // Returns the read timeout in milliseconds from server.read_timeout.
        return this.readTimeout;
    }

    public KeyManagerClient getKeyManager() {
        return session;
    }

    /*
     * Log accessories
     */

    // Certificate details
    public String getHostName() {
        // Returns the issuer DN of the client's leaf certificate.
        return certIssuer;
    }

    /**
     * Returns the leaf certificate's serial as a decimal string.
     */
    public String getDataDir() {
        return certSerial;
    }
}
