package com.rsa.kmc.internal;

import com.rsa.kmc.AccessDeniedException;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.Encrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMKeySpec;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

/**
 * Implementation of the KMContext interface, which gives the application access
 * to the Encrypter, MAC class and Decrypter class.
 */
public class KmcContextImpl implements KMContext {
    
    /**
     * Shared by the three getMac overloads and verifyMAC, so their null-argument messages stay
     * identical.
     */
    private static final String headerFormatMessage = "HeaderFormat has to be provided.";
    private static final String macMessage = "Mac has to be provided.";
    private static Logger logger = KmcLoggers.getAuditLogger();
    
    private final KeyManagerClient serverConnection;
    private final KeyCacheHandler keyCache;
    private final KeyCacheConfig config;
    /** Indicates whether this Context is open */
    private boolean open;
    
    /**
     * Lookup type codes. findInCache, findOnServer and lookupTypeName each switch on them, so a
     * new code must be added to all three.
     */
    private static final int LOOKUP_BY_ID = 0;
    private static final int LOOKUP_BY_ALIAS = 1;
    private static final int LOOKUP_BY_CLASS_NAME = 2;
    private static final int LOOKUP_BY_UUID = 3;

    /**
     *  Constructor. Sets up a KMContext using the specified configuration 
     *  
     * @param config the setup of this context
     * @throws KMException if the KM context cannot be created
     */
    public KmcContextImpl(KeyCacheConfig config) throws KMException {
        // Every other field comes from config, so it is checked before any of them is read.
        if (config == null) {
            throw new IllegalArgumentException("TestConfig is null");
        }
        serverConnection = config.getKeyManager();
        keyCache = config.getHandler();
        this.config = config;
        open = true;
    }
    
    /*
     * @see com.rsa.kmc.KMContext#close()
     */
    public synchronized void close() {
        // This only clears the flag. The cache and server connection are left as they are, and any
        // later call that passes through ensureOpen throws IllegalStateException.
        open = false;
    }
    
    /*
     * @see com.rsa.kmc.KMContext#createKey(com.rsa.kmc.KMKeySpec)
     */
    public KMKey createKey(KMKeySpec spec) throws KMException {
        if (spec == null) {
            throw new IllegalArgumentException("Key spec has to be provided");
        }
        ensureOpen();
        CachedKey newKey = null;
        // The activation date must be non-null, because getTime is called on it unconditionally.
        // Long.MAX_VALUE marks "no start date", and the spec's key state is sent instead.
        Date activationDate = spec.getActivationDate();
        byte[] keyData = spec.getKeyData();
        try {
            // Null or empty key data makes the server create the key material. Otherwise the
            // supplied bytes are uploaded along with the spec's digest.
            if (keyData != null && keyData.length > 0) {
                if (activationDate.getTime() != Long.MAX_VALUE) {
                    newKey = serverConnection.putKeyWithStartDate(
                            activationDate.getTime(), spec.getKeyClassName(),
                            spec.getKeyAliases(), keyData, spec.getKeyDigest(),
                            spec.getAttributes());
                } else {
                    newKey = serverConnection.putKeyWithState(spec
                            .getKeyState(), spec.getKeyClassName(), spec
                            .getKeyAliases(), keyData, spec.getKeyDigest(), spec
                            .getAttributes());
                }
            } else {
                if (activationDate.getTime() != Long.MAX_VALUE) {
                    newKey = serverConnection.createKeyWithStartDate(
                            activationDate.getTime(), spec.getKeyClassName(),
                            spec.getKeyAliases(), spec.getAttributes());
                } else {
                    newKey = serverConnection.createKeyWithState(
                            spec.getKeyState(), spec.getKeyClassName(), spec
                                    .getKeyAliases(), spec.getAttributes());
                }
            }
        } catch (KMException e) {
            // The failure is written to the audit log with the requested class name, and the
            // original exception is rethrown unchanged.
            StringBuffer msg = new StringBuffer("1.2.1.7 3.3: Error creating key, ");
            msg.append(e.getMessage());
            msg.append(": res.key.classname[0]=");
            msg.append(spec.getKeyClassName());
            appendCertDetails(msg);
            logger.error(msg.toString());            
            throw e;
        }
        if (newKey != null) {
            // The server's copy is cached so that later lookups of this key can be answered
            // without a round trip.
            keyCache.put(newKey);
        }
        // audit log entry
        if (logger.isInfoEnabled()) {
            StringBuffer msg = new StringBuffer();
            // A RAW key and any other format get different audit codes.
            if (newKey.getKeyFormat() == KeyFormat.RAW) {            
                msg.append("1.2.1.7 3.1: Created new key");
            } else {
                msg.append("1.2.1.7 3.2: Created new security object");
            }
            appendKeyDetails(msg, newKey);
            appendCertDetails(msg);
            logger.info(msg.toString());
        }
        return newKey;
    }

    /*
     * @see com.rsa.kmc.KMContext#getDecrypter()
     */
    public Decrypter getDecrypter() {
        ensureOpen();
        return new DecrypterImpl(this);
    }

    /*
     * @see com.rsa.kmc.KMContext#getDecrypter(java.security.Provider)
     */
    public Decrypter getDecrypter(Provider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("Provider has to be specified");
        }
        ensureOpen();
        return new DecrypterImpl(this, provider);
    }

    /*
     * @see com.rsa.kmc.KMContext#getDecrypter(java.lang.String)
     */
    public Decrypter getDecrypter(String providerName) {
        if (providerName == null) {
            throw new IllegalArgumentException("Provider name has to be specified");
        }
        ensureOpen();
        return new DecrypterImpl(this, providerName);
    }

    /*
     * @see com.rsa.kmc.KMContext#getKeyById(int)
     */
    public KMKey getKeyById(int keyId) throws KMException {
        ensureOpen();
        // The key ID is boxed because findKey and the cache and server lookups take the parameter
        // as an Object and cast it back by lookup type.
        return findKey(new Integer(keyId), LOOKUP_BY_ID);
    }

    /*
     * @see com.rsa.kmc.KMContext#getKeyByUUID(com.rsa.kmc.KMUUID)
     */
    public KMKey getKeyByUUID(KMUUID uuid) throws KMException {
        if (uuid == null) {
            throw new IllegalArgumentException("KM uuid has to be provided");
        }
        // There is no ensureOpen here, because findKey performs it. The same applies to the
        // class-name and alias lookups.
        return findKey(uuid, LOOKUP_BY_UUID);
    }

    /*
     * @see com.rsa.kmc.KMContext#getKeyByKeyClassName(java.lang.String)
     */
    public KMKey getKeyByKeyClassName(String name) throws KMException {
        if (name == null) {
            throw new IllegalArgumentException("Key class name has to be provided");
        }
        return findKey(name, LOOKUP_BY_CLASS_NAME);
    }

    /*
     * @see com.rsa.kmc.KMContext#getKeyByAlias(com.rsa.kmc.KeyAlias)
     */
    public KMKey getKeyByAlias(KeyAlias alias) throws KMException {
        if (alias == null) {
            throw new IllegalArgumentException("Key alias has to be provided");
        }
        return findKey(alias, LOOKUP_BY_ALIAS);
    }

    /*
     * @see com.rsa.kmc.KMContext#getMac(byte[], int, int)
     */
    public KMMac getMac(byte[] key, int offset, int length)
            throws KMException, InvalidKeyException, NoSuchAlgorithmException {
        if (key == null) {
            throw new IllegalArgumentException(macMessage);
        }
        return new KMMacImpl(this, key, offset, length);
    }

    /*
     * @see com.rsa.kmc.KMContext#getMac(byte[], int, int,
     *      java.security.Provider)
     */
    public KMMac getMac(byte[] key, int offset, int length,
            Provider provider) throws KMException, InvalidKeyException,
            NoSuchAlgorithmException {
        if (key == null) {
            throw new IllegalArgumentException(macMessage);
        }
        return new KMMacImpl(this, provider, key, offset, length);
    }

    /*
     * @see com.rsa.kmc.KMContext#getMac(byte[], int,
     *      int, java.lang.String)
     */
    public KMMac getMac(byte[] key, int offset, int length,
            String providerName) throws KMException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException {
        if (key == null) {
            throw new IllegalArgumentException(macMessage);
        }
        return new KMMacImpl(this, providerName, key, offset, length);
    }

    /*
     * @see com.rsa.kmc.KMContext#isOpen()
     */
    public synchronized boolean isOpen() {
        return open;
    }
    
    /*
     * @see com.rsa.kmc.KMContext#isServerAvailable()
     */
    public boolean isServerAvailable() {
        ensureOpen();
        try {
            // Only a reply equal to 42 counts as available. Any other value, or a KMException from
            // ping, reports the server as unavailable rather than throwing.
            return serverConnection.ping().intValue() == 42;
        } catch (KMException e) {
        }
        return false;
    }
    
    /*
     * @see com.rsa.kmc.KMContext#purgeCache()
     */
    public void purgeCache() {
        ensureOpen();
        // After this, every lookup goes to the server until keys are cached again.
        keyCache.clear();
    }
    
    /*
     * @see com.rsa.kmc.KMContext#purgeKeyFromCache(com.rsa.kmc.KMUUID)
     */
    public void purgeKeyFromCache(KMUUID keyUUID) {
        ensureOpen();
        keyCache.removeByUuid(keyUUID);
    }

    /*
     * @see com.rsa.kmc.KMContext#updateKey(com.rsa.kmc.KMKey)
     */
    public KMKey updateKey(KMKey key) throws KMException {
        if (key == null) {
            throw new IllegalArgumentException("Key has to be provided");
        }
        if (key.getUUID() == null) {
            throw new IllegalArgumentException("Key UUID has to be provided");
        }
        ensureOpen();
        // The key must be a CachedKey, or this throws ClassCastException. Only the change history
        // and the alias and attribute changes recorded on it are sent, not the whole key.
        CachedKey ck = (CachedKey)key;
        CachedKey newKey = null;
        try {
            newKey = serverConnection.updateKey(
                    ck.getUUID().toByteArray(),
                    ck.getChangeHistory(),
                    ck.getDeletedAliases(),
                    ck.getAddedAliases(),
                    ck.getDeletedAttributeNames(),
                    ck.getAddedAttributes(),
                    ck.getModifiedAttributes());
        } catch (KMException e) {
            StringBuffer msg = new StringBuffer("1.2.1.8 4.2: Error updating key, ");
            msg.append(e.getMessage());
            appendKeyDetails(msg, key);
            appendCertDetails(msg);
            logger.error(msg.toString());            
            throw e;
        }
        // The server's returned version replaces the cached entry, so later lookups see the
        // update.
        keyCache.put(newKey);
        if (logger.isInfoEnabled()) {
            StringBuffer msg = new StringBuffer("1.2.1.8 4.1: Updated key");
            appendKeyDetails(msg, key);
            appendCertDetails(msg);
            logger.info(msg.toString());
        }
        return newKey;
    }

    /*
     * @see com.rsa.kmc.KMContext#encrypt(java.lang.String, byte[])
     */
    public byte[] encrypt(String keyClassName, byte[] data) throws KMException {
        return encrypt(keyClassName, data, HeaderFormat.DEFAULT);
    }

    /*
     * @see com.rsa.kmc.KMContext#encrypt(java.lang.String, byte[],
     *      com.rsa.kmc.HeaderFormat)
     */
    public byte[] encrypt(String keyClassName, byte[] data,
            HeaderFormat headerFormat) throws KMException {
        if (data == null) {
            throw new IllegalArgumentException("No data to encrypt");
        }
        else if (data.length == 0) {
            // Empty input returns a new empty array without looking up a key or writing a header.
            return new byte[0];
        }
        if (headerFormat == null) {
            throw new IllegalArgumentException(headerFormatMessage);
        }
        // A null class name is rejected here with IllegalArgumentException. The lookup also
        // performs the open check.
        KMKey key = getKeyByKeyClassName(keyClassName);
        try {
            Encrypter e = key.getEncrypter();
            // Each call uses a freshly obtained Encrypter, so no cipher state is shared between
            // calls.
            e.init();
            e.setHeaderFormat(headerFormat);
            return e.doFinal(data, 0, data.length);
        } catch (IllegalBlockSizeException ibse) {
            // Checked JCE exceptions are wrapped so callers only have to handle KMException.
            throw new KMException(ibse);
        } catch (NoSuchAlgorithmException nsae) {
            throw new KMException(nsae);
        } catch (NoSuchPaddingException nspe) {
            throw new KMException(nspe);
        } catch (InvalidKeyException ike) {
            throw new KMException(ike);
        }
    }

    /*
     * @see com.rsa.kmc.KMContext#decrypt(byte[])
     */
    public byte[] decrypt(byte[] data) throws KMException {
        if (data == null) {
            throw new IllegalArgumentException("No data to decrypt");
        }
        else if (data.length == 0) {
            // Empty input is returned as an empty array without creating a Decrypter.
            return new byte[0];
        }
        try {
            // getDecrypter performs the open check before any decryption starts.
            return getDecrypter().doFinal(data, 0, data.length);
            
        } catch (BadPaddingException bpe) {
            throw new KMException(bpe);
        } catch (IllegalBlockSizeException ibse) {
            throw new KMException(ibse);
        }
    }


    /*
     * @see com.rsa.kmc.KMContext#computeMAC(java.lang.String, byte[])
     */
    public byte[] computeMAC(String keyClassName, byte[] data) throws KMException {
        return computeMAC(keyClassName, data, HeaderFormat.DEFAULT);
    }


    /*
     * @see com.rsa.kmc.KMContext#computeMAC(java.lang.String, byte[],
     *      com.rsa.kmc.HeaderFormat)
     */
    public byte[] computeMAC(String keyClassName, byte[] data,
            HeaderFormat headerFormat) throws KMException {
        if (headerFormat == null) {
            throw new IllegalArgumentException("HeaderFormat has to be provided.");
        }
        KMKey key = getKeyByKeyClassName(keyClassName);
        CachedKey ck = null;
        KMMac mac;
        try {
        	// A failed cast or MAC construction is reported as KMException. The data is passed to
        	// computeFinal unchecked.
        	ck = (CachedKey)key;
        	mac = new KMMacImpl(ck);            
        } catch (Exception e) {
            throw new KMException(e);
        }
        mac.setHeaderFormat(headerFormat);
        return mac.computeFinal(data);
    }


    /*
     * @see com.rsa.kmc.KMContext#verifyMAC(byte[], byte[])
     */
    public boolean verifyMAC(byte[] data, byte[] mac) throws KMException {
        if (mac == null) {
            throw new IllegalArgumentException(macMessage);
        }
        KMMac m = null;
        try {
            // This uses the same constructor as getMac, fed with the supplied MAC bytes. A
            // KMException passes through unchanged, and any other failure is wrapped.
            m = new KMMacImpl(this, mac, 0, mac.length);
        } catch (KMException e) {
            throw e;
        } catch (Exception e) {
            throw new KMException(e);
        }
        return m.verifyFinal(data);
    }

    /**
     * Ensures that this context is open.
     */
    private synchronized void ensureOpen() {
        if (!open) {
            throw new IllegalStateException("KMContext is not open");
        }
    }

    /**
     * Looks for the specified key, with the specified lookup parameter and
     * lookup type. The search is first done in the cache. If the key is not
     * found or its TTL has expired, the server is contacted. If the server
     * lookup fails and an expired cached key was found, that cached key is
     * returned instead.
     * 
     * @param param the lookup parameter. The Java type of this object is
     *            dependent on the <code>type</code> parameter.
     * @param type the lookup key type. This parameter is required to determine
     *            the lookup type when the key is retrieved from the server.
     * @return the key found in the cache or retrieved from the server
     * @throws KMException in a number of error cases - invalid lookup type, key
     *             not found or error accessing server.
     */
    private KMKey findKey(Object param, int type) throws KMException {
        // make sure the context is not closed
        ensureOpen();
        // A cached key is returned only while it is within its cache TTL. An expired entry is kept
        // in hand as a fallback for when the server fails.
        CachedKey key = findInCache(param, type);
        KMKey result = null;
        // if the key is valid, then return it
        if (key != null && !key.hasExceededCacheTTL()) {
            // audit log entry
            if (logger.isInfoEnabled()) {
                logAccess(type, key, ", res.key.source[0]=cache");
            }
            result = key;
        } else {
            try {
                CachedKey serverKey = findOnServer(param, type);
                // A non-cacheable key found by class name goes through update before put.
                if (type == LOOKUP_BY_CLASS_NAME && !serverKey.isCacheable()) {
                    this.keyCache.update(serverKey);
                }
                this.keyCache.put(serverKey);
                result = serverKey;
                // audit log entry
                if (logger.isInfoEnabled()) {
                    logAccess(type, serverKey, ", res.key.source[0]=server");
                }
            } catch (AccessDeniedException ade) {
                logAccessError(type, param, ade);
                if (type == LOOKUP_BY_CLASS_NAME) {
                    this.keyCache.removeByName((String)param);
                } else if (key != null) {
                    this.keyCache.removeByUuid(key.getUUID());
                }                
                throw ade;
            } catch (KMException e) {
                // if the key was found in the cache earlier,
                // but the TTL's been exceeded, then return that earlier key.
                if (key != null) {
                    // audit log entry
                    logStaleAccess(type, key);
                    result = key;
                } else {
                    // audit log entry
                    logAccessError(type, param, e);
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Makes an audit log entry for an attempt to access a key. 
     * @param type lookup type
     * @param key the key that was accessed
     * @param sourceText the source information to add to the audit entry
     */
    private void logAccess(int type, CachedKey key, String sourceText) {
        StringBuffer msg = new StringBuffer("1.2.1.6 5.1: Accessed key by ");
        msg.append(lookupTypeName(type));
        appendKeyDetails(msg, key);
        msg.append(sourceText);
        appendCertDetails(msg);
        logger.info(msg.toString());            
    }
    
    /**
     * Makes an audit log entry when a stale cache entry is being accessed.
     * @param type lookup type
     * @param key the key that was accessed
     */
    private void logStaleAccess(int type, KMKey key) {
        StringBuffer msg = new StringBuffer("1.2.1.6 5.2: Accessed stale cached key by ");
        msg.append(lookupTypeName(type));
        msg.append(" when server unavailable");
        appendKeyDetails(msg, key);
        appendCertDetails(msg);
        logger.warn(msg.toString());            
    }
    
    /**
     * Makes an audit log entry for a failed attempt to access a key.
     * @param type lookup type
     * @param param key access parameter
     * @param e exception that occurred
     */
    private void logAccessError(int type, Object param, Exception e) {
        StringBuffer msg = new StringBuffer("1.2.1.6 5.3: Error accessing key by ");
        msg.append(lookupTypeName(type));
        msg.append(" with parameter ");
        // param is never null here, because every public caller either boxes an int or rejects
        // null.
        msg.append(param.toString());
        msg.append(", ");
        msg.append(e.getMessage());
        appendCertDetails(msg);
        logger.error(msg.toString());            
    }
    
    /**
     * Returns the name of the key lookup method.
     * @param type lookup type number
     * @return lookup method name
     */
    private String lookupTypeName(int type) {
        // An unknown type yields null, which StringBuffer appends as the text "null".
        String name = null;
        switch (type) {
            case LOOKUP_BY_ID:
                name = "ID";
                break;
            case LOOKUP_BY_CLASS_NAME:
                name = "key class name";
                break;
            case LOOKUP_BY_ALIAS:
                name = "alias";
                break;                
            case LOOKUP_BY_UUID:
                name = "UUID";
                break;                
        }
        return name;
    }

    /**
     * Looks for the specified key in the cache.
     * 
     * @param param the lookup parameter. The Java type of this object is
     *            dependent on the <code>type</code> parameter.
     * @param type the lookup key type.
     * @return the key retrieved from the cache, or <code>null</code> if it's
     *         not found or the lookup type is invalid.
     */
    private CachedKey findInCache(Object param, int type)
            throws KMException {
        CachedKey key = null;
        switch (type) {
            case LOOKUP_BY_ID:
                key = keyCache.getByIndex(((Integer) param).intValue());
                break;
            case LOOKUP_BY_CLASS_NAME:
            	key = keyCache.getByName((String) param);
                break;
            case LOOKUP_BY_ALIAS:
                key = keyCache.getByAlias((KeyAlias) param);
                break;
            case LOOKUP_BY_UUID:
                key = keyCache.getByUuid((KMUUID) param);
                break;
            // An unknown type returns null, so findKey goes on to findOnServer, which throws for
            // it.
            default:
                break;
        }
        return key;
    }

    /**
     * Looks for the specified key on the server.
     * 
     * @param param the lookup parameter. The Java type of this object is
     *            dependent on the <code>type</code> parameter.
     * @param type the lookup key type.
     * @return the retrieved key returned by the server
     * @throws KMException in various error cases: invalid lookup type, no key
     *             matching the parameters could be found, server failure
     */
    private CachedKey findOnServer(Object param, int type)
            throws KMException {
        CachedKey key = null;
        switch (type) {
            case LOOKUP_BY_ID:
                key = serverConnection.getKeyById(((Integer) param).intValue());
                break;
            case LOOKUP_BY_CLASS_NAME:
                key = serverConnection.getKeyByClass((String) param);
                break;
            case LOOKUP_BY_ALIAS:
                key = serverConnection.getKeyByAlias((KeyAlias) param);
                break;
            case LOOKUP_BY_UUID:
                byte[] uuidBytes = ((KMUUID) param).toByteArray();
                key = serverConnection.getKeyByUuid(uuidBytes);
                break;
            default:
                // An unknown lookup type is reported as a missing key rather than as an argument
                // error.
                throw new KMException("Key does not exist");
        }
        return key;
    }
    
    /**
     * Appends detailed information about a key to an audit log message.
     * @param msg audit log message
     * @param key key
     */
    private void appendKeyDetails(StringBuffer msg, KMKey key) {
        // A null UUID or class name is written as "null" instead of failing the log call.
        msg.append(": res.key.uuid[0]= ");
        msg.append(key.getUUID());
        msg.append(", res.key.classname[0]=");
        msg.append(key.getKeyClassName());            
    }
    
    /**
     * Appends detailed information about a server certificate to an audit log
     * message.
     * 
     * @param msg audit log message
     */
    private void appendCertDetails(StringBuffer msg) {
        msg.append(", res.cert.serial[0]=");
        // Both values are read from config on every call, so the audit entry reflects the current
        // configuration.
        msg.append(config.getDataDir());
        msg.append(", res.cert.issuer[0]=");
        msg.append(config.getHostName());
    }
}
