package com.rsa.kmc.transport;

import com.rsa.kmc.DigestAlgorithm;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMSignVerifier;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.ShortBufferException;

/**
 * Signs and verifies with a managed key. Signed output is a header naming the key and digest, then
 * the raw signature. Some constructors take the key directly, and others recover it from the
 * header of a signed blob.
 */
final class KeySigner
  implements KMSignVerifier
{
  KMContext context;
  ManagedKey key;
  ClientSettings keyOwner;
  Signature signature;
  Provider provider;
  String providerName;
  String digestName;
  Header header;
  private PolicyManager guard;
  byte[] signatureBytes;
  int bytesProcessed;
  private static final int PUBLIC_KEY_TYPE = 1;
  private static final int PRIVATE_KEY_TYPE = 2;
  private static final String INPUT_NULL_MESSAGE = "Input cannot be null.";
  private static final String ILLEGAL_SIZE_MESSAGE = "Illegal input size.";
  private static final byte[] EMPTY_BYTES = new byte[0];
  private static final int BITS_PER_BYTE = 8;
  
  /**
   * Verify-side constructor. The digest name and the key both come from the header of the signed
   * bytes, and the key is resolved through the context.
   */
  KeySigner(KMContext paramKMContext, ClientSettings paramClientSettings, String paramString, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws KMException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
  {
    this.context = paramKMContext;
    this.keyOwner = paramClientSettings;
    this.providerName = paramString;
    
    // Must run before digestName is read, because it sets header, key and signatureBytes.
    parseHeader(paramArrayOfByte, paramInt1, paramInt2);
    this.digestName = new String(this.header.getData());
    
    this.signature = Signature.getInstance(this.digestName, this.providerName);
  }
  
  KeySigner(KMContext paramKMContext, ClientSettings paramClientSettings, Provider paramProvider, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws KMException, NoSuchAlgorithmException, InvalidKeyException
  {
    this.context = paramKMContext;
    this.keyOwner = paramClientSettings;
    this.provider = paramProvider;
    
    parseHeader(paramArrayOfByte, paramInt1, paramInt2);
    this.digestName = new String(this.header.getData());
    
    this.signature = Signature.getInstance(this.digestName, this.provider);
  }
  
  /**
   * signature stays null so that a later initSign or initVerify can still pick the digest.
   */
  KeySigner(ManagedKey paramManagedKey, ClientSettings paramClientSettings, Provider paramProvider)
  {
    this.key = paramManagedKey;
    this.keyOwner = paramClientSettings;
    this.signature = null;
    this.provider = paramProvider;
    try
    {
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException localKMHeaderException)
    {
      // A failure to build the default header is rethrown unchecked.
      throw new RuntimeException(localKMHeaderException);
    }
  }
  
  /**
   * The engine is created here, so the initSign overloads that take a DigestAlgorithm will then
   * throw.
   */
  KeySigner(ManagedKey paramManagedKey, ClientSettings paramClientSettings, Provider paramProvider, DigestAlgorithm paramDigestAlgorithm)
    throws NoSuchAlgorithmException
  {
    this.key = paramManagedKey;
    this.keyOwner = paramClientSettings;
    this.provider = paramProvider;
    this.digestName = toDigestName(paramDigestAlgorithm);
    try
    {
      this.signature = Signature.getInstance(this.digestName, this.provider);
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException localKMHeaderException)
    {
      throw new RuntimeException(localKMHeaderException);
    }
  }
  
  KeySigner(ManagedKey paramManagedKey, ClientSettings paramClientSettings, String paramString, DigestAlgorithm paramDigestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.key = paramManagedKey;
    this.keyOwner = paramClientSettings;
    this.providerName = paramString;
    this.digestName = toDigestName(paramDigestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.providerName);
    try
    {
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException localKMHeaderException)
    {
      throw new RuntimeException(localKMHeaderException);
    }
  }
  
  private String toDigestName(DigestAlgorithm paramDigestAlgorithm)
  {
    return paramDigestAlgorithm.toString();
  }
  
  @Override
  public void clearSensitiveData()
  {
    this.key = null;
    this.context = null;
    this.signature = null;
    Overwrite.overwrite(this.signatureBytes);
    this.signatureBytes = null;
  }
  
  @Override
  public Provider getProvider()
  {
    if (this.signature != null) {
      return this.signature.getProvider();
    }
    if (this.provider != null) {
      return this.provider;
    }
    if (this.providerName != null) {
      return Security.getProvider(this.providerName);
    }
    throw new IllegalStateException("Object not initialized");
  }
  
  @Override
  public void initSign()
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    // The usage policy is checked before any engine is created.
    getGuard().checkSign();
    if (this.signature == null)
    {
      // When no digest was chosen, RSA with SHA-256 is used.
      this.digestName = toDigestName(DigestAlgorithm.RSA_WITH_SHA256);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    // 2 is PRIVATE_KEY_TYPE.
    this.signature.initSign((PrivateKey)this.key.toKey(2));
  }
  
  @Override
  public void initSign(DigestAlgorithm paramDigestAlgorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    // A digest can be chosen only once per instance.
    if (this.signature != null) {
      throw new IllegalArgumentException("Digest Algorithm has already given.");
    }
    this.digestName = toDigestName(paramDigestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.provider);
    this.signature.initSign((PrivateKey)this.key.toKey(2));
  }
  
  @Override
  public void initSign(SecureRandom paramSecureRandom)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    if (this.signature == null)
    {
      this.digestName = toDigestName(DigestAlgorithm.RSA_WITH_SHA256);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initSign((PrivateKey)this.key.toKey(2), paramSecureRandom);
  }
  
  @Override
  public void initSign(DigestAlgorithm paramDigestAlgorithm, SecureRandom paramSecureRandom)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    if (this.signature != null) {
      throw new IllegalArgumentException("Digest Algorithm has already given.");
    }
    this.digestName = toDigestName(paramDigestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.provider);
    this.signature.initSign((PrivateKey)this.key.toKey(2), paramSecureRandom);
  }
  
  @Override
  public void initVerify()
    throws InvalidKeyException
  {
    getGuard().checkVerify();
    // This overload needs a digest already set by a constructor or an earlier init.
    if (this.signature == null) {
      throw new IllegalArgumentException("Digest Algorithm has not given.");
    }
    this.signature.initVerify((PublicKey)this.key.toKey(1));
  }
  
  @Override
  public void initVerify(byte[] paramArrayOfByte)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    if (paramArrayOfByte == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    initVerify(paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  @Override
  public void initVerify(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    // With no engine yet, the digest is taken from the header of the signed bytes. parseHeader
    // also replaces key with the key that header names.
    if (this.signature == null)
    {
      parseHeader(paramArrayOfByte, paramInt1, paramInt2);
      this.signature = Signature.getInstance(new String(this.header.getData()), this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(1));
  }
  
  @Override
  public void initVerify(byte[] paramArrayOfByte, int paramInt1, int paramInt2, DigestAlgorithm paramDigestAlgorithm)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    if (this.signature == null)
    {
      parseHeader(paramArrayOfByte, paramInt1, paramInt2);
      this.digestName = toDigestName(paramDigestAlgorithm);
      String str = new String(this.header.getData());
      // The header's digest must equal the one requested.
      if (!this.digestName.equals(str)) {
        throw new KMException("Digest Algorithm does not match for signed Data.");
      }
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(1));
  }
  
  private PolicyManager getGuard()
  {
    // Fetched lazily from key, so key must be set before any init call.
    if (this.guard == null) {
      this.guard = this.key.getUsageGuard();
    }
    return this.guard;
  }
  
  public void initVerify(DigestAlgorithm paramDigestAlgorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    if (this.signature == null)
    {
      this.digestName = toDigestName(paramDigestAlgorithm);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(1));
  }
  
  @Override
  public byte[] sign()
    throws SignatureException
  {
    // With no extra data, this signs only what was already fed through update.
    return sign(EMPTY_BYTES);
  }
  
  @Override
  public byte[] sign(byte[] paramArrayOfByte)
    throws SignatureException
  {
    return sign(paramArrayOfByte, 0, lengthOf(paramArrayOfByte));
  }
  
  @Override
  public byte[] sign(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws SignatureException
  {
    // Any data passed here is added to the running signature before signing.
    if (paramInt2 > 0) {
      update(paramArrayOfByte, paramInt1, paramInt2);
    }
    // Sized for header plus signature, and cut down below when the result is shorter.
    byte[] arrayOfByte = new byte[getSignatureSize()];
    int i;
    try
    {
      i = signInto(paramArrayOfByte, paramInt1, paramInt2, arrayOfByte, 0);
    }
    catch (ShortBufferException localShortBufferException)
    {
      // The buffer comes from getSignatureSize, so a short buffer is not expected and is rethrown
      // unchecked.
      throw new RuntimeException(localShortBufferException);
    }
    // The result is trimmed whenever it is shorter than the buffer.
    if (i != arrayOfByte.length)
    {
      byte[] arrayOfByte2 = new byte[i];
      System.arraycopy(arrayOfByte, 0, arrayOfByte2, 0, i);
      return arrayOfByte2;
    }
    return arrayOfByte;
  }
  
  @Override
  public int sign(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws SignatureException, ShortBufferException
  {
    if (paramInt2 > 0) {
      update(paramArrayOfByte1, paramInt1, paramInt2);
    }
    return signInto(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }
  
  // Writes the header followed by the raw signature into the output buffer
  private int signInto(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws SignatureException, ShortBufferException
  {
    if ((paramInt1 < 0) || (paramInt2 < 0) || (paramInt3 < 0) || ((paramArrayOfByte1 != null) && (paramArrayOfByte1.length < paramInt2 - paramInt1))) {
      throw new IllegalArgumentException("Illegal input size.");
    }
    // The digest name goes into the header, and an empty name means no digest was chosen.
    byte[] arrayOfByte = this.digestName.getBytes();
    if (lengthOf(arrayOfByte) == 0) {
      throw new SignatureException("Digest Algorithm has not given.");
    }
    OriginatorInfo localOriginatorInfo = this.keyOwner.getOriginatorInfo();
    
    // Encodes the header at the offset and returns its length. The signature is then written right
    // after it, into the rest of the buffer.
    int i = this.header.encode(this.key, localOriginatorInfo, arrayOfByte, paramArrayOfByte2, paramInt3, true);
    
    return i + this.signature.sign(paramArrayOfByte2, paramInt3 + i, paramArrayOfByte2.length - paramInt3 - i);
  }
  
  @Override
  public void update(byte paramByte)
    throws SignatureException
  {
    this.signature.update(paramByte);
    // bytesProcessed counts every byte fed, including bytes passed to sign and verify.
    this.bytesProcessed += 1;
  }
  
  @Override
  public void update(byte[] paramArrayOfByte)
    throws SignatureException
  {
    if (paramArrayOfByte == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    update(paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  @Override
  public void update(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws SignatureException
  {
    if (paramArrayOfByte == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    this.signature.update(paramArrayOfByte, paramInt1, paramInt2);
    this.bytesProcessed += paramInt2;
  }
  
  @Override
  public void update(ByteBuffer paramByteBuffer)
    throws SignatureException
  {
    if (paramByteBuffer == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    // Copies from position to limit, which leaves the buffer's position at its limit.
    int i = paramByteBuffer.position();
    byte[] arrayOfByte = new byte[paramByteBuffer.limit() - i];
    paramByteBuffer.get(arrayOfByte, 0, arrayOfByte.length);
    
    update(arrayOfByte, 0, arrayOfByte.length);
  }
  
  @Override
  public boolean verify()
    throws KMException, SignatureException
  {
    // Uses the signature that parseHeader kept during initVerify with signed bytes.
    if (this.signatureBytes == null) {
      throw new SignatureException("Signature to verify has not been set.");
    }
    return verify(this.signatureBytes, 0, this.signatureBytes.length, null, 0);
  }
  
  @Override
  public boolean verify(byte[] paramArrayOfByte)
    throws KMException, SignatureException
  {
    if (paramArrayOfByte == null) {
      throw new SignatureException("Signature cannot be null.");
    }
    return verify(paramArrayOfByte, 0, paramArrayOfByte.length);
  }
  
  @Override
  public boolean verify(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws KMException, SignatureException
  {
    return verify(paramArrayOfByte, paramInt1, paramInt2, null, 0);
  }
  
  @Override
  public boolean verify(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws SignatureException
  {
    if (paramArrayOfByte1 == null) {
      throw new SignatureException("Signature to verify has not been set.");
    }
    // Optional data is fed from paramInt3 to the end of the array before verifying.
    if (paramArrayOfByte2 != null) {
      update(paramArrayOfByte2, paramInt3, paramArrayOfByte2.length - paramInt3);
    }
    // A raw signature is the key size in bytes, so a 2048-bit key gives 256.
    int i = this.key.getAlgorithm().getKeySize() / 8;
    // A signature longer than the raw key size still carries its header
    if (paramArrayOfByte1.length != i) {
      try
      {
        // Parsing also resets key from the header, unless the verifier was made from a key.
        parseHeader(paramArrayOfByte1, paramInt1, paramInt2);
      }
      catch (KMException localKMException)
      {
        throw new SignatureException(localKMException);
      }
      // The header's digest must match the engine's algorithm.
      checkDigestAlgorithm();
      
      // From here on, only the bytes after the header are verified.
      paramArrayOfByte1 = this.signatureBytes;
      paramInt1 = 0;
      paramInt2 = this.signatureBytes.length;
    }
    return this.signature.verify(paramArrayOfByte1, paramInt1, paramInt2);
  }
  
  /**
   * Buffer size for sign output: key bytes, plus header size, a fixed 15, and the digest name. For
   * a 2048-bit key, a 40-byte header and a 13-byte name, that is 256 + 40 + 15 + 13 = 324.
   */
  public int getSignatureSize()
  {
    int i = this.key.getAlgorithm().getKeySize() / 8;
    
    int j = this.header.computeSizeFor(this.key, 0);
    int k = 0;
    int m = this.digestName.getBytes().length;
    // A header format that reports zero size gives the raw key size alone.
    if (j == 0) {
      return i;
    }
    return i + (j + 15 + m);
  }
  
  @Override
  public void setHeaderFormat(HeaderFormat paramHeaderFormat)
    throws KMHeaderException
  {
    // Key type 1 can't use the 1.5 header formats for signing or verifying.
    if ((this.key.getKeyType() == 1) && ((paramHeaderFormat == HeaderFormat.VERSION_1_5) || (paramHeaderFormat == HeaderFormat.VERSION_1_5_BASE64))) {
      throw new KMHeaderException("Not Supported Header format for Signing/verifying Data.");
    }
    // The format is fixed once a signature to verify has been taken from a header.
    if (this.signatureBytes != null) {
      throw new KMHeaderException("Signature to verify already set.");
    }
    this.header = Header.create(paramHeaderFormat);
  }
  
  // Reads the header, resolves the key it names and keeps the bytes after it as the signature
  private void parseHeader(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws KMException
  {
    // At least 12 bytes from the offset are required.
    if ((paramArrayOfByte == null) || (paramInt1 < 0) || (paramInt2 < 12) || (paramArrayOfByte.length - paramInt1 < paramInt2)) {
      throw new IllegalArgumentException("Illegal input size.");
    }
    // All later offsets index this decoded array, not the input.
    byte[] arrayOfByte1 = Header.decode(paramArrayOfByte, paramInt1, paramInt2);
    // The input ends at offset plus length unless it was decoded into a new array.
    int i = arrayOfByte1 == paramArrayOfByte ? paramInt1 + paramInt2 : arrayOfByte1.length;
    
    this.header = Header.detect(arrayOfByte1, paramInt1);
    // Adding the header's length gives the offset just past the header.
    paramInt1 += this.header.readHeader(arrayOfByte1, paramInt1, i - paramInt1, true);
    if (!this.header.isActive()) {
      throw new KMHeaderException("Illegal header format.");
    }
    // The key is looked up by MUID first, then UUID, and otherwise by id.
    if (this.context == null) {
      // A verifier made from a key has no context and keeps that key.
    } else if (this.header.getMuid() != null) {
      this.key = (ManagedKey)this.context.getKeyByMUID(this.header.getMuid());
    } else if (this.header.getUuid() != null) {
      this.key = (ManagedKey)this.context.getKeyByUUID(this.header.getUuid());
    } else {
      this.key = (ManagedKey)this.context.getKeyById(this.header.getLength());
    }
    // A key whose sub-state forbids processing is refused before any signature is kept.
    if (!this.key.getKeyState().getSubState().canProcess()) {
      throw new KMException("Processing not allowed for this key.");
    }
    // Everything after the header becomes signatureBytes, so 300 decoded bytes with a 44-byte
    // header leave 256.
    this.signatureBytes = new byte[i - paramInt1];
    System.arraycopy(arrayOfByte1, paramInt1, this.signatureBytes, 0, this.signatureBytes.length);
  }
  
  private static int lengthOf(byte[] paramArrayOfByte)
  {
    return paramArrayOfByte == null ? 0 : paramArrayOfByte.length;
  }
  
  /**
   * Compares the header's digest name with the engine's algorithm name exactly.
   */
  private void checkDigestAlgorithm()
    throws SignatureException
  {
    String str = new String(this.header.getData());
    if (!str.equals(this.signature.getAlgorithm())) {
      throw new SignatureException("Digest algorithm does not match.");
    }
  }
}
