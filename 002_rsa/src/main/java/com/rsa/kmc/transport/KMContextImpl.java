/*
 * Serves key-management operations using a key server client, a key cache and a policy manager,
 * all taken from one ClientSettings object. Key lookups by ID, alias, class name, UUID or MUID all
 * pass through getKeyInternal. It prefers an unexpired cached key, otherwise fetches from the
 * server and caches the result, and it falls back to an expired cached key when the server call
 * fails with a non-access-denied KMException. Encrypt, MAC and sign resolve a key by class name;
 * decrypt and verify hand this context itself to HeaderDecrypter, MacImpl or KeySigner. Many
 * operations call checkOpen, so they throw IllegalStateException after close(). Create, update and
 * lookup paths also write audit lines that carry the client certificate serial and issuer.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.AccessDeniedException;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.DigestAlgorithm;
import com.rsa.kmc.Encrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMKeySpec;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.KMSignVerifier;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.SignatureAlgorithm;
import com.rsa.kmc.UnsupportedCharacterException;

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
 * KMContext implementation that gives access to keys through the key cache and the key server, and implements encrypt, decrypt, MAC and sign functions.
 */
public class KMContextImpl implements KMContext
{
	   // ============================================================================
    //  static members
    // ============================================================================
    private static final String MSG_HEADER_FORMAT_REQUIRED = "HeaderFormat has to be provided.";
    /**
     * Shared by the three getMac overloads and verifyMAC as their null-argument message.
     */
    private static final String MSG_MAC_REQUIRED = "Mac has to be provided.";
    /**
     * Shared by the getSignVerifier overloads and verifySignedData as their null-argument message.
     */
    private static final String MSG_SIGN_REQUIRED = "Sign has to be provided.";
	/**
	 * Every audit line ends with the certificate serial and issuer from config, added by
	 * appendCertInfo.
	 */
	private static Logger LOG = KmcLoggers.getAuditLogger();

    // ============================================================================
    // members
    // ============================================================================
    private final KeyServerClient server;
    /**
     * Filled by createKey, updateKey, getKeyInternal, createCertRequest and the roll-over methods;
     * emptied by the purge methods.
     */
    private final CacheManager cache;
    /**
     * Also passed to MacImpl and KeySigner, and read for the certificate details in log lines.
     */
    private final ClientSettings config;
    /**
     * Asked for permission before each operation; the check methods are called for their side
     * effect only, as no result is read.
     */
    private final PolicyManager usage;
    /**
     * Read and written only inside synchronized methods (close, isOpen, checkOpen), so a close on
     * one thread is seen by checkOpen on another.
     */
    private boolean open;

    /**
     * Creates new instance of the KeyManagementContext.
     * @param config instance of the corresponding configuration class
     * @throws KMException On any error
     */
    public KMContextImpl(ClientSettings config) throws KMException
    {
        super();
        // Checked before any getter runs, so a null config fails before any of the final fields
        // are read.
        if (config == null)
        {
            throw new IllegalArgumentException("TestConfig is null");
        }
        // Server client from the configuration
        this.server = config.getKeyServerClient();
        // Key cache from the configuration
        this.cache = config.getCacheManager();
        this.config = config;
        this.usage = config.getPolicyManager();
        // Mark the object as active:
        this.open = true;
    }

    /**
     * Closes the KMContext. Operations that require an open context fail afterwards.
     */
    @Override
    public synchronized void close()
    {
        open = false;
    }


    /**
     * Creates a key or security object
     * @param spec key specification
     * @return Completely initialized created key.
     * @throws KMException On any error
     */
    @Override
    public KMKey createKey(KMKeySpec spec) throws KMException
    {
        // The null check runs before checkOpen, so a null spec gives IllegalArgumentException even
        // on a closed context.
        if(spec == null)
        {
            throw new IllegalArgumentException("Key spec has to be provided");
        }
        checkOpen();
        ManagedKey v = null;
        // A start time of exactly Long.MAX_VALUE selects the state-based server calls below; any
        // other time selects the start-date calls.
        Date start = spec.getActivationDate();
        byte[] keyData = spec.getKeyData();
        byte[] publicKeyData = spec.getPublicKeyData();
        byte[] certData = spec.getCertData();
        try
        {
            // Any non-empty key, public key or certificate array selects the put path, guarded by
            // checkPutKey. When all three are null or empty, the server creates the key after
            // checkCreateKey. For example, an empty keyData with 10 bytes of certData still takes
            // the put path.
            if((keyData != null && keyData.length > 0) ||
            		(publicKeyData != null && publicKeyData.length > 0) ||
            		(certData != null && certData.length > 0 ))
            {
                usage.checkPutKey();
                if(start.getTime() != Long.MAX_VALUE)
                {
                    v = server.putKeyWithStartDateAndData(start.getTime(), spec.getKeyClassName(), spec.getKeyAliases(), keyData, spec.getKeyDigest(), spec.getAttributes(), publicKeyData, certData);
                }
                else
                {
                    v = server.putKeyWithStateAndData(spec.getKeyState(), spec.getKeyClassName(), spec.getKeyAliases(), keyData, spec.getKeyDigest(), spec.getAttributes(), publicKeyData, certData);
                }
            }
            else
            {
                usage.checkCreateKey();
                if(start.getTime() != Long.MAX_VALUE)
                {
                    v = server.createKeyWithStartDate(start.getTime(), spec.getKeyClassName(), spec.getKeyAliases(), spec.getAttributes());
                }
                else
                {
                    v = server.createKeyWithState(spec.getKeyState(), spec.getKeyClassName(), spec.getKeyAliases(), spec.getAttributes());
                }
            }
        }
        catch(KMException ex)
        {
            // No key exists yet, so the error line names the requested class name instead of a
            // UUID; the original exception is rethrown unchanged after logging.
            StringBuilder sb = new StringBuilder("1.2.1.7 3.3: Error creating key, ");
            sb.append(ex.getMessage());
            sb.append(": res.key.classname[0]=");
            sb.append(spec.getKeyClassName());
            appendCertInfo(sb);
            LOG.error(sb.toString());
           	throw ex;
        }
        // Only a non-null server result is cached.
        if(v != null)
        {
            cache.add(v);
        }
        // The message depends on the key format: RAW logs 3.1 "Created new key", and every other
        // format logs 3.2 "Created new security object".
        if(LOG.isInfoEnabled())
        {
        	StringBuilder sb = new StringBuilder();
        	if (v.getKeyFormat() == KeyFormat.RAW)
        	{
        		sb.append("1.2.1.7 3.1: Created new key");
        	}
        	else
        	{
        		sb.append("1.2.1.7 3.2: Created new security object");
        	}
        	appendKeyInfo(sb, v);
        	appendCertInfo(sb);
        	LOG.info(sb.toString());
        }
        return v;
    }


    /**
     * Creates a decrypter with default provider
     * @return initialized decrypter
     */
    @Override
    public Decrypter getDecrypter()
    {
        // Uses the default provider from ClientSettings, the same one used by encrypt, decrypt,
        // computeMAC and signData.
        return getDecrypter(ClientSettings.jsafeProvider);
    }

    /**
     * Creates a decrypter with the specified provider
     * @param crypter provider on which the decrypter operates.
     * @return initialized decrypter
     */
    @Override
    public Decrypter getDecrypter(Provider crypter)
    {
        // Validation comes first, then checkOpen, then the decrypt permission check. The decrypter
        // gets this context rather than a key, so no key is chosen here.
        if (crypter == null)
        {
            throw new IllegalArgumentException("Provider has to be specified");
        }
        checkOpen();
        usage.checkDecrypt();
        return new HeaderDecrypter(this, crypter);
    }


	/**
	 * Same checks as the Provider overload, with the provider given by name.
	 */
	@Override
	public Decrypter getDecrypter(String provider)
	{
        if (provider == null)
        {
            throw new IllegalArgumentException("Provider name has to be specified");
        }
        checkOpen();
        usage.checkDecrypt();
		return new HeaderDecrypter(this, provider);
	}



	/**
	 * Retrieves a key by its MUID
	 * @param muid MUID of a KMKey
     * @throws KMException On any error
	 * @return  requested key.
	 */
	@Override
	public KMKey getKeyByMUID(MUID muid) throws KMException
	{
        // The policy check runs before checkOpen, because getKeyInternal only calls checkOpen
        // after it is entered.
        if (muid == null)
        {
            throw new IllegalArgumentException("KM muid has to be provided");
        }
        usage.checkGetKey();
		return getKeyInternal(muid, KEY_BY_MUID);
	}

    /**
     * Retrieves a key by its UUID.
     * @param uuid UUID of a KMKey
     * @throws KMException On any error
     * @return  requested key.
     */
    @Override
    public KMKey getKeyByUUID(KMUUID uuid) throws KMException
    {
        if (uuid == null)
        {
            throw new IllegalArgumentException("KM uuid has to be provided");
        }
        usage.checkGetKey();
        return getKeyInternal(uuid, KEY_BY_UUID);
    }

    /**
     * Retrieves a key by client specific ID (integer number).
     *
     * @param id id of the key.
     * @throws KMException On any error
     * @return  requested key.
     */
    @Override
    public KMKey getKeyById(int id) throws KMException
    {
        // An int cannot be null, so only the open and policy checks apply. The id is boxed because
        // getKeyInternal takes an Object, and findCachedKey and fetchKeyFromServer unbox it again.
        checkOpen();
        usage.checkGetKey();
        return getKeyInternal(Integer.valueOf(id), KEY_BY_ID);
    }

    /**
     * Retrieves a key with a class name matching this String.
     *
     * @param kcn string that identifies class name of the requested key.
     * @throws KMException On any error
     * @return  requested key.
     */
    @Override
    public KMKey getKeyByKeyClassName(String kcn) throws KMException
    {
        // Also reached through encrypt, computeMAC and signData, so a null class name there ends
        // here with this IllegalArgumentException.
        if (kcn == null)
        {
            throw new IllegalArgumentException("Key class name has to be provided");
        }
        usage.checkGetKey();
        return getKeyInternal(kcn, KEY_BY_CLASS_NAME);
    }

    /**
     * Retrieves a key with a alias matching this String.
     * @param alias alias corresponding to the requested key
     * @throws KMException On any error
     * @return  requested key.
     */
    @Override
    public KMKey getKeyByAlias(KeyAlias alias) throws KMException
    {
        if (alias == null)
        {
            throw new IllegalArgumentException("Key alias has to be provided");
        }
        // Alias lookups can be served from the cache, and on access denial they evict the cached
        // entry by its UUID rather than by alias.
        usage.checkGetKey();
        return getKeyInternal(alias, KEY_BY_ALIAS);
    }

    /**
     * Returns a Mac object that uses the given target array as the HMAC key. The parameters 'off' and 'len' specify the beginning offset and the length of
     * the target array.
     * @param key array containing the bytes to be used as the HMAC key
     * @throws KMException On any error
     * @throws InvalidKeyException Invalid key
     * @throws NoSuchAlgorithmException Invalid algorithm name
     * @return created Mac object.
     */
    @Override
    public KMMac getMac(byte[] key, int off, int len) throws KMException, InvalidKeyException, NoSuchAlgorithmException
    {
        // Only the array is checked here; off and len go to MacImpl unchecked, and no checkOpen is
        // made. The factory asks for the HMAC-verify permission, not checkHmac.
        if (key == null)
        {
            throw new IllegalArgumentException(MSG_MAC_REQUIRED);
        }
        usage.checkHmacVerify();
        // Passes this context and the default provider, as verifyMAC does.
        return new MacImpl(this, config, ClientSettings.jsafeProvider, key, off, len);
    }

    /**
     * Returns a Mac object that uses the given target array and the specified provider. The parameters 'off' and 'len' specify
     * the beginning offset and the length of the target array.
     * @param key array containing the bytes to be used as the HMAC key.
     * @param provider Provider
     * @throws  KMException On any error
     * @throws InvalidKeyException Invalid key
     *@throws NoSuchAlgorithmException Invalid algorithm name
     * @return created Mac object.
     */
    @Override
    public KMMac getMac(byte[] key, int off, int len, Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException
    {
        if (key == null)
        {
            throw new IllegalArgumentException(MSG_MAC_REQUIRED);
        }
        usage.checkHmacVerify();
        // Unlike the other overloads, the provider is passed as given with no null check here.
        return new MacImpl(this, config, provider, key, off, len);
    }

    /**
     * Returns a Mac object that uses the given target array and the specified provider. The parameters 'off' and 'len' specify
     * the beginning offset and the length of the target array.
     * @param key array containing the bytes to be used as the HMAC key.
     * @param provider Provider name 
     * @throws KMException On any error
     * @throws InvalidKeyException Invalid key
     * @throws NoSuchAlgorithmException Invalid algorithm name
     * @throws NoSuchProviderException No such provider
     * @return created Mac object.
     */
    @Override
    public KMMac getMac(byte[] key, int off, int len, String provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (key == null)
        {
            throw new IllegalArgumentException(MSG_MAC_REQUIRED);
        }
        usage.checkHmacVerify();
        // Same as the Provider overload, but the provider is named by a String, which MacImpl
        // resolves; hence NoSuchProviderException.
        return new MacImpl(this, config, provider, key, off, len);
    }


    /**
     * Retrieves the MUID of the key that created the encrypted data, read from the header of the ciphertext.
     * 
     * @param data encrypted ciphertext
     * @throws KMException if the header version is too old or the header contains no origin id
     * @return MUID of key
     */
    @Override
    public MUID extractOriginId(byte[] data) throws KMException
    {
		// Headers older than version 2.1 are rejected before any parsing. For example, a detected
		// version of 2.0 throws here and readHeader never runs.
		double version = 2.1;
    	Header header = Header.detect(data, 0);
    	if (header.getVersion() < version)
    	{
    		throw new KMException("Incorrect Header Format. Must be version " + version + " or later.");
    	}
    	// Parses the header over the whole array from offset 0. The MUID is then derived from the
    	// parsed header, and a null result becomes a KMException rather than a null return.
    	header.readHeader(data, 0, data.length, false);
    	MUID muid = header.computeMuid();
    	if(muid == null)
    	{
    		throw new KMException("No Origin ID found in header.");
    	}
    	return muid;
    }

    /**
     * Goes straight to the server, with no open check, policy check or cache.
     */
    @Override
    public OriginatorInfo lookupOriginatorInfo(MUID muid) throws KMException
    {
    	return server.getOriginator(muid);
    }

    /**
     * Returns true if the KM context is open
     * @return true if the KM context is open
     */
    @Override
    public synchronized boolean isOpen()
    {
        // Synchronized so it sees the latest value written by close().
        return open;
    }

    /**
     * Provides information regarding the status of KM Server. The main purpose of this method is to check at runtime if the server is accessible.
     * @return true is key server is available and ready
     */
    @Override
    public boolean isServerAvailable()
    {
        // An unopened context throws IllegalStateException, not false.
        checkOpen();
        try
        {
            // True only when ping returns exactly 42; any KMException counts as unavailable, while
            // other exceptions propagate.
            return server.ping() == 42;
        }
        catch(KMException ex)
        {
            return false;
        }
    }

    /**
     * Purges the complete cache.
     */
    @Override
    public void purgeCache()
    {
        checkOpen();
        // Clears every cached key, so the next lookup of each key goes to the server.
        cache.clear();
    }

    /**
     * Purges a single key from the cache.
     * @param uuid UUID of the key
     */
    @Override
    public void purgeKeyFromCache(KMUUID uuid)
    {
        checkOpen();
        // Later lookups that match this UUID miss the cache and go to the server.
        cache.excludeUuid(uuid);
    }

    /**
     * Purges a single key from the cache.
     * @param muid MUID of the key
     */
    @Override
    public void purgeKeyFromCacheByMUID(MUID muid)
    {
        checkOpen();
        // Same as purgeKeyFromCache but keyed by MUID.
        cache.excludeMuid(muid);
    }


	@Override
	public KMKey updateKey(KMKey key) throws KMException
	{
        // The key must also be a ManagedKey, because the cast below throws ClassCastException for
        // any other KMKey implementation.
        if (key == null)
        {
            throw new IllegalArgumentException("Key has to be provided");
        }
        if(key.getMUID() == null)
        {
            throw new IllegalArgumentException("Key MUID has to be provided");
        }
        checkOpen();
        usage.checkPutKey();
        ManagedKey v = (ManagedKey)key;
        ManagedKey result;
        try
        {
            // Symmetric keys and security objects send only state history, alias and attribute
            // changes, with all four data arrays empty.
            if(v.getKeyType() == KMKey.SYMMETRIC_KEY_TYPE || v.getKeyType() == KMKey.SECURITY_OBJECT_TYPE)
            {
                result = server.updateKeyWithData(v.getMUID().toByteArray(), v.getStateHistory(), v.getDeletedAliases(), v.getAddedAliases(),
                	v.getRemovedAttributeNames(), v.getAddedAttributes(), v.getModifiedAttributes(), EMPTY_KEY_DATA, EMPTY_DIGEST, EMPTY_MAC_DATA, EMPTY_CERT_DATA);
            }
            else
            {
                // Each data part is sent only when its helper returns false; otherwise an empty
                // array goes in its place. For example, with key flags 3 on an asymmetric key, the
                // key data and public key data are sent empty and the certificate comes from
                // requireCertData.
                byte[] keyData = isKeyDataUsed(v) ? EMPTY_KEY_DATA : v.getRawKeyData();
                // A digest is sent only together with non-empty key data.
                byte[] digest = keyData.length > 0 ? v.getKeyDigest() : EMPTY_DIGEST;
                byte[] publicKeyData = isPublicKeyUsed(v) ? EMPTY_MAC_DATA : v.requirePublicKeyData();
                byte[] certData = isCertUsed(v) ? EMPTY_CERT_DATA : v.requireCertData();
                result = server.updateKeyWithData(v.getMUID().toByteArray(), v.getStateHistory(), v.getDeletedAliases(), v.getAddedAliases(),
                    v.getRemovedAttributeNames(), v.getAddedAttributes(), v.getModifiedAttributes(), keyData, digest, publicKeyData, certData);
            }
        }
        catch(KMException ex)
        {
            // Logs the UUID and class name of the key passed in, then rethrows; the cache is left
            // untouched on failure.
            StringBuilder sb = new StringBuilder("1.2.1.8 4.2: Error updating key, ");
            sb.append(ex.getMessage());
            appendKeyInfo(sb, key);
            appendCertInfo(sb);
            LOG.error(sb.toString());
        	throw ex;
        }
        // The key returned by the server is cached and returned, not the argument object.
        cache.add(result);
        if(LOG.isInfoEnabled())
        {
        	StringBuilder sb = new StringBuilder("1.2.1.8 4.1: Updated key");
        	appendKeyInfo(sb, key);
        	appendCertInfo(sb);
        	LOG.info(sb.toString());
        }
        return result;
	}
	
    
    @Override
    public byte[] encrypt(String keyClassName, byte[] target) throws KMException
    {
    	// Uses HeaderFormat.DEFAULT for the ciphertext header.
    	return encrypt(keyClassName, target, HeaderFormat.DEFAULT);
    }

    @Override
    public byte[] encrypt(String keyClassName, byte[] data, HeaderFormat headerFormat) throws KMException
    {
        // The policy check comes before any argument check. An empty input returns a new empty
        // array before the header format is checked or a key is looked up, so empty data with a
        // null format still succeeds.
        usage.checkEncrypt();
        if(data == null)
        {
            throw new IllegalArgumentException("No data to encrypt");
        }
        if(data.length == 0)
        {
            return new byte[0];
        }
        if(headerFormat == null)
        {
            throw new IllegalArgumentException(MSG_HEADER_FORMAT_REQUIRED);
        }
        // Resolved through the cache-first lookup, so an expired cached key may be used when the
        // server fails.
        KMKey key = getKeyByKeyClassName(keyClassName);
        Encrypter e;
        try
        {
            // The encrypter is initialised, then given the header format, and then run over the
            // whole array. Each checked cryptographic exception is wrapped in a KMException.
            e = key.getEncrypter(ClientSettings.jsafeProvider);
            e.init();
            e.setHeaderFormat(headerFormat);
            return e.doFinal(data, 0, data.length);
        }
        catch(IllegalBlockSizeException ex)
        {
            throw new KMException(ex);
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new KMException(ex);
        }
        catch(NoSuchPaddingException ex)
        {
            throw new KMException(ex);
        }
        catch(InvalidKeyException ex)
        {
            throw new KMException(ex);
        }
        catch(UnsupportedCharacterException ex)
        {
            throw new KMException(ex);
        }
    }

    @Override
    public byte[] decrypt(byte[] encData) throws KMException
    {
        // The permission is checked here and again inside getDecrypter, which also performs the
        // checkOpen; empty input returns early as in encrypt.
        usage.checkDecrypt();
        if(encData == null)
        {
            throw new IllegalArgumentException("No data to decrypt");
        }
        if(encData.length == 0)
        {
            return new byte[0];
        }
        try
        {
            // The decrypter is built from this context, not from a chosen key, and processes the
            // whole array in one doFinal call.
            return getDecrypter(ClientSettings.jsafeProvider).doFinal(encData, 0, encData.length);
        }
        catch(BadPaddingException ex)
        {
            throw new KMException(ex);
        }
        catch(IllegalBlockSizeException ex)
        {
            throw new KMException(ex);
        }
        catch(UnsupportedCharacterException ex)
        {
            throw new KMException(ex);
        }
    }

    @Override
    public byte[] computeMAC(String keyClassName, byte[] target) throws KMException
    {
    	// Uses HeaderFormat.DEFAULT for the MAC header.
    	return computeMAC(keyClassName, target, HeaderFormat.DEFAULT);
    }

    @Override
    public byte[] computeMAC(String keyClassName, byte[] target, HeaderFormat headerFormat) throws KMException
    {
        // The format check comes before the policy check, and the key is resolved by class name
        // only after both pass.
        if(headerFormat == null)
        {
            throw new IllegalArgumentException(MSG_HEADER_FORMAT_REQUIRED);
        }
        usage.checkHmac();
        KMKey key = getKeyByKeyClassName(keyClassName);        
        KMMac m = null;
        // Any failure while building the MAC object, checked or unchecked, is wrapped in a
        // KMException.
        try	{ m = new MacImpl((ManagedKey)key, config, ClientSettings.jsafeProvider); }
		catch(Exception ex) { throw new KMException(ex); }
        
        m.setHeaderFormat(headerFormat);
        return m.computeFinal(target);
    }

    @Override
    public boolean verifyMAC(byte[] target, byte[] mac) throws KMException
    {
        // The MAC bytes go through the same constructor that getMac uses for its key array, paired
        // with this context. KMException passes through unchanged and anything else is wrapped.
        if (mac == null)
        {
            throw new IllegalArgumentException(MSG_MAC_REQUIRED);
        }
        usage.checkHmacVerify();
        KMMac m = null;
        try	{ m = new MacImpl(this, config, ClientSettings.jsafeProvider, mac, 0, mac.length);}
		catch(KMException kmEx)	{ throw kmEx; }
		catch(Exception ex)		{ throw new KMException(ex); }
 		return m.verifyFinal(target);
    }

    
    /**
     * Uses the same lock as close and isOpen; it throws an unchecked exception, so callers need no
     * throws clause for it.
     */
    private synchronized void checkOpen()
    {
        if(!open)
        {
            throw new IllegalStateException("KMContext is not open");
        }
    }

    //============================ PRIVATE METHODS ====================================
    private static final int KEY_BY_ID = 0;
    /**
     * These are lookup codes 0 to 4, passed by the getKeyBy methods.
     */
    private static final int KEY_BY_ALIAS = 1;
    /**
     * These codes select the branch in findCachedKey, fetchKeyFromServer, fetchAsymmetricKey and
     * describeKeyLookup, so they must stay distinct and match those switches.
     */
    private static final int KEY_BY_CLASS_NAME = 2;
    private static final int KEY_BY_UUID = 3;
    private static final int KEY_BY_MUID = 4;
    /**
     * Zero-length placeholders that updateKey sends in place of data parts that are not being
     * sent.
     */
    private static final byte[] EMPTY_KEY_DATA = new byte[0];
    private static final byte[] EMPTY_DIGEST = new byte[0];
    private static final byte[] EMPTY_MAC_DATA = new byte[0];
    private static final byte[] EMPTY_CERT_DATA = new byte[0];
    
    /**
     * The single lookup path: cache first, then server, then error handling. The key object's
     * runtime type must match the type code, or the casts in the helpers throw ClassCastException.
     */
    private KMKey getKeyInternal(Object key, int type) throws KMException
    {
        checkOpen();
        // The cache is read outside the try, so a KMException from the cache skips the error
        // logging and the stale-key fallback below.
        ManagedKey cache_result = findCachedKey(key, type);           
        try	
        { 
        	// A cached key is returned only while it has not exceeded its cache TTL; an expired
        	// entry is kept in cache_result as the fallback if the server fails.
        	if(cache_result != null && cache_result.hasExceededCacheTTL() == false)
        	{
        		if(LOG.isInfoEnabled())
        		{
        			logAccess(type, cache_result, ", res.key.source[0]=cache");
        		}
        		// 1 marks a key served from the cache
        		cache_result.setKeySource(KMKey.KEY_SOURCE_CACHE);
        		return cache_result;        
        	}
        	ManagedKey v = fetchKeyFromServer(key, type);
        	cache.add(v);
        	// For a class-name lookup that returns an unmanaged key, the cache also gets an update
        	// call after the add.
        	if(type == KEY_BY_CLASS_NAME && v.isManaged() == false)
            {
                cache.update(v);
            }
        	if(LOG.isInfoEnabled())
        	{
        		logAccess(type, v, ", res.key.source[0]=server");
        	}
        	// 2 marks a key fetched from the server
        	v.setKeySource(KMKey.KEY_SOURCE_SERVER);
        	return v;
        }
        catch(AccessDeniedException ex)
        {
        	// Access denial never falls back to a cached key. A class-name lookup evicts by class
        	// name; any other lookup evicts the cached entry's UUID when one was found.
        	logAccessError(type, key, ex);
            if(type == KEY_BY_CLASS_NAME)
            {
                cache.excludeClassName((String)key);
            }
            else if(cache_result != null)
            {
                cache.excludeUuid(cache_result.getUUID());
            }
            throw ex;
        }
        catch(KMException ex)
        {
            // On any other KMException, an expired cached key is returned and a warning is logged;
            // its key source is left unchanged in this path.
            if(cache_result != null)
            {
            	logStaleAccess(type, cache_result);
                return cache_result;
	        }
            logAccessError(type, key, ex);
            String message = ex.getMessage();
            // A server error whose message starts with "HTTPS hostname wrong" is replaced by a
            // message that names the config setting to change.
            if(message.startsWith("HTTPS hostname wrong"))
            {
                throw new KMException("The hostname must match either the first CN, or any of the subject-alts.To skip this validation add ( server.hostname_verify=false ) to config file. ");
            }
            throw ex;
        }
    }

    /**
     * Writes the 5.1 info line; the add argument records whether the key came from the cache or
     * the server.
     */
    private void logAccess(int type, ManagedKey cache_result, String add)
    {
    	StringBuilder sb = new StringBuilder("1.2.1.6 5.1: Accessed key by ");
    	sb.append(describeKeyLookup(type));
		appendKeyInfo(sb, cache_result);
		sb.append(add);
		appendCertInfo(sb);
		LOG.info(sb.toString());
    }

    /**
     * Writes the 5.2 warning used when an expired cached key is served after a server failure.
     */
    private void logStaleAccess(int type, KMKey cache_result)
    {
    	StringBuilder sb = new StringBuilder("1.2.1.6 5.2: Accessed stale cached key by ");
    	sb.append(describeKeyLookup(type));
    	sb.append(" when server unavailable");
		appendKeyInfo(sb, cache_result);
		appendCertInfo(sb);
		LOG.warn(sb.toString());
    }
    
    /**
     * Writes the 5.3 error line using the lookup parameter's toString, because no key object may
     * exist yet.
     */
    private void logAccessError(int type, Object key, Exception ex)
    {
    	StringBuilder sb = new StringBuilder("1.2.1.6 5.3: Error accessing key by ");
    	sb.append(describeKeyLookup(type));
		sb.append(" with parameter ");
		sb.append(key.toString());
		sb.append(", ");
		sb.append(ex.getMessage());
		appendCertInfo(sb);
		LOG.error(sb.toString());
    }

    /**
     * An unknown code returns null, which StringBuilder.append writes as the text "null".
     */
    private String describeKeyLookup(int type)
    {
    	switch(type)
    	{
    	case KEY_BY_ID: return "ID";
    	case KEY_BY_ALIAS: return "alias";
    	case KEY_BY_CLASS_NAME: return "key class name";
    	case KEY_BY_UUID: return "UUID";
    	case KEY_BY_MUID: return "MUID";
    	default: return null;
    	}
    }
    
    /**
     * An unknown type code returns null, which counts as a cache miss.
     */
    private ManagedKey findCachedKey(Object key, int type) throws KMException
    {
        ManagedKey cache_result = null;
        switch(type)
        {
        case KEY_BY_ID: cache_result = cache.get(((Integer) key).intValue()); break;
        case KEY_BY_ALIAS: cache_result = cache.get((KeyAlias) key); break;
        case KEY_BY_CLASS_NAME: cache_result = cache.get((String) key); break;
        case KEY_BY_UUID: cache_result = cache.get((KMUUID) key);  break;
        case KEY_BY_MUID: cache_result = cache.get((MUID) key); break;
        default:
            cache_result = null;
        }
        return cache_result;
    }

    /**
     * UUID and MUID are sent to the server as byte arrays. An unknown type code throws "Key does
     * not exist", so a lookup with an unknown code always fails.
     */
    private ManagedKey fetchKeyFromServer(Object key, int type) throws KMException
    {
        ManagedKey v;
        switch(type)
        {
        case KEY_BY_ID: v = server.getKeyById(((Integer) key).intValue()); break;
        case KEY_BY_ALIAS:  v = server.getKeyByAlias((KeyAlias) key); break;
        case KEY_BY_CLASS_NAME:  v = server.getKeyByClass((String) key); break;
        case KEY_BY_UUID: v = server.getKeyByUuid(((KMUUID) key).toByteArray()); break;
        case KEY_BY_MUID: v = server.getKeyByMuid(((MUID) key).toByteArray()); break;
        default: throw new KMException("Key does not exist");
        }
        return v;
    }

    /**
     * Gives every success and stale-access line the same uuid and classname fields.
     */
    private void appendKeyInfo(StringBuilder sb, KMKey key)
    {
    	sb.append(": res.key.uuid[0]= ");
    	sb.append(key.getUUID());
    	sb.append(", res.key.classname[0]=");
    	sb.append(key.getKeyClassName());
    }

    /**
     * Read from config on each call, so log lines carry whatever serial and issuer config reports
     * at that time.
     */
    private void appendCertInfo(StringBuilder sb)
    {
    	sb.append(", res.cert.serial[0]=");
    	sb.append(config.getSerialNumber());
    	sb.append(", res.cert.issuer[0]=");
    	sb.append(config.getIssuerName());
    }

    /**
     * True only for flag values 1, 3, 5 and 7; any other value, including 0 and values above 7,
     * gives false.
     */
    private boolean isKeyDataUsed(ManagedKey key)
    {
    	switch(key.getKeyFlags())
    	{
    	case 1:
    	case 3:
    	case 5:
    	case 7:
    		return true;
    	default:
    		return false;
    	}
    }

    /**
     * Symmetric keys always give true; otherwise only flag values 4 to 7 do.
     */
    private boolean isCertUsed(ManagedKey key)
    {
    	if (key.getKeyType() == KMKey.SYMMETRIC_KEY_TYPE)
    	{
    		return true;
    	}
    	switch(key.getKeyFlags())
    	{
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    		return true;
    	default:
    		return false;
    	}
    }

    /**
     * Symmetric keys always give true; otherwise only flag values 2, 3, 6 and 7 do.
     */
    private boolean isPublicKeyUsed(ManagedKey key)
    {
    	if(key.getKeyType() == KMKey.SYMMETRIC_KEY_TYPE)
    	{
    		return true;
    	}
    	switch(key.getKeyFlags())
    	{
    	case 2:
    	case 3:
    	case 6:
    	case 7:
    		return true;
    	default:
    		return false;
    	}
    }
    
    @Override
    public KMKey getCertRequestById(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, int id)
	    throws KMException
    {
        // The distinguished name is validated before the open and policy checks in
        // createCertRequest.
        checkDistinguishedName(distinguishedName);
        return createCertRequest(distinguishedName, csrType, signatureAlgorithm, asSingleString, Integer.valueOf(id), KEY_BY_ID);
    }

    @Override
    public KMKey getCertRequestByUUID(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, KMUUID uuid)
	    throws KMException
    {
        checkDistinguishedName(distinguishedName);
        if (uuid == null)
        {
            throw new IllegalArgumentException("KM uuid has to be provided");
        }
        return createCertRequest(distinguishedName, csrType, signatureAlgorithm, asSingleString, uuid, KEY_BY_UUID);
    }

    @Override
    public KMKey getCertRequestByMUID(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, MUID muid)
	    throws KMException
    {
        checkDistinguishedName(distinguishedName);
        if (muid == null)
        {
            throw new IllegalArgumentException("KM muid has to be provided");
        }
        return createCertRequest(distinguishedName, csrType, signatureAlgorithm, asSingleString, muid, KEY_BY_MUID);
    }

    @Override
    public KMKey getCertRequestByKeyClassName(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString,
	    String kcn) throws KMException
    {
        checkDistinguishedName(distinguishedName);
        if (kcn == null)
        {
            throw new IllegalArgumentException("Key class name has to be provided");
        }
        return createCertRequest(distinguishedName, csrType, signatureAlgorithm, asSingleString, kcn, KEY_BY_CLASS_NAME);
    }

    @Override
    public KMKey getCertRequestByAlias(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString,
	    KeyAlias alias) throws KMException
    {
        checkDistinguishedName(distinguishedName);
        if (alias == null)
        {
            throw new IllegalArgumentException("Key alias has to be provided");
        }
        return createCertRequest(distinguishedName, csrType, signatureAlgorithm, asSingleString, alias, KEY_BY_ALIAS);
    }

    /**
     * Unlike getKeyInternal, this path never reads the cache: it always fetches from the server
     * and has no stale-key fallback. The built request is attached to the fetched key, which is
     * then cached.
     */
    private KMKey createCertRequest(String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm, boolean asSingleString, Object key,
	    int type) throws KMException
    {
        checkOpen();
        usage.checkGetCertRequest();
        ManagedKey managedKey = null;
        try
        {
            managedKey = fetchAsymmetricKey(key, type);
            byte[] certRequestData = buildCertRequest(managedKey, distinguishedName, csrType, signatureAlgorithm, asSingleString);
            managedKey.setCertRequestData(certRequestData);
            cache.add(managedKey);
            // Same class-name handling for unmanaged keys as in getKeyInternal.
            if (type == KEY_BY_CLASS_NAME && managedKey.isManaged() == false)
            {
                cache.update(managedKey);
            }
            if (LOG.isInfoEnabled())
            {
                logAccess(type, managedKey, ", res.key.source[0]=server, Key Type=Asymmetric Key");
            }
        }
        catch (AccessDeniedException ex)
        {
            // Both catch blocks log the parameter and rethrow the same exception; unlike
            // getKeyInternal, nothing is evicted from the cache on access denial.
            logAccessError(type, key, ex);
            throw ex;
        }
        catch (KMException ex)
        {
            logAccessError(type, key, ex);
            throw ex;
        }
        return managedKey;
    }

    /**
     * Performs the same server calls as fetchKeyFromServer for each type code, with no check of
     * the key kind here.
     */
    private ManagedKey fetchAsymmetricKey(Object key, int type) throws KMException
    {
        ManagedKey v;
        switch (type)
        {
        case KEY_BY_ID:
            v = server.getKeyById(((Integer) key).intValue());
            break;
        case KEY_BY_ALIAS:
            v = server.getKeyByAlias((KeyAlias) key);
            break;
        case KEY_BY_CLASS_NAME:
            v = server.getKeyByClass((String) key);
            break;
        case KEY_BY_UUID:
            v = server.getKeyByUuid(((KMUUID) key).toByteArray());
            break;
        case KEY_BY_MUID:
            v = server.getKeyByMuid(((MUID) key).toByteArray());
            break;
        default:
            throw new KMException("Key does not exist");
        }
        return v;
    }

    private byte[] buildCertRequest(ManagedKey managedKey, String distinguishedName, int csrType, SignatureAlgorithm signatureAlgorithm,
	    boolean asSingleString) throws KMException
    {
        byte[] csrData = null;
        // The request is built from the key's private and public parts, with the subject name,
        // request type, signature algorithm and single-string option passed through.
        csrData = CertRequestBuilder.createCsr(managedKey.getPrivateKey(), managedKey.getPublicKey(), distinguishedName, csrType,
		    signatureAlgorithm, asSingleString);
        
        return csrData;
    }

    private static void checkDistinguishedName(String distinguishedName)
    {
        // A name made only of whitespace is rejected like null; for example, "  " trims to length
        // 0.
        if(distinguishedName == null || distinguishedName.trim().length() == 0)
        {
            throw new IllegalArgumentException("Distinguished Name has to be provided.");
        }
    }


    @Override
    public KMSignVerifier getSignVerifier(byte[] target, int off, int len) throws KMException, InvalidKeyException, NoSuchAlgorithmException
    {
    	// Uses the default provider from ClientSettings.
    	return getSignVerifier(target, off, len, ClientSettings.jsafeProvider);
    }

    @Override
    public KMSignVerifier getSignVerifier(byte[] signature, int off, int len, Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException 
    {
        if (signature == null)
        {
            throw new IllegalArgumentException(MSG_SIGN_REQUIRED);
        }
        // Only the signature array is checked; off and len go to KeySigner, and no checkOpen is
        // made here.
        usage.checkVerify();
        return new KeySigner(this, config, provider, signature, off, len);
    }

    @Override
    public KMSignVerifier getSignVerifier(byte[] signature, int off, int len, String provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (signature == null)
        {
            throw new IllegalArgumentException(MSG_SIGN_REQUIRED);
        }
        usage.checkVerify();
        // Same as the Provider overload, with the provider named by a String.
        return new KeySigner(this, config, provider, signature, off, len);
    }

    @Override
    public byte[] signData(String keyClassName, byte[] target, DigestAlgorithm digestAlgorithm) throws KMException
    {
    	// Uses HeaderFormat.DEFAULT for the signature header.
    	return signData(keyClassName, target, digestAlgorithm, HeaderFormat.DEFAULT);
    }


    @Override
    public byte[] signData(String keyClassName, byte[] target, DigestAlgorithm digestAlgorithm, HeaderFormat headerFormat) throws KMException
    {
        if(headerFormat == null)
        {
        	throw new IllegalArgumentException(MSG_HEADER_FORMAT_REQUIRED);
        }
        // Signing asks for the verify permission, the same check used by the verification methods.
        usage.checkVerify();
        KMKey k = getKeyByKeyClassName(keyClassName);
    	KMSignVerifier sv = null;
	    try 
	    {
	    	// The header format is set before initSign, and then the whole target is signed. Any
	    	// exception, including a KMException from the signer, is wrapped in a new KMException.
	    	sv = new KeySigner((ManagedKey)k, config, ClientSettings.jsafeProvider, digestAlgorithm);
	    	sv.setHeaderFormat(headerFormat);
	    	sv.initSign();
	    	return sv.sign(target);
	    } 
	    catch(Exception ex) { throw new KMException(ex); }
    }

    @Override
    public boolean verifySignedData(byte[] target, byte[] signature) throws KMException
    {
        if (signature == null)
        {
            throw new IllegalArgumentException(MSG_SIGN_REQUIRED);
        }
        usage.checkVerify();
	    KMSignVerifier sv = null;
	    try
	    {
	    	// Verification builds the signer from this context and the signature, then calls
	    	// initVerify, update and verify in that order. Every exception is wrapped.
	    	sv = new KeySigner(this, config, ClientSettings.jsafeProvider, signature, 0, signature.length);
	    	sv.initVerify();
	    	sv.update(target);
	        return sv.verify();
	    }
	    catch(Exception ex) 
	    { 
	    	throw new KMException(ex); 
	    }
    }

	@Override
	public KMKey getCertRollOverRequest(KMUUID key) throws KMException
	{
        // The null check comes before checkOpen and the roll-over permission check; the returned
        // key is cached without any audit logging.
        if (key == null)
        {
            throw new IllegalArgumentException("KM uuid has to be provided");
        }
		checkOpen();
        usage.checkRollOver();
	    ManagedKey k = server.getCertRollOverRequestByUuid(key);
	    cache.add(k);
	    return k;
	}

	@Override
	public KMKey getCertRollOverRequest(MUID key) throws KMException
	{
        if (key == null)
        {
            throw new IllegalArgumentException("KM muid has to be provided");
        }
		checkOpen();
        usage.checkRollOver();
	    // Same as the UUID overload, but the MUID object itself is passed to the server.
	    ManagedKey k = server.getCertRollOverRequestByMuid(key);
	    cache.add(k);
	    return k;
	}

}
