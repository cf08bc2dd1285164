/*
 * Holds one key for a client session, with its material, metadata, aliases, attributes and
 * lifecycle state, and hands out encrypters, decrypters, MACs and sign-verifiers after policy and
 * state checks. The constructor keeps the starting aliases and attributes as a baseline, so the
 * diff methods can report local edits against the current copies. The session and policy manager
 * are transient and set only by bind, so bind must come before audited data access, attribute
 * edits, state changes and any encrypter, decrypter or MAC request. Cache bookkeeping uses a
 * construction timestamp, an expiry derived from the TTL, and a last-access time.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.Algorithm;
import com.rsa.kmc.Attribute;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.DigestAlgorithm;
import com.rsa.kmc.Encrypter;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.KMMac;
import com.rsa.kmc.KMSignVerifier;
import com.rsa.kmc.KMUUID;
import com.rsa.kmc.KeyAlias;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.KeyState;
import com.rsa.kmc.MUID;
import com.rsa.kmc.State;
import com.rsa.kmc.StateAction;
import com.rsa.kmc.TransportException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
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

public class ManagedKey extends KMKey
	implements Serializable {

	private static final long serialVersionUID = -1818300543826304352L;

	private static Logger logger = KmcLoggers.getAuditLogger();

	/**
	 * Transient, so it is null after construction or deserialization until bind supplies it; audit
	 * logging, cipher and MAC creation and the protect-with-deactivated-keys setting all read it.
	 */
	private transient ClientSettings session;

	/**
	 * Taken from the session in bind; attribute edits, state changes and encrypter, decrypter and
	 * MAC requests each call a check on it first.
	 */
	private transient PolicyManager usageGuard;
	
	/**
	 * Baseline aliases as passed to the constructor; it never changes, and the alias diff methods
	 * compare the current set against it.
	 */
	private final List originalAliases;
	
	private final String keyClassName;
	
	private final Date activationDate;

	/**
	 * Baseline attributes keyed by name; the attribute diff methods compare the current map
	 * against it.
	 */
	private final Map originalAttributes;
	
	/**
	 * Raw key material; for a non-symmetric key, getPrivateKey parses it as PKCS#8.
	 */
	protected byte[] keyData;
	
	private byte[] keyDigest;
	
	protected final CipherSpec algorithm;
	
	private final Date creationDate;
	
	private final Date deactivationDate;
	
	private final int id;
	
	private final KMUUID uuid;
	
	private final MUID muid;
	
	private final KeyFormat keyFormat;
	
	private final boolean exportable;
	
	/**
	 * Replaced by a new KeyState whenever changeState performs a real transition.
	 */
	private KeyState keyState;
	
	/**
	 * Current aliases, edited by addKeyAlias and deleteKeyAlias; starts as a copy of the baseline.
	 */
	private Set aliases;
	
	/**
	 * Current attributes keyed by name; starts as a copy of the baseline, so edits leave the
	 * baseline intact.
	 */
	private Map attributes;
	
	/**
	 * One StateChange per effective transition, in the order they happened.
	 */
	private List stateHistory = new ArrayList(); 
	
	/**
	 * Set by changeState; once true, checkForEncryption and checkDecryptable reject every encrypt,
	 * decrypt and MAC request on this instance.
	 */
	protected boolean modified;

	private static final String NOT_CIPHER_MESSAGE =
		"Algorithm is not a cipher algorithm.";

	private static final String DESEDE_ALGORITHM = "DESede";
	
	private static final String SUNJCE_PROVIDER = "SunJCE";

	/**
	 * Starts empty; only non-symmetric keys may set it, and only while it is still empty.
	 */
	private byte[] publicKeyData;

	private byte[] certData;

	/**
	 * Transient, so it is not written by writeObject.
	 */
	private transient byte[] secondaryData;

	private transient byte[] certRequestData;

	/**
	 * 0 = symmetric key, 1 = asymmetric key, 2 = security object.
	 */
	private int keyType;
		
	/**
	 * Defaults to 1 in the short constructor; the long constructor overrides it.
	 */
	private int keyFlags;
	
	/**
	 * Stays 0 until setKeySource is called.
	 */
	private int sourceCode = 0;

	private static final byte[] EMPTY_BYTES = new byte[0];

	private static final String TWEAK_ATTRIBUTE_NAME = "com.rsa.dpm.Tweak";
	
	private static final String FPE_RULES_ATTRIBUTE_NAME = "com.rsa.dpm.FpeFormatRules";
	
	private static final String BPS_TRANSFORMATION = "AES/BPS/NoPadding";
	
	/**
	 * validateTweak requires the Base64-decoded tweak to be exactly this many bytes.
	 */
	private static final int TWEAK_LENGTH = 8;

	private final boolean managed;
	
	/**
	 * Transient like expiryTime, so after deserialization both are zero until setTtlMillis runs
	 * again, and hasExceededCacheTTL then reports true.
	 */
	private transient long ttlMillis;

	private transient long expiryTime;
	
	/**
	 * Wall-clock milliseconds at construction; expiry is counted from here, not from creationDate.
	 */
	private final long creationTime;
	
	private long lastAccessTime;

	/**
	 * Assertions run only when the JVM enables them; otherwise a null argument fails later, at
	 * first use.
	 */
	public ManagedKey(
		CipherSpec algorithm,
		Date creationDate,
		Date deactivationDate,
		int id,
		KMUUID uuid,
		MUID muid,
		KeyFormat keyFormat,
		boolean exportable,
		KeyAlias[] keyAliases,
		String keyClassName,
		KeyState keyState,
		Date activationDate,
		Attribute[] attributes,
		byte[] keyData,
		byte[] keyDigest,
		boolean managed) {
		
		assert keyAliases != null;
		assert keyClassName != null;
		assert keyState != null;
		assert activationDate != null;
		assert attributes != null;
		assert keyData != null;
		assert keyDigest != null;
		assert algorithm != null;
		assert creationDate != null;
		assert deactivationDate != null;
		assert uuid != null;
		assert muid != null;
		assert keyFormat != null;

		// originalAliases is a fixed-size view over the caller's array, while aliases is a
		// separate HashSet, so duplicate aliases collapse in the current set.
		this.originalAliases = Arrays.asList(keyAliases);
		this.keyClassName = keyClassName;
		this.activationDate = activationDate;
		this.keyData = keyData;
		this.keyDigest = keyDigest;
		this.algorithm = algorithm;
		this.creationDate = creationDate;
		this.deactivationDate = deactivationDate;
		this.id = id;
		this.uuid = uuid;
		this.muid = muid;
		this.keyFormat = keyFormat;
		this.exportable = exportable;
		this.keyState = keyState;
		this.aliases = new HashSet(Arrays.asList(keyAliases));
		// Attributes are keyed by name; if two share a name, the later one replaces the earlier.
		Map attributeMap = new HashMap(attributes.length);
		for (int i = 0; i < attributes.length; i++)
			attributeMap.put(attributes[i].getName(), attributes[i]);
		originalAttributes = attributeMap;
		// Shallow copy: the baseline and the current map share Attribute objects, so a change is
		// seen only when a map entry is replaced, as modifyAttribute does.
		this.attributes = (Map) ((HashMap)attributeMap).clone();
		this.modified = false;
		this.managed = managed;
		creationTime = System.currentTimeMillis();
		// Symmetric defaults; the long constructor replaces these after delegating here.
		publicKeyData = EMPTY_BYTES;
		certData = EMPTY_BYTES;
		secondaryData = EMPTY_BYTES;
		certRequestData = EMPTY_BYTES;
		keyType = SYMMETRIC_KEY_TYPE;
		keyFlags = 1;
		// Starts lastAccessTime at construction time.
		touch();
	}

	/**
	 * Delegates to the short constructor for the shared fields, then overwrites the symmetric
	 * defaults with the asymmetric and security-object fields and refreshes the access time.
	 */
	public ManagedKey(
		CipherSpec algorithm,
		Date creationDate,
		Date deactivationDate,
		int id,
		KMUUID uuid,
		MUID muid,
		KeyFormat keyFormat,
		boolean exportable,
		KeyAlias[] keyAliases,
		String keyClassName,
		KeyState keyState,
		Date activationDate,
		Attribute[] attributes,
		byte[] keyData,
		byte[] keyDigest,
		boolean managed,
		byte[] publicKeyData,
		byte[] certData,
		byte[] secondaryData,
		int keyType,
		int keyFlags,
		byte[] certRequestData) {

		this(
			algorithm,
			creationDate,
			deactivationDate,
			id,
			uuid,
			muid,
			keyFormat,
			exportable,
			keyAliases,
			keyClassName,
			keyState,
			activationDate,
			attributes,
			keyData,
			keyDigest,
			managed);
		assert publicKeyData != null;
		assert certData != null;
		assert secondaryData != null;

		this.publicKeyData = publicKeyData;
		this.certData = certData;
		this.secondaryData = secondaryData;
		this.keyType = keyType;
		this.keyFlags = keyFlags;
		this.certRequestData = certRequestData;
		touch();
	}
	
	/**
	 * Must be called before any policy-checked or audited operation; a null session throws
	 * NullPointerException on getPolicyManager.
	 */
	@Override
	public void bind(ClientSettings session) {
		this.session = session;
		this.usageGuard = session.getPolicyManager();
	}

	PolicyManager getUsageGuard() {
		return usageGuard;
	}

	@Override
	public KeyAlias[] getKeyAliases() {
		// The order follows HashSet iteration and is not the order in which aliases were added.
		return (KeyAlias[]) aliases.toArray(new KeyAlias[aliases.size()]);
	}

	@Override
	public String getKeyClassName() {
		return keyClassName;
	}

	@Override
	public Attribute[] getAttributes() {
		return (Attribute[]) attributes.values().toArray(new Attribute[attributes.size()]);
	}

	@Override
	public byte[] getKeyData() throws InvalidKeyException {
		
		// Exportable keys return a copy of the material and log an info audit line when info
		// logging is on; other keys always log an error and throw. Both paths read the session
		// through appendKeyInfo.
		if (exportable) {
			StringBuilder sb = null;
			if (logger.isInfoEnabled()) {
						sb = new StringBuilder("1.2.1.6 5.4: Accessed key data from key");
						appendKeyInfo(sb);
						OriginIdFormatter.appendOriginId( session, sb);
						logger.info(sb.toString());
			}
			return (byte[]) keyData.clone();
		} else {
			StringBuilder sb = new StringBuilder("1.2.1.6 5.5: Error accessing key data, key is not exportable");
			appendKeyInfo(sb);
			logger.error(sb.toString());
			throw new InvalidKeyException("Key is not exportable.");
		}
	}
	
	@Override
	public byte[] getKeyDigest() {
		return (byte[]) keyDigest.clone();
	}

	@Override
	public KeyState getKeyState() {
		return keyState;
	}

	@Override
	public Date getActivationDate() {
		return (Date) activationDate.clone();
	}

	/**
	 * Zeroes the arrays in place before replacing them with empty ones, so any caller holding the
	 * array from getRawKeyData also sees zeros; an empty keyData also lets setKeyData accept new
	 * data on a non-symmetric key.
	 */
	@Override
	public void clearSensitiveData() {
		Arrays.fill(keyData, (byte)0);
		keyData = new byte[0];
		Arrays.fill(keyDigest, (byte)0);
		keyDigest = new byte[0];
	}

	@Override
	public int getId() { return id; }

	@Override
	public KMUUID getUUID() { return uuid; }
	
	@Override
	public MUID getMUID() { return muid; }

	@Override
	public Algorithm getAlgorithm() { return algorithm; }

	@Override
	public KeyFormat getKeyFormat() { return keyFormat; }

	@Override
	public boolean isExportable() { return exportable; }

	@Override
	public Date getCreationDate() {
		return (Date) creationDate.clone();
	}

	@Override
	public Date getDeactivationDate() {
		return (Date) deactivationDate.clone();
	}

	/**
	 * Alias edits run no policy check; a missing alias is rejected rather than ignored.
	 */
	@Override
	public void deleteKeyAlias(KeyAlias alias) {
		if (alias == null)
			throw new IllegalArgumentException("The keyAlias parameter must not be null.");
		if (!aliases.remove(alias))
			throw new IllegalArgumentException("The specified keyAlias does not exist.");
	}

	@Override
	public void addKeyAlias(KeyAlias alias) {
		if (alias == null)
			throw new IllegalArgumentException("The keyAlias parameter must not be null.");
		// Set.add returns false for an alias already present, which is reported as a duplicate.
		if (!aliases.add(alias))
			throw new IllegalArgumentException("The specified keyAlias already exists.");
	}

	/**
	 * Locally delete an attribute.
	 * @param attributeName name of the attribute to delete.
	 */
	@Override
	public void deleteAttribute(String attributeName) {
		// The policy check runs before argument validation, so a policy refusal takes precedence
		// over a null name.
		usageGuard.checkUpdateKey();
		if (attributeName == null)
			throw new IllegalArgumentException("The attributeName parameter must not be null.");
		if (attributes.remove(attributeName) == null)
			throw new IllegalArgumentException("The specified attribute does not exist.");
	}

	@Override
	public void addAttribute(Attribute attribute) {
		usageGuard.checkUpdateKey();
		if (attribute == null)
			throw new IllegalArgumentException("The attribute parameter must not be null.");
		// Adding needs a new name and modifying needs an existing one; both replace the map entry,
		// and getAddedAttributes and getModifiedAttributes rely on that.
		if (attributes.containsKey(attribute.getName()))
			throw new IllegalArgumentException("An attribute with the same name already exists.");
		attributes.put(attribute.getName(), attribute);
	}
	
	@Override
	public void modifyAttribute(Attribute attribute) {
		usageGuard.checkUpdateKey();
		if (attribute == null)
			throw new IllegalArgumentException("The attribute parameter must not be null.");
		if (!attributes.containsKey(attribute.getName()))
			throw new IllegalArgumentException("An attribute with the same name does not exist.");
		attributes.put(attribute.getName(), attribute);
	}

	@Override
	public void changeState(StateAction action) {
		changeState(action, "");
	}

	@Override
	public void changeState(StateAction action, String comment) {
		usageGuard.checkUpdateKey();
		// A null transition means the action is not allowed from the current state and substate.
		ActivationState next = KeyStateTransitions.lookup(keyState, action);
		if (next == null)
			throw new IllegalArgumentException("State action cannot be applied");
		// A transition that leaves both state and substate unchanged records nothing: no history
		// entry, no new KeyState (so the comment is dropped), and modified stays as it was.
		if (!next.getState().equals(keyState.getState()) ||
				!next.getSubState().equals(keyState.getSubState())) {
			stateHistory.add(new StateChange(action, comment));
			keyState = new KeyState(next.getState(), next.getSubState(), comment);
			modified = true;
		}
	}
	
	/**
	 * Set the certificate data for an asymmetric key.
	 * @param certData byte-array of certificate data for this key
	 * @throws KMException if this key is of Symmetric Type.
	 */
	@Override
	public void setCertData(byte[] certData) throws KMException {
		
		// Any keyType other than 0 or 2 passes, so asymmetric keys are accepted.
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric key/Security Object does not support the cert data.");
		}
		
		// Write-once: it can be set only while the stored value is null or empty.
		if (lengthOf(this.certData) != 0 ) {
			throw new KMException("Cert Data already exists, Cannot be updated.");
		}
		
		this.certData = certData == null ? null : (byte[]) certData.clone();
	}

	
	/**
	 * Set the key data for an asymmetric key.
	 * 
	 * @param keyData byte-array of key data for this key.
	 */
	@Override
	public void setKeyData(byte[] keyData) throws KMException {
		// Same type gate and write-once rule as the certificate setter; clearSensitiveData empties
		// keyData, which allows it to be set again.
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric key/Security Object does not support the key data.");
		}
		
		if (lengthOf(this.keyData) != 0 ) {
			throw new KMException("Key Data already exists, Cann't be updated.");
		}
		this.keyData = keyData == null ? null : (byte[]) keyData.clone();
	}
	
	/**
	 * Sets the public key data for an asymmetric key.
	 * @param publicKeyData byte-array of the public key data for this key.
	 * @throws KMException if this key is of Symmetric Type.
	 */
	@Override
	public void setPublicKeyData(byte[] publicKeyData) throws KMException {
		
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric key/Security Object does not support the public key data.");
		}
		
		if (lengthOf(this.publicKeyData) != 0) {
			throw new KMException("Public Key Data already exists, Cann't be updated.");
		}
		
		this.publicKeyData = publicKeyData == null ? null : (byte[]) publicKeyData.clone();
	}
	
	/**
	 * Get the public key data for this Asymmetric key.
	 * @return byte array of public key data.
	 * @throws KMException if this key is of Symmetric Type.
	 */
	@Override
	public byte[] getPublicKeyData() throws KMException {
		
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object does not have public key data.");
		}
		
		// Returns a copy, which is empty when nothing was ever set.
		return (byte[]) publicKeyData.clone();
	}
	
	/**
	 * Get the cert data for this Asymmetric key.
	 * @return byte array of cert data.
	 * @throws KMException if this key is of Symmetric Type.
	 */
	@Override
	public byte[] getCertData() throws KMException {
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object does not have cert data.");
		}
		
		// Unlike getPublicKeyData, an empty value is treated as absent and raised as an error.
		if ( lengthOf(certData) == 0) {
				throw new KMException("Cert data not found.");
		}
		
		return (byte[]) certData.clone();
	}
	
	/**
	 * Package-level accessor that applies only the type gate and returns the stored array without
	 * copying or checking for emptiness.
	 */
	byte[] requirePublicKeyData() throws KMException {
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object does not have public key data.");
		}
		
		return publicKeyData;
	}

	byte[] requireCertData() throws KMException {
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object does not have cert data.");
		}
		
		return certData;
	}

	/**
	 * Get the keyType for this key.
	 * @return the keyType for this key.
	 */
	@Override
	public int getKeyType() {
		return this.keyType;
	}

	int getKeyFlags() {
		return this.keyFlags;
	}

	/**
	 * Get the Cert request data for this Asymmetric key.
	 * @return byte array of cert request data.
	 * @throws KMException if this key is of Symmetric Type.
	 */
	@Override
	public byte[] getCertRequestData() throws KMException {
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object does not have cert request data.");
		}
		
		if (lengthOf(certRequestData) == 0) {
			throw new KMException("Cert Request data not found.");
		}
		
		return certRequestData;
	}

	public boolean isManaged() {
		return managed;
	}
	
	/**
	 * Expiry is measured from creationTime, not from now: created at 1000 with ttl 500 gives
	 * expiry 1500, even if this is called later.
	 */
	public void setTtlMillis(long ttlMillis) {
		this.ttlMillis = ttlMillis;
		this.expiryTime = creationTime + ttlMillis;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Each call adds one more TTL to the current expiry: 1500 with ttl 500 becomes 2000.
	 */
	public void extendExpiry() {
		expiryTime += ttlMillis;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	public void touch() {
		lastAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Skips the exportable check and the copy; toKey uses it to build keys internally.
	 */
	public byte[] getRawKeyData() {
		return keyData;
	}

	@Override
	public Encrypter getEncrypter() throws KMException, NoSuchAlgorithmException, NoSuchPaddingException {
		return getEncrypter(ClientSettings.jsafeProvider);
	}

	@Override
	public Encrypter getEncrypter(java.security.Provider provider) throws KMException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Order: policy check, then state check using the session setting, then the
		// cipher-category check, then the transformation decides between the tweak-based and the
		// plain encrypter.
		usageGuard.checkEncrypt();
		checkForEncryption(session.isProtectWithDeactivatedKeys());
		if (!isCipherAlgorithm())
			throw new KMException(NOT_CIPHER_MESSAGE);
		if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION))
			return new TweakCipher(this, session, provider);	
		return new CipherEncrypter(this, session, provider);
	}

	@Override
	public Encrypter getEncrypter(String providerName) throws KMException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		usageGuard.checkEncrypt();
		checkForEncryption(session.isProtectWithDeactivatedKeys());
		if (!isCipherAlgorithm())
			throw new KMException(NOT_CIPHER_MESSAGE);
		if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION))
			return new TweakCipher(this, session, providerName);	
		return new CipherEncrypter(this, session, providerName);
	}
	
	private boolean isCipherAlgorithm() {
		return algorithm.getCategory() == AlgorithmCategory.CIPHER;
	}
	
	@Override
	public Decrypter getDecrypter() throws KMException {
		return getDecrypter(ClientSettings.jsafeProvider);
	}

	@Override
	public Decrypter getDecrypter(java.security.Provider provider)  throws KMException {
		usageGuard.checkDecrypt();
		checkDecryptable();
		if (isCipherAlgorithm()) {
			if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION))
				return new TweakedCipher(this,  provider);
			return new HeaderDecrypter(this, provider);
			} else {
				throw new KMException(NOT_CIPHER_MESSAGE);
			}
	}

	@Override
	public Decrypter getDecrypter(String providerName) throws KMException {
		usageGuard.checkDecrypt();
		checkDecryptable();
		if (isCipherAlgorithm()) {
			if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION))
				return new TweakedCipher(this,  providerName);
			return new HeaderDecrypter(this, providerName);
			} else {
				throw new KMException(NOT_CIPHER_MESSAGE);
			}
	}


	@Override
	public KMMac getMac() throws KMException, InvalidKeyException, NoSuchAlgorithmException {
		return getMac(ClientSettings.jsafeProvider);
	}

	@Override
	public KMMac getMac(java.security.Provider provider) throws KMException, InvalidKeyException, NoSuchAlgorithmException {
		usageGuard.checkHmac();
		checkForEncryption(session.isProtectWithDeactivatedKeys());
		return new MacImpl(this, session, provider);
	}

	@Override
	public KMMac getMac(String providerName) throws KMException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		usageGuard.checkHmac();
		checkForEncryption(session.isProtectWithDeactivatedKeys());
		return new MacImpl(this, session, providerName);
	}
	
	/**
	 * Obtain the Java JCA java.security.Key wrapping this key's key data.
	 * @return the Java JCA wrapper for this key.
	 * @throws InvalidKeyException if the key does not have exportable key
	 * data.
	 */
	@Override
	public Key getKey() throws InvalidKeyException {
		// Goes through getKeyData, so a non-exportable key throws and an audit line is written;
		// the result is always a SecretKeySpec, whatever the key type.
		return new SecretKeySpec(getKeyData(), algorithm.getJceName());
	}

	/**
	 * Obtain the Java JCA java.security.Key wrapping this key's key data.
	 * @param keyFlag for an asymmetric key, 1 selects the public key,
	 * anything else the private key
	 * 
	 * @return the Java JCA wrapper for this key.
	 */
	Key toKey(int keyFlag){
		
		// Only type 0 yields a secret key; types 1 and 2 both go to the public or private parsing
		// path.
		if(this.keyType == SYMMETRIC_KEY_TYPE){
			return new SecretKeySpec(getRawKeyData(), algorithm.getJceName());
		}
		if(keyFlag == 1)
			return getPublicKey();
		
		return getPrivateKey();
	}
		
	/**
	 * get the public key data as a java.security.PublicKey.
	 * 
	 * @return Java JCA wrapper of the public key data.
	 */
	public PublicKey getPublicKey(){
		// Any failure, such as an unknown algorithm or empty or malformed X.509 data, surfaces as
		// IllegalArgumentException.
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm.getJceName());
			return keyFactory.generatePublic(
					new X509EncodedKeySpec(publicKeyData));
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Error when trying to load public key data for Asymmetric key");
		}
	}
	
	/**
	 * Get the private key data as a java.security.PrivateKey
	 * @return Java JCA wrapper of the private key data.
	 */
	public PrivateKey getPrivateKey() {
		// keyData is parsed as PKCS#8; any parsing or lookup failure becomes
		// IllegalArgumentException.
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm.getJceName());
			return keyFactory.generatePrivate(
					new PKCS8EncodedKeySpec((byte[]) keyData));
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Error when trying to load private key data for Asymmetric key.");
		}
	}
	
	// SunJCE needs a 24-byte DESede key, so a 16-byte two-key value is expanded
	Key toKey(java.security.Provider provider, int keyFlag){
		// All four conditions must hold; with no provider or any other provider, the 16-byte key
		// goes to toKey unchanged.
		if(provider!=null && DESEDE_ALGORITHM.equals(algorithm.getJceName())
				&& algorithm.getKeySize()==112
				&& keyData.length==16
				&& SUNJCE_PROVIDER.equalsIgnoreCase(provider.getName())) {
			// For a key K1||K2 of 8 bytes each, this builds K1||K2||K1: bytes 0 to 15 are copied,
			// then bytes 0 to 7 are repeated at offset 16.
			byte[] newbuf = new byte[24];
			System.arraycopy(keyData, 0, newbuf, 0, keyData.length);
			System.arraycopy(keyData, 0, newbuf, 16, 8);
			return new SecretKeySpec(newbuf, algorithm.getJceName());
		} else {
			return toKey(keyFlag);
		}
	}

	/**
	 * Determine whether the time-to-live for this key has been exceeded.
	 * @return true if this key is no longer valid in the cache.
	 */
	@Override
	public boolean hasExceededCacheTTL() {
		// Strictly later than the expiry; exactly at expiryTime the key still counts as valid.
		return System.currentTimeMillis() > expiryTime;
	}

	/**
	 * Baseline minus current: a baseline of {a, b} and a current set of {b, c} gives {a};
	 * getAddedAliases gives {c}.
	 */
	public KeyAlias[] getDeletedAliases() {
		Set deleted = new HashSet(originalAliases);
		deleted.removeAll(aliases);
		return (KeyAlias[]) deleted.toArray(new KeyAlias[deleted.size()]);
	}

	public KeyAlias[] getAddedAliases() {
		Set added = new HashSet(aliases);
		added.removeAll(originalAliases);
		return (KeyAlias[]) added.toArray(new KeyAlias[added.size()]);
	}

	/**
	 * Names in the baseline that no longer appear in the current map.
	 */
	public String[] getRemovedAttributeNames() {
		Set deleted = new HashSet(originalAttributes.keySet());
		deleted.removeAll(attributes.keySet());
		return (String[]) deleted.toArray(new String[deleted.size()]);
	}
	
	/**
	 * Copies the current map and drops baseline names, leaving only the entries added since
	 * construction.
	 */
	public Attribute[] getAddedAttributes() {
		Map added = new HashMap(attributes);
		added.keySet().removeAll(originalAttributes.keySet());
		Collection addedValues = added.values();
		return (Attribute[]) addedValues.toArray(new Attribute[addedValues.size()]);
	}
	
	/**
	 * Keeps names present in both maps, then drops any current value equal to a baseline value:
	 * changing colour from red to blue reports blue, while changing it back to an equal red
	 * reports nothing.
	 */
	public Attribute[] getModifiedAttributes() {
		Map overlapping = new HashMap(attributes);
		overlapping.keySet().retainAll(originalAttributes.keySet());
		Set modified = new HashSet(overlapping.values());
		modified.removeAll(originalAttributes.values());
		return (Attribute[]) modified.toArray(new Attribute[modified.size()]);
	}

	public StateChange[] getStateHistory() {
		return (StateChange[]) stateHistory.toArray(new StateChange[stateHistory.size()]);
	}
	
	/**
	 * Compares material and metadata, but not the baselines, stateHistory, modified, keyFlags,
	 * secondaryData, certRequestData or the cache times.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof ManagedKey))
			return false;
		ManagedKey otherKey = (ManagedKey) other;
		return
			keyClassName.equals(otherKey.keyClassName) &&
			activationDate.equals(otherKey.activationDate) &&
			Arrays.equals(keyData, otherKey.keyData) &&
			Arrays.equals(publicKeyData, otherKey.publicKeyData) &&
			Arrays.equals(certData, otherKey.certData) &&
			Arrays.equals(keyDigest, otherKey.keyDigest) &&
			algorithm.equals(otherKey.algorithm) &&
			creationDate.equals(otherKey.creationDate) &&
			deactivationDate.equals(otherKey.deactivationDate) &&
			id == otherKey.id &&
			uuid.equals(otherKey.uuid) &&
			muid.equals(otherKey.muid) &&
			keyFormat == otherKey.keyFormat &&
			exportable == otherKey.exportable &&
			keyState.equals(otherKey.keyState) &&
			aliases.equals(otherKey.aliases) &&
			attributes.equals(otherKey.attributes) &&
			keyType == otherKey.keyType;
	}
	
	@Override
	public int hashCode() {
		// A plain sum over the fields equals compares, so equal keys get equal hashes.
		return
			keyClassName.hashCode() + 
			activationDate.hashCode() +
			Arrays.hashCode(keyData) +
			Arrays.hashCode(keyDigest) +
			Arrays.hashCode(publicKeyData) +
			Arrays.hashCode(certData) +
			algorithm.hashCode() +
			creationDate.hashCode() +
			deactivationDate.hashCode() +
			id +
			uuid.hashCode() +
			muid.hashCode() +
			keyFormat.hashCode() +
			(exportable ? 1 : 0) +
			keyState.hashCode() +
			aliases.hashCode() +
			attributes.hashCode() +
			keyType;
	}

	@Override
	public Object clone()  {
		// Copies keyData, keyDigest, aliases, attributes and history so edits on the clone stay
		// separate; the other arrays, the baselines and the Attribute objects stay shared.
		ManagedKey clone = (ManagedKey) super.clone();
		clone.keyData = (byte[]) keyData.clone();
		clone.keyDigest = (byte[]) keyDigest.clone();
		clone.aliases = (Set) ((HashSet)aliases).clone();
		clone.attributes = (Map) ((HashMap)attributes).clone();
		clone.stateHistory = (List) ((ArrayList)stateHistory).clone();
		return clone;
	}
	
	/**
	 * The parameter carries the session's protect-with-deactivated-keys setting, which lets
	 * deactivated keys still encrypt or MAC when it is true.
	 */
	private void checkForEncryption(boolean order) throws KMException {

		// && binds tighter than ||. A locally modified key always fails. Otherwise it fails only
		// when the substate cannot protect and the key is not the case of DEACTIVATED with the
		// flag true. Callers pass the session's protect-with-deactivated-keys setting as that flag.
		if (modified ||
			!getKeyState().getSubState().canProtect() &&
			!(getKeyState().getState() == State.DEACTIVATED && order)) {
			throw new KMException("This key cannot be used for encryption/mac operations");
		}
	}

	private void checkDecryptable() throws KMException {

		// A key passes when it is unmodified and either pre-activated or in a substate that can
		// process; for example, a pre-activated key passes even if its substate cannot process.
		if (modified ||
			!(getKeyState().getState() == State.PRE_ACTIVATED ||
			getKeyState().getSubState().canProcess())) {
			throw new KMException("This key cannot be used for decryption/macVerify operations or has been modified locally");
		}

	}

	/**
	 * Joins aliases with ", " and returns an empty string when there are none.
	 */
	private String aliasesAsString()	{
		
		StringBuilder sb = new StringBuilder();
		KeyAlias[] aliases = getKeyAliases();
		if(aliases.length > 0){
			for(int i = 0; i < aliases.length-1; i++){
				sb.append((aliases[i]).toASCIIString() + ", ");
			}
			sb.append(aliases[aliases.length-1].toASCIIString());
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// Lists metadata only; the key material, digest, public key and certificate bytes are left
		// out. keySource is the text that setKeySource writes.
		return ("[" +
				"MUID = " + muid.toString() + '\n' +
				"[UUID = " + uuid.toString() + '\n' +
				"Key Class Name = " + keyClassName + '\n' +
				"Id = " + id + '\n' +
				"Aliases = " + aliasesAsString() + '\n' +
				"State = " + keyState.toString() + '\n' +
				"Algorithm = " + algorithm.toString() + '\n' +
				"Attributes = " + ByteArrays.joinObjects(getAttributes()) + '\n' +
				"Activation Date = " + activationDate.toString() + '\n' +
				"Creation Date = " + creationDate.toString() + '\n' +
				"Deactivation Date = " + deactivationDate.toString() + '\n' +
				"Key Format = " + keyFormat.toString() + '\n' +
				(exportable ? "Key Is Exportable" : "Key Is Not Exportable") + '\n' +
				"Key Type = " + keyTypeName(keyType) + '\n' +
				"Key Source = " + keySource + "]");
	}

	/**
	 * Get a name for a keyType value for printing.
	 * @return a printable name for the keyType.
	 */
	private String keyTypeName(int keyType) {
		// Any value other than the three constants falls through to the unknown label.
		switch(keyType)	{
			case SYMMETRIC_KEY_TYPE:
				return "Symmetric Key";

			case ASYMMETRIC_KEY_TYPE:
				return "Asymmetric Key";

			case SECURITY_OBJECT_TYPE:
				return "Security Object";
		}
		return "Unknown Key Type";
	}
	
	protected void appendKeyInfo(StringBuilder sb) {
		// Needs a bound session. The serial number and issuer name are read from it.
		sb.append(": res.key.muid[0]= ");
		sb.append(this.getMUID());
		sb.append(", res.key.uuid[0]= ");
		sb.append(this.getUUID());
		sb.append(", res.key.classname[0]=");
		sb.append(this.getKeyClassName());
		sb.append(", res.cert.serial[0]=");
		sb.append(session.getSerialNumber());
		sb.append(", res.cert.issuer[0]=");
		sb.append(session.getIssuerName());
		
	}

	@Override
	public KMSignVerifier getSignVerifier() throws KMException {
		// Only the key type is checked here: no policy, state or modified check is made before the
		// signer is built.
		checkSignable();
		return new KeySigner(this, session, ClientSettings.jsafeProvider);
	}

	@Override
	public KMSignVerifier getSignVerifier(DigestAlgorithm digest)
			throws KMException, NoSuchAlgorithmException {
		checkSignable();
		return new KeySigner(this, session, ClientSettings.jsafeProvider, digest);
	}

	@Override
	public KMSignVerifier getSignVerifier(java.security.Provider provider, DigestAlgorithm digest)
			throws KMException, NoSuchAlgorithmException {
		checkSignable();
		return new KeySigner(this, session, provider, digest);
	}

	@Override
	public KMSignVerifier getSignVerifier(String providerName, DigestAlgorithm digest)
			throws KMException, NoSuchAlgorithmException, NoSuchProviderException {
		checkSignable();
		return new KeySigner(this, session, providerName, digest);
	}

	/**
	 * Check that this Key can be used for Signing.
	 * @throws KMException exception should the key not be used for signing.
	 */
	private void checkSignable() throws KMException {

		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric Key/Security Object can not perform sign/verify operations.");
		}
		
	}

	/**
	 * null counts as empty, so the write-once setters also accept a value when the stored value is
	 * null.
	 */
	private static int lengthOf(byte[] buffer) {
		return buffer == null ? 0 : buffer.length;
	}
	
	private void readState(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default serialization skips the transient session, policy manager, TTL, expiry,
		// secondary and certificate request fields, so a deserialized key needs bind and
		// setTtlMillis again.
		out.defaultWriteObject();
	}

	/**
	 * @return tweak value
	 * @throws UnsupportedOperationException throws an exception for all key types other than BPS  
	 * @throws KMWrapException this exception will be thrown if tweak value was in valid
	 */
	@Override
	public byte[] getTweak() throws UnsupportedOperationException, KMWrapException, TransportException {
		
		byte [] tweak = null;
		
		// Only BPS keys carry a tweak; the first attribute with the tweak name is Base64-decoded,
		// and no match leaves it null.
		if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION)) {
			Attribute[] attrs = this.getAttributes();
			
			for(Attribute a : attrs) {
				if(a.getName().equals(TWEAK_ATTRIBUTE_NAME)) {
					tweak = Base64.decode(a.getValueAsString());
					break;
				}
			}
			validateTweak(tweak);
			return tweak;
		} else {
			throw new UnsupportedOperationException("Tweak is not supported for this Key");
		}
	}
	
	
	
	/**
	 * A missing tweak and one of the wrong length both raise KMWrapException after an info log
	 * line.
	 */
	private void validateTweak(byte [] tweakVal) throws KMWrapException {
		if(tweakVal == null){
			logger.info("1.1.1.2.3 1.12" + " Invalid Tweak : " + tweakVal);
			throw new KMWrapException("Tweak value was not found for this key");
		} else if(tweakVal.length != TWEAK_LENGTH) {
			logger.info("1.1.1.2.3 1.12" + " Tweak Length :" + tweakVal.length + " is invalid. Expected Tweak length is "+ TWEAK_LENGTH);
			throw new KMWrapException("Invalid Tweak Value. Tweak Should be of length " + TWEAK_LENGTH );
		}	
	}
	
	/**
	* @return the FPE format rules of this key, or null if it has none.
	* @throws UnsupportedOperationException throws an exception for all key types other than BPS.  
	*/
	public FormatConfig getFpeFormatRules() {
		// A new parser is built on each call.
		KeyClassResolver fpeFormatConfigResolver = new FpeFormatParser();
		FormatConfig config = null;
		if(((CipherSpec) getAlgorithm()).matchesTransformation(BPS_TRANSFORMATION)) {
			Attribute[] attrs = this.getAttributes();
			// No break: if several attributes share the rules name, the last one in the map order
			// wins, and with none the result is null.
			for(Attribute a : attrs) {
				if(a.getName().equals(FPE_RULES_ATTRIBUTE_NAME)) {
					config = fpeFormatConfigResolver.resolve(a.getValueAsString());
				}
			}
			return config;
		} else {
			throw new UnsupportedOperationException("FPE format rules not supported for this key ");
		}
	}

	public void setCertRequestData(byte[] certReqData) throws KMException {
		
		if (this.keyType == SYMMETRIC_KEY_TYPE || this.keyType == SECURITY_OBJECT_TYPE) {
			throw new KMException("Symmetric key/Security Object does not support the public key data.");
		}
		
		// Same write-once rule as the other asymmetric setters: accepted only while the stored
		// request data is null or empty.
		if (lengthOf(certRequestData) != 0) {
			throw new KMException("Public Key Data already exists, Cann't be updated.");
		}
		
		certRequestData = certReqData == null ? null : (byte[]) certReqData.clone();
		
	}
	
	/**
	 * Returns a code representing the source of the Key.
	 * @return 1 for the cache, 2 for the server, 0 if not set.
	 */
	@Override
	public int getKeySource() {
		return sourceCode;
	}
	
	/**
	 * Sets the source of the Key
	 * @param source The source of the Key
	 */
	void setKeySource(int source) {
		this.sourceCode = source;
		// Only the cache and server codes update the printable keySource; any other code is stored
		// while the previous text is kept.
		if(KEY_SOURCE_CACHE == source){
			keySource = "Cache";
		} else if(KEY_SOURCE_SERVER == source){
			keySource =  "Server";
		} 
	}
}
