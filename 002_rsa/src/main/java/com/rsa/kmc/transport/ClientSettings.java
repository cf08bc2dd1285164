/*
 * Declares the client configuration that the transport and cipher code read. It holds shared JCE
 * and JSSE provider objects, string defaults, and accessors for key stores, server and proxy
 * addresses, cache tuning, retries, timeouts, originator details and random sources. Interface
 * fields are implicitly public static final, so the two providers are built once when the
 * interface initializes, and every implementation and caller shares them. Defaults are stored as
 * text, so numeric ones such as "120" must be parsed before use.
 */
package com.rsa.kmc.transport;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.JsseProvider;
import com.rsa.kmc.ClientKeyStorePasswordCallBack;
import com.rsa.kmc.KMException;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.client.ClientID;
import com.rsa.kmc.core.client.Store;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Client configuration used by the transport and cipher classes.
 */
public interface ClientSettings
        {
    /**
     * These are created during interface initialization; a failure in either constructor makes
     * that initialization fail.
     */
    Provider jsafeProvider = new JsafeJCE();
    Provider jsseProvider = new JsseProvider();

    /**
     * String literals in interface fields are compile-time constants, so they are inlined into the
     * classes that use them. Changing one requires recompiling those classes.
     */
    String maxConnections = "100";
    String cacheEnabled = "false";
    String timeoutSeconds = "120";
    String refreshIntervalSeconds = "30";
    String keyCacheFileName = "keycache.kmc";
    String maxAttempts = "3";
    String retryDelayMillis = "5000";
    String connectTimeoutMillis = "10000";
    String readTimeoutMillis = "5000";

    String tlsProtocol = "TLSv1.2";
    String defaultProxyHost = "";
    String defaultProxyPort = "0";

    String randomAlgorithm = "HMACDRBG256";
    String prngAlgorithm = "HMACDRBG256";

    String debugEnabled = "false";
    String strictMode = "false";
    String sslDebug = "false";

    String auditEnabled = "false";
    /**
     * "20 m" has a space and a unit letter, so it does not parse as a plain integer.
     */
    String logRotationSize = "20 m";

    String cacheSizeLimit = "15";
    String hostnameCheck = "false";
    String persistentCache = "true";


    void close() throws KMException;

    KeyStore getClientKeyStore();

    char[] getKeyStorePassword();

    X509Certificate getCertificate();

    String getServerHost();

    int getServerPort();

    String getProxyHost();

    int getProxyPort();

    Properties getCacheProperties();

    KeyStore getServerKeyStore();

    String getCacheModeName();

    /**
     * This is the same CacheMode type that KeyCacheHandler switches on: DISK_AND_MEMORY, MEMORY,
     * or anything else.
     */
    CacheMode getCacheMode();

    int getCacheMaxKeys();

    boolean isProtectWithDeactivatedKeys();

    long getCacheTtl();

    long getCacheWriteDelay();

    File getKeyCacheFile();

    char[] getCachePassword();

    CacheManager getCacheManager();

    int getRequestRetries();

    long getRetryDelay();

    int getConnectTimeout();

    int getReadTimeout();

    KeyServerClient getKeyServerClient();

    String getIssuerName();

    BigInteger getSerialNumber();

    String getAppName();

    String getIdentityName();

    OriginatorInfo getOriginatorInfo();

    /**
     * This setter, with setHostName and setClientIp, is one of the three setters declared here, so
     * the originator details, host name and client address can change after an implementation is
     * built.
     */
    void setOriginatorInfo(OriginatorInfo originationInfo);

    boolean isActMgmtEnabled();

    long getActMgmtPollInterval();

    boolean isAutoEnroll();

    void setHostName(String hostName);

    void setClientIp(String clientIp);

    String getHostName();

    String getClientIp();

    boolean isHighAvailability();

    boolean isAutoUpdateCertificate();

    String getAutoEnrollActivationCode();

    String getAutoEnrollProfileName();

    String getClientKeyStoreFile();

    String getServerKeyStoreFile();

    String getRegistrationFile();

    String getSslProtocol();

    boolean isValidateHostname();

    boolean isRegistrationEnabled();

    void reloadKeyStores() throws KMException;

    Store getClientStore();

    PolicyManager getPolicyManager();

    /**
     * Declares the same KmcStatusException that ClientID.fromStore throws when the client store
     * holds no client id.
     */
    ClientID getClientId() throws KmcStatusException;

    void reloadClientStore(final Properties props) throws ClientException;

    Properties getConfigProperties();

    SecureRandom getIvSecureRandom();

    SecureRandom getGeneralSecureRandom();

    boolean isOriginInfoOptional();

    ClientKeyStorePasswordCallBack getPasswordCallback();

    PrivateKey getPrivateKey() throws KMException;

}
