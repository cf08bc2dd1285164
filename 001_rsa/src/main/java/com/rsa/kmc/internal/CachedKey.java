package com.rsa.kmc.internal;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.Attribute;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.Encrypter;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.StateAction;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * CachedKey implements the client side key management functionality of KMKey.
 */
public class CachedKey extends KMKey implements Serializable
{
    /**
     * One audit logger shared by every instance; getKeyData writes its access and refusal messages
     * here.
     */
    private static Logger logger = KmcLoggers.getAuditLogger();

    /**
     * Source of the certificate serial and issuer written into audit messages.
     */
    private transient KeyCacheConfig certificate;

    /**
     * Aliases of this key as they were loaded. Compared against the working copy to find added and deleted aliases.
     */
    private final List originalAliases;

    /**
     * Universal name for the class of keys. Uniquely identifies classes of keys.
     */
    private final String keyClassName;

    /**
     * Activation Date for this Key.
     */
    private final Date activationDate;

    /**
     * Attributes of this key as they were loaded, keyed by name. Compared against the working copy to find added,
     * deleted and modified attributes.
     */
    private final Map originalAttributes;

    /**
     * Key data associated with this key.
     */
    protected byte[] keyData;

    /**
     * Digest of the key.
     */
    private byte[] keyDigest;

    /**
     * Algorithm associated with this key.
     */
    protected final SymmetricAlgorithm algorithm;

    /**
     * Creation Date for this Key.
     */
    private final Date creationDate;

    /**
     * Deactivation Date for this Key.
     */
    private final Date deactivationDate;

    /**
     * Key identifier.
     */
    private final int keyId;

    /**
     * UUID associated with this key.
     */
    private final KMUUID uuid;

    /**
     * Key format associated with this key.
     */
    private final KeyFormat keyFormat;

    /**
     * The exportability of this key.
     */
    private final boolean exportable;

    /**
     * State associated with this key.
     */
    private KeyState state;

    /**
     * Collection of aliases that are assigned to this key. This is a working copy of the resource. This is what the
     * client will be modifying.
     */
    private Set aliases;

    /**
     * Collection of attributes that are assigned to this key. This is a working copy of the resource. This is what the
     * client will be modifying.
     */
    private Map attributes;

    /**
     * The state operations applied to the key since this object was created.
     */
    private List changeHistory = new ArrayList();

    /**
     * Flag that is set once the state of this key has been changed locally.
     */
    protected boolean modified;

    /**
     * Error message for operations that require the algorithm to be a cipher.
     */

    private static final String NOT_CIPHER_MESSAGE = "Algorithm is not a cipher algorithm.";

    /**
     * Flag which is true if the CachedKey may be cached.
     */
    private final boolean cacheable;

    /**
     * Time to live in the cache in milliseconds.
     */
    private transient long cacheTTL;

    /**
     * Time in milliseconds since January 1, 1970 (UTC) after which this CachedKey expires.
     */
    private transient long cacheExpiry;

    /**
     * Time in milliseconds since January 1, 1970 (UTC) when this CachedKey was created.
     */
    private final long loadTime;

    /**
     * Time in milliseconds since January 1, 1970 (UTC) when this CachedKey was last used.
     */
    private long lastAccess;

    /**
     * Creates a key from its loaded data and default attributes.
     * 
     * @param algorithm
     *            algorithm of the key
     * @param creationDate
     *            creation date of this key
     * @param deactivationDate
     *            deactivation date of the key
     * @param id
     *            key identifier
     * @param uuid
     *            The UUID associated with this key.
     * @param keyFormat
     *            KeyFormat for this key.
     * @param isExportable
     *            Flag indicating if this key can be exported.
     * @param keyAliases
     *            A collection of the aliases assigned to this key
     * @param keyClassName
     *            universal name of the class of key.
     * @param keyState
     *            the initial state of the key
     * @param activationDate
     *            activation date of the key
     * @param attributes
     *            collection of attributes assigned to the key.
     * @param keyData
     *            byte reference to the key contents.
     * @param keyDigest
     *            byte reference to the key digest.
     * @param isCacheable
     *            true if the CachedKey may be cached
     */
    public CachedKey(SymmetricAlgorithm algorithm, Date creationDate, Date deactivationDate, int id, KMUUID uuid,
            KeyFormat keyFormat, boolean isExportable, KeyAlias[] keyAliases, String keyClassName, KeyState keyState,
            Date activationDate, Attribute[] attributes, byte[] keyData, byte[] keyDigest, boolean isCacheable)
    {
        // These checks run only when assertions are enabled; otherwise a null argument is accepted
        // here and fails later, in the first method that dereferences it.
        assert( keyAliases != null );
        assert( keyClassName != null );
        assert( keyState != null );
        assert( activationDate != null );
        assert( attributes != null );
        assert( keyData != null );
        assert( keyDigest != null );
        assert( algorithm != null );
        assert( creationDate != null );
        assert( deactivationDate != null );
        assert( uuid != null );
        assert( keyFormat != null );

        // The fixed-size list is a view over the caller's array, so later writes to that array
        // show through. Aliases are copied into a separate set so that edits to the working copy
        // leave this baseline untouched.
        this.originalAliases = Arrays.asList( keyAliases );
        this.keyClassName = keyClassName;
        this.activationDate = activationDate;
        this.keyData = keyData;
        this.keyDigest = keyDigest;
        this.algorithm = algorithm;
        this.creationDate = creationDate;
        this.deactivationDate = deactivationDate;
        this.keyId = id;
        this.uuid = uuid;
        this.keyFormat = keyFormat;
        this.exportable = isExportable;
        this.state = keyState;
        this.aliases = new HashSet(Arrays.asList( keyAliases ));
        // Attributes are keyed by name, so if two entries share a name the later one wins.
        Map tempMap = new HashMap( attributes.length );
        for (int i = 0; i < attributes.length; i++)
            tempMap.put( attributes[i].getName(), attributes[i] );
        this.originalAttributes = tempMap;
        // This is a shallow copy, so both maps share the same Attribute objects. A change is
        // therefore only seen when an entry is replaced with a different Attribute, not when an
        // object is changed in place.
        this.attributes = (Map)((HashMap)this.originalAttributes).clone();
        this.modified = false;
        this.cacheable = isCacheable;
        // The load time is fixed here and is the base for every cache expiry. Until setCacheTTL is
        // called, cacheExpiry stays 0, so hasExceededCacheTTL reports the key as expired.
        this.loadTime = System.currentTimeMillis();
        touch();
    }

    /**
     * Load the CachedKey with a particular certificate.
     * 
     * @param certificate
     *            reference to the certificate to be used.
     */
    public void loadFrom( KeyCacheConfig certificate )
    {
        // appendLogInfo reads this field, so it must be set before getKeyData is called on either
        // path, because both the success and the refusal path log through it.
        this.certificate = certificate;
    }

    /**
     * {@inheritDoc}
     */
    public com.rsa.kmc.KeyAlias[] getKeyAliases()
    {
        return (KeyAlias[])aliases.toArray(new KeyAlias[aliases.size()]);
    }

    /**
     * Returns the Key Class Name. This uniquely identifies the class of keys.
     */
    public String getKeyClassName()
    {
        return keyClassName;
    }

    /**
     * {@inheritDoc}
     */
    public Attribute[] getAttributes()
    {
        return (Attribute[])attributes.values().toArray(new Attribute[attributes.size()]);
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getKeyData() throws InvalidKeyException
    {
        if (exportable)
        {
        	// The success message is built only when info logging is enabled. The refusal below is
        	// always logged at error level.
        	if(logger.isInfoEnabled())
        	{
        		StringBuffer logMessage = new StringBuffer("1.2.1.6 5.4: Accessed key data from key");
        		this.appendLogInfo(logMessage);        		
        		logger.info(logMessage.toString());
        	}
            // A copy is returned so that a caller wiping or changing it cannot alter the cached
            // key.
            return (byte[])keyData.clone();
        }

        StringBuffer logMessage = new StringBuffer("1.2.1.6 5.5: Error accessing key data, key is not exportable");
		this.appendLogInfo(logMessage);        		
		logger.error(logMessage.toString());
        throw new InvalidKeyException( "Key is not exportable." );
    }

    public byte[] getKeyDigest()
    {
        // Unlike getKeyData, there is no exportability check and no audit message here.
        return (byte[])keyDigest.clone();
    }

    /**
     * {@inheritDoc}
     */
    public KeyState getKeyState()
    {
        return state;
    }

    /**
     * {@inheritDoc}
     */
    public Date getActivationDate()
    {
        // Date is mutable, so each date getter returns a copy.
        return (Date)activationDate.clone();
    }

    /**
     * Clears the key data securely.
     * <p>
     * Overwrites the key contents and the key digest with zeros and replaces both with empty arrays.
     * <p>
     * Once this method is called it <i>CANNOT </i> be undone.
     */
    public void clearSensitiveData()
    {
        // The current arrays are zeroed before being replaced, so anyone still holding the
        // getRawKeyData reference sees zeros. After this, getKeyData and getKeyDigest return empty
        // arrays.
        Arrays.fill( keyData, (byte)0 );
        keyData = new byte[0];
        Arrays.fill( keyDigest, (byte)0 );
        keyDigest = new byte[0];
    }

    /**
     * {@inheritDoc}
     */
    public int getId()
    {
        return keyId;
    }

    /**
     * {@inheritDoc}
     */
    public KMUUID getUUID()
    {
        return uuid;
    }

    /**
     * {@inheritDoc}
     */
    public Algorithm getAlgorithm()
    {
        return algorithm;
    }

    /**
     * {@inheritDoc}
     */
    public KeyFormat getKeyFormat()
    {
        return keyFormat;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExportable()
    {
        return exportable;
    }

    /**
     * {@inheritDoc}
     */
    public Date getCreationDate()
    {
        return (Date)creationDate.clone();
    }

    /**
     * {@inheritDoc}
     */
    public Date getDeactivationDate()
    {
        return (Date)deactivationDate.clone();
    }

    /**
     * {@inheritDoc}
     */
    public void deleteKeyAlias( KeyAlias keyAlias )
    {
        if (keyAlias == null) throw new IllegalArgumentException( "The keyAlias parameter must not be null." );
        // The return value of Set.remove doubles as the existence check; matching uses KeyAlias
        // equality.
        if (!aliases.remove( keyAlias )) throw new IllegalArgumentException( "The specified keyAlias does not exist." );
    }

    /**
     * {@inheritDoc}
     */
    public void addKeyAlias( KeyAlias keyAlias )
    {
        if (keyAlias == null) throw new IllegalArgumentException( "The keyAlias parameter must not be null." );
        // Set.add returns false for an equal alias already present, which is reported as a
        // duplicate.
        if (!aliases.add( keyAlias )) throw new IllegalArgumentException( "The specified keyAlias already exists." );
    }

    /**
     * {@inheritDoc}
     */
    public void deleteAttribute( String attributeName )
    {
        if (attributeName == null)
            throw new IllegalArgumentException( "The attributeName parameter must not be null." );
        if (attributes.remove( attributeName ) == null)
            throw new IllegalArgumentException( "The specified attribute does not exist." );
    }

    /**
     * {@inheritDoc}
     */
    public void addAttribute( Attribute attribute )
    {
        if (attribute == null) throw new IllegalArgumentException( "The attribute parameter must not be null." );
        // add requires the name to be absent and modify requires it to be present. Both methods
        // then store the attribute under its name.
        if (attributes.containsKey( attribute.getName() ))
            throw new IllegalArgumentException( "An attribute with the same name already exists." );
        attributes.put( attribute.getName(), attribute );
    }

    /**
     * {@inheritDoc}
     */
    public void modifyAttribute( Attribute attribute )
    {
        if (attribute == null) throw new IllegalArgumentException( "The attribute parameter must not be null." );
        if (!attributes.containsKey( attribute.getName() ))
            throw new IllegalArgumentException( "An attribute with the same name does not exist." );
        attributes.put( attribute.getName(), attribute );
    }

    /**
     * {@inheritDoc}
     */
    public void changeState( StateAction operation )
    {
        // An empty reason code is recorded for state changes made without one.
        changeState( operation, "" );
    }

    /**
     * {@inheritDoc}
     */
    public void changeState( StateAction operation, String reasonCode )
    {
        // A null result means the table has no transition for this state and action.
        KeyStateCombination newState = KeyStateTable.lookup( state, operation );

        if (newState == null) throw new IllegalArgumentException( "State action cannot be applied" );

        // A transition that lands on the same state and sub-state is a no-op: it adds no history
        // entry and does not set modified.
        if (!newState.getState().equals( this.state.getState() )
                || !newState.getSubState().equals( this.state.getSubState() ))
        {
            this.changeHistory.add( new KeyStateOperation( operation, reasonCode ) );

            this.state = new KeyState( newState.getState(), newState.getSubState(), reasonCode );
            // Once this is set, ensureProtectable and ensureProcessable reject every crypto
            // operation on this object.
            this.modified = true;
        }
    }

    /**
     * Returns a boolean indicating if the CachedKey may be cached.
     * 
     * @return a boolean indicating if the CachedKey may be cached
     */
    public boolean isCacheable()
    {
        return cacheable;
    }

    /**
     * Set the time to live in the cache in milliseconds from when the CachedKey was created.
     * 
     * @param cacheTTL
     *            the time to live in milliseconds
     */
    public void setCacheTTL( long cacheTTL )
    {
        this.cacheTTL = cacheTTL;
        // Expiry counts from load time, not from now. For example, loadTime 1,000,000 and TTL
        // 60,000 give an expiry of 1,060,000. Calling this again discards any earlier extensions.
        this.cacheExpiry = this.loadTime + this.cacheTTL;
    }

    /**
     * Return the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was created.
     * 
     * @return the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was created
     */
    public long getLoadTime()
    {
        return loadTime;
    }

    /**
     * Set the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was last accessed.
     * 
     * @param lastAccess
     *            the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was last accessed
     */
    public void setLastAccess( long lastAccess )
    {
        this.lastAccess = lastAccess;
    }

    /**
     * Extend the expiration time in the cache of this CachedKey by another cacheTTL milliseconds.
     */
    public void extendCacheTTL()
    {
        // Adds to the current expiry. Continuing the example, one extension moves it from
        // 1,060,000 to 1,120,000.
        this.cacheExpiry += this.cacheTTL;
    }

    /**
     * Return the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was last accessed.
     * 
     * @return the time in milliseconds since January 1, 1970 (UTC) when the CachedKey was last accessed
     */
    public long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * Indicate that the CachedKey has been accessed by updating the time in milliseconds since January 1, 1970 (UTC)
     * when the CachedKey was last accessed.
     */
    public void touch()
    {
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Access KeyData byte[] reference. A reference to the actual data is returned, not a copy.
     * 
     * @return byte[] key data.
     */
    public byte[] getRawKeyData()
    {
        // Callers must not modify this array, since it is the key itself. clearSensitiveData
        // zeroes it in place.
        return keyData;
    }

    /**
     * {@inheritDoc}
     */
    public Encrypter getEncrypter() throws KMException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        // State checks run before the cipher check, so a modified or unusable key is reported
        // first.
        ensureProtectable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new HeaderEncrypter( this );
    }

    /**
     * {@inheritDoc}
     */
    public Encrypter getEncrypter( Provider provider ) throws KMException, NoSuchAlgorithmException,
            NoSuchPaddingException
    {
        ensureProtectable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new HeaderEncrypter( this, provider );
    }

    /**
     * {@inheritDoc}
     */
    public Encrypter getEncrypter( String providerName ) throws KMException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException
    {
        ensureProtectable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new HeaderEncrypter( this, providerName );
    }

    public Decrypter getDecrypter() throws KMException
    {
        // Decryption needs a sub-state that can process, while encryption and MAC need one that
        // can protect.
        ensureProcessable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new DecrypterImpl( this );
    }

    /**
     * {@inheritDoc}
     */
    public Decrypter getDecrypter( Provider provider ) throws KMException
    {
        ensureProcessable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new DecrypterImpl( this, provider );
    }

    /**
     * {@inheritDoc}
     */
    public Decrypter getDecrypter( String providerName ) throws KMException
    {
        ensureProcessable();
        if (algorithm.getMode2() != ServiceType.CIPHER) throw new KMException( NOT_CIPHER_MESSAGE );
        return new DecrypterImpl( this, providerName );
    }

    /**
     * {@inheritDoc}
     */
    public KMMac getMac() throws KMException, InvalidKeyException, NoSuchAlgorithmException
    {
        // MAC creation has no cipher-algorithm check.
        ensureProtectable();
        return new KMMacImpl( this );
    }

    /**
     * {@inheritDoc}
     */
    public KMMac getMac( Provider provider ) throws KMException, InvalidKeyException, NoSuchAlgorithmException
    {
        ensureProtectable();
        return new KMMacImpl( this, provider );
    }

    /**
     * {@inheritDoc}
     */
    public KMMac getMac( String providerName ) throws KMException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException
    {
        ensureProtectable();
        return new KMMacImpl( this, providerName );
    }

    /**
     * {@inheritDoc}
     */
    public Key getKey() throws InvalidKeyException
    {
        // This goes through getKeyData, so a non-exportable key throws InvalidKeyException and the
        // access is audited.
        return new SecretKeySpec( getKeyData(), this.algorithm.getBaseName() );
    }

    /**
     * Gets a Key object that refers to the sensitive internal key data. This is used to provide optimized access to the
     * key data for the encrypter/decrypter/MAC classes, to avoid making unnecessary cloned copies of the key data.
     */
    Key getInternalKey()
    {
        // This skips both the exportability check and the audit log. It is package-private and is
        // meant for the encrypter, decrypter and MAC classes.
        return new SecretKeySpec( getRawKeyData(), this.algorithm.getBaseName() );
    }

    /**
     * Returns a boolean indicating if the CachedKey exceeds its live time in the cache.
     * 
     * @return a boolean indicating if the CachedKey exceeds its live time in the cache
     */
    public boolean hasExceededCacheTTL()
    {
        // The comparison is strictly greater than, so at exactly cacheExpiry the key is not yet
        // expired.
        return (System.currentTimeMillis() > cacheExpiry);
    }

    /**
     * Access the set of deleted aliases.
     * 
     * @return KeyAlias[] array of aliases that were removed from the working copy.
     */
    public KeyAlias[] getDeletedAliases()
    {
        // Set difference, original minus working. For example, original {a,b} and working {b,c}
        // give deleted {a}, and getAddedAliases gives {c}. An alias removed and then re-added
        // appears in neither.
        Set deletedAliasesSet = new HashSet( originalAliases );
        deletedAliasesSet.removeAll( aliases );
        return (KeyAlias[])deletedAliasesSet.toArray( new KeyAlias[deletedAliasesSet.size()] );
    }

    /**
     * Access the set of added aliases.
     * 
     * @return KeyAlias[] collection of aliases that are inserted in the working copy.
     */
    public KeyAlias[] getAddedAliases()
    {
        Set addedAliasesSet = new HashSet( aliases );
        addedAliasesSet.removeAll( originalAliases );
        return (KeyAlias[])addedAliasesSet.toArray( new KeyAlias[addedAliasesSet.size()] );
    }

    /**
     * Access the collection of deleted attribute names.
     * 
     * @return String[] collection of attribute names that are deleted in the working copy.
     */
    public String[] getDeletedAttributeNames()
    {
        // A name deleted and then re-added is absent here and from the added list. It shows up as
        // modified only if the new Attribute differs.
        Set deletedAttributesSet = new HashSet( originalAttributes.keySet() );
        deletedAttributesSet.removeAll( attributes.keySet() );
        return (String[])deletedAttributesSet.toArray( new String[deletedAttributesSet.size()] );
    }

    /**
     * Access the collection of added attributes.
     * 
     * @return Attribute[] collection of attributes whose names are new in the working copy.
     */
    public Attribute[] getAddedAttributes()
    {
        Map addedAttributesMap = new HashMap( attributes );
        // Removing through keySet removes the whole entry from the copied map, leaving only names
        // that are new.
        addedAttributesMap.keySet().removeAll( originalAttributes.keySet() );
        Collection addedAttributes = addedAttributesMap.values();
        return (Attribute[])addedAttributes.toArray( new Attribute[addedAttributes.size()] );
    }

    /**
     * Access the collection of modified attributes.
     * 
     * @return Attribute[] collection of attributes that are altered in the working copy.
     */
    public Attribute[] getModifiedAttributes()
    {
        Map modifiedAttributesMap = new HashMap( attributes );
        // Only names present in both the original and the working copy are kept.
        modifiedAttributesMap.keySet().retainAll( originalAttributes.keySet() );

        Set modifiedAttributesSet = new HashSet( modifiedAttributesMap.values() );
        // An entry is reported only if its Attribute equals none of the original values.
        modifiedAttributesSet.removeAll( originalAttributes.values() );

        return (Attribute[])modifiedAttributesSet.toArray( new Attribute[modifiedAttributesSet.size()] );
    }

    /**
     * Access the collection of applied key state operations.
     * 
     * @return KeyStateOperation[] the state operations applied in the working copy, in order.
     */
    public KeyStateOperation[] getChangeHistory()
    {
        // History is kept in the order the changes were applied.
        return (KeyStateOperation[])changeHistory.toArray( new KeyStateOperation[changeHistory.size()] );
    }

    /**
     * Compares the key data and the working copies of aliases and attributes.
     */
    public boolean equals( Object o )
    {
        if (this == o) return true;
        if (!(o instanceof CachedKey)) return false;
        CachedKey other = (CachedKey)o;
        // This compares the working copies of aliases, attributes and state. The originals, change
        // history, modified flag and cache timing are ignored, and key format is compared by
        // identity.
        return keyClassName.equals( other.keyClassName ) && activationDate.equals( other.activationDate )
                && Arrays.equals( keyData, other.keyData ) && Arrays.equals( keyDigest, other.keyDigest )
                && algorithm.equals( other.algorithm ) && creationDate.equals( other.creationDate )
                && deactivationDate.equals( other.deactivationDate ) && keyId == other.keyId && uuid.equals( other.uuid )
                && keyFormat == other.keyFormat && exportable == other.exportable && state.equals( other.state )
                && aliases.equals( other.aliases ) && attributes.equals( other.attributes );

    }

    /**
     * Returns the inherent hash code of this instance
     * 
     * @return hash code value for this object.
     */
    public int hashCode()
    {
        // This sums the hashes of the same fields that equals compares.
        return keyClassName.hashCode() + activationDate.hashCode() + ArrayUtils.byteArrayHashCode( keyData )
                + ArrayUtils.byteArrayHashCode( keyDigest ) + algorithm.hashCode() + creationDate.hashCode()
                + deactivationDate.hashCode() + keyId + uuid.hashCode() + keyFormat.hashCode()
                + (exportable ? 1 : 0) + state.hashCode() + aliases.hashCode() + attributes.hashCode();
    }

    /**
     * Performs a deep clone, in the sense that the sensitive data is deep-copied but not in the sense that the other
     * internal objects are deep-copied.
     */
    public Object clone()
    {
        // The inherited clone copies fields by reference. The containers the copy may change, and
        // the key bytes, are then replaced so the copy's edits and clearSensitiveData do not reach
        // this object. Dates, aliases, Attribute objects and the original collections stay shared.
        CachedKey copy = (CachedKey)super.clone();
        copy.keyData = (byte[])this.keyData.clone();
        copy.keyDigest = (byte[])this.keyDigest.clone();
        copy.aliases = (Set)((HashSet)this.aliases).clone();
        copy.attributes = (Map)((HashMap)this.attributes).clone();
        copy.changeHistory = (List)((ArrayList)this.changeHistory).clone();
        return copy;
    }

    private void ensureProtectable() throws KMException
    {
        // A locally modified key is refused whatever its sub-state.
        if (modified || !(getKeyState().getSubState().canProtect()))
            throw new KMException( "This key cannot be used for encryption/mac operations" );
    }

    private void ensureProcessable() throws KMException
    {
        if (modified || !(getKeyState().getSubState().canProcess()))
            throw new KMException(
                                   "This key cannot be used for decryption/macVerify operations or has been modified locally" );
    }

    private String aliasesString()
    {
        StringBuffer buffer = new StringBuffer();
        KeyAlias[] keyAliases = getKeyAliases();

        // Joins aliases with ", " and no trailing separator; with no aliases the result is empty.
        // The order follows the set's iteration.
        if (keyAliases.length > 0)
        {
            for (int i = 0; i < keyAliases.length - 1; i++)
                buffer.append( keyAliases[i].toASCIIString() + ", " );

            buffer.append( keyAliases[keyAliases.length - 1].toASCIIString() );
        }

        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // Key data and digest are not part of this text.
        return new StringBuffer().append( "[" ).append( "UUID = " ).append( uuid.toString() ).append( '\n' ).append(
                "Key Class Name = " ).append( keyClassName ).append( '\n' ).append( "Id = " ).append( keyId ).append(
                '\n' ).append( "Aliases = " ).append( aliasesString() ).append( '\n' ).append( "State = " ).append(
                state.toString() ).append( '\n' ).append( "Algorithm = " ).append( algorithm.toString() ).append(
                '\n' ).append( "Attributes = " ).append( ArrayUtils.arrayToString( getAttributes() ) )
                .append( '\n' ).append( "Activation Date = " ).append( activationDate.toString() ).append( '\n' ).append(
                        "Creation Date = " ).append( creationDate.toString() ).append( '\n' ).append(
                        "Deactivation Date = " ).append( deactivationDate.toString() ).append( '\n' ).append(
                        "Key Format = " ).append( keyFormat.toString() ).append( '\n' ).append(
                        exportable ? "Key Is Exportable" : "Key Is Not Exportable" ).append( "]" ).toString();
    }
    /**
     * Appends the audit details of this key to a log message.
     * 
     * @param loginfo
     *            the log message to extend
     */
    protected void appendLogInfo(StringBuffer loginfo)
    {
    	// Appends the audit suffix that follows the message text. It reads certificate, so
    	// loadFrom must have been called first.
    	loginfo.append(": res.key.uuid[0]= ");
    	loginfo.append(this.getUUID());
    	loginfo.append(", res.key.classname[0]=");
    	loginfo.append(this.getKeyClassName());
    	loginfo.append(", res.cert.serial[0]=");
    	loginfo.append(certificate.getDataDir());
    	loginfo.append(", res.cert.issuer[0]=");
    	loginfo.append(certificate.getHostName());
    }
}
