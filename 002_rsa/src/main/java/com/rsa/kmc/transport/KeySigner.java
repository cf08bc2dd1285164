/*
 * Signs and verifies data with a ManagedKey through a java.security.Signature, framing each
 * signature with a Header that carries key, originator and digest-name information. Instances made
 * from a key fix the digest in the constructor or in the first init call. Instances made from a
 * context and signed bytes parse the header first, resolving the key through the context and
 * taking the digest name from the header data. After an init call, update feeds data, sign writes
 * the header plus the raw signature, and verify strips a header before checking. The key's
 * PolicyManager is consulted on every init.
 */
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

final class KeySigner
  implements KMSignVerifier
{
  /**
   * Used only by parseHeader to look up the key named in a header; it is null for instances built
   * from a key, which then keep their key.
   */
  KMContext context;
  ManagedKey key;
  ClientSettings keyOwner;
  Signature signature;
  Provider provider;
  String providerName;
  String digestName;
  Header header;
  private PolicyManager guard;
  /**
   * Raw signature bytes found after a parsed header; set by parseHeader and overwritten by
   * clearSensitiveData.
   */
  byte[] signatureBytes;
  int bytesProcessed;
  /**
   * Selectors passed to ManagedKey.toKey to get the public or the private half of the key.
   */
  private static final int PUBLIC_KEY_TYPE = 1;
  private static final int PRIVATE_KEY_TYPE = 2;
  private static final String INPUT_NULL_MESSAGE = "Input cannot be null.";
  private static final String ILLEGAL_SIZE_MESSAGE = "Illegal input size.";
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Turns key sizes in bits into bytes, e.g. 2048 / 8 = 256.
   */
  private static final int BITS_PER_BYTE = 8;
  
  /**
   * Sets up verification from signed data: parseHeader sets header, key and signatureBytes. The
   * header's data, decoded with the platform charset, names the Signature algorithm, which is
   * looked up in the named provider.
   */
  KeySigner(KMContext context, ClientSettings keyOwner, String providerName, byte[] signedBytes, int offset, int length)
    throws KMException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
  {
    this.context = context;
    this.keyOwner = keyOwner;
    this.providerName = providerName;
    
    parseHeader(signedBytes, offset, length);
    this.digestName = new String(this.header.getData());
    
    this.signature = Signature.getInstance(this.digestName, this.providerName);
  }
  
  /**
   * Same as the previous constructor, except that the algorithm is looked up in a given Provider
   * object rather than by name.
   */
  KeySigner(KMContext context, ClientSettings keyOwner, Provider provider, byte[] signedBytes, int offset, int length)
    throws KMException, NoSuchAlgorithmException, InvalidKeyException
  {
    this.context = context;
    this.keyOwner = keyOwner;
    this.provider = provider;
    
    parseHeader(signedBytes, offset, length);
    this.digestName = new String(this.header.getData());
    
    this.signature = Signature.getInstance(this.digestName, this.provider);
  }
  
  /**
   * Leaves signature null so the digest is chosen by a later initSign or initVerify; providerName
   * stays null, so getProvider falls back to provider.
   */
  KeySigner(ManagedKey key, ClientSettings keyOwner, Provider provider)
  {
    this.key = key;
    this.keyOwner = keyOwner;
    this.signature = null;
    this.provider = provider;
    try
    {
      // A failure to create the default header is rethrown unchecked, since this constructor
      // declares no checked exceptions.
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Fixes the digest up front, so afterwards initSign with a DigestAlgorithm throws, and
   * initVerify with a DigestAlgorithm skips its lookup.
   */
  KeySigner(ManagedKey key, ClientSettings keyOwner, Provider provider, DigestAlgorithm digestAlgorithm)
    throws NoSuchAlgorithmException
  {
    this.key = key;
    this.keyOwner = keyOwner;
    this.provider = provider;
    this.digestName = toDigestName(digestAlgorithm);
    try
    {
      this.signature = Signature.getInstance(this.digestName, this.provider);
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  KeySigner(ManagedKey key, ClientSettings keyOwner, String providerName, DigestAlgorithm digestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.key = key;
    this.keyOwner = keyOwner;
    this.providerName = providerName;
    this.digestName = toDigestName(digestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.providerName);
    try
    {
      this.header = Header.create(HeaderFormat.DEFAULT);
    }
    catch (KMHeaderException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  private String toDigestName(DigestAlgorithm digestAlgorithm)
  {
    return digestAlgorithm.toString();
  }
  
  /**
   * Drops the key, context and Signature references and overwrites the parsed signature bytes
   * before releasing them.
   */
  @Override
  public void clearSensitiveData()
  {
    this.key = null;
    this.context = null;
    this.signature = null;
    Overwrite.overwrite(this.signatureBytes);
    this.signatureBytes = null;
  }
  
  /**
   * Prefers the provider of an existing Signature, then the Provider object, then a lookup by
   * name; with none of these set it throws.
   */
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
    // The policy check comes first, so a key not allowed to sign fails before any Signature is
    // created.
    getGuard().checkSign();
    if (this.signature == null)
    {
      // With no digest chosen yet, signing defaults to RSA_WITH_SHA256.
      this.digestName = toDigestName(DigestAlgorithm.RSA_WITH_SHA256);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initSign((PrivateKey)this.key.toKey(PRIVATE_KEY_TYPE));
  }
  
  @Override
  public void initSign(DigestAlgorithm digestAlgorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    // A digest may be chosen only once: an instance whose Signature already exists, from a
    // constructor or an earlier init, rejects a second choice.
    if (this.signature != null) {
      throw new IllegalArgumentException("Digest Algorithm has already given.");
    }
    this.digestName = toDigestName(digestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.provider);
    this.signature.initSign((PrivateKey)this.key.toKey(PRIVATE_KEY_TYPE));
  }
  
  @Override
  public void initSign(SecureRandom random)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    if (this.signature == null)
    {
      this.digestName = toDigestName(DigestAlgorithm.RSA_WITH_SHA256);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initSign((PrivateKey)this.key.toKey(PRIVATE_KEY_TYPE), random);
  }
  
  @Override
  public void initSign(DigestAlgorithm digestAlgorithm, SecureRandom random)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkSign();
    if (this.signature != null) {
      throw new IllegalArgumentException("Digest Algorithm has already given.");
    }
    this.digestName = toDigestName(digestAlgorithm);
    this.signature = Signature.getInstance(this.digestName, this.provider);
    this.signature.initSign((PrivateKey)this.key.toKey(PRIVATE_KEY_TYPE), random);
  }
  
  @Override
  public void initVerify()
    throws InvalidKeyException
  {
    getGuard().checkVerify();
    // No signed bytes are given here to read a digest from, so the digest must already be fixed.
    if (this.signature == null) {
      throw new IllegalArgumentException("Digest Algorithm has not given.");
    }
    this.signature.initVerify((PublicKey)this.key.toKey(PUBLIC_KEY_TYPE));
  }
  
  @Override
  public void initVerify(byte[] signedBytes)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    if (signedBytes == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    // Checked here because the array's own length is needed for the full-range call.
    initVerify(signedBytes, 0, signedBytes.length);
  }
  
  @Override
  public void initVerify(byte[] signedBytes, int offset, int length)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    // Only an instance without a Signature reads the header. The digest then comes from the
    // header's data, and parseHeader may also replace key when a context is set.
    if (this.signature == null)
    {
      parseHeader(signedBytes, offset, length);
      this.signature = Signature.getInstance(new String(this.header.getData()), this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(PUBLIC_KEY_TYPE));
  }
  
  @Override
  public void initVerify(byte[] signedBytes, int offset, int length, DigestAlgorithm digestAlgorithm)
    throws KMException, InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    if (this.signature == null)
    {
      parseHeader(signedBytes, offset, length);
      this.digestName = toDigestName(digestAlgorithm);
      String headerDigest = new String(this.header.getData());
      // The caller's expected digest must equal the header's text exactly, so a signature made
      // with another digest is refused before any verifying.
      if (!this.digestName.equals(headerDigest)) {
        throw new KMException("Digest Algorithm does not match for signed Data.");
      }
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(PUBLIC_KEY_TYPE));
  }
  
  /**
   * Fetched lazily from the key and cached, so the first init call needs key to be set.
   */
  private PolicyManager getGuard()
  {
    if (this.guard == null) {
      this.guard = this.key.getUsageGuard();
    }
    return this.guard;
  }
  
  public void initVerify(DigestAlgorithm digestAlgorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    getGuard().checkVerify();
    // Uses the given digest only when no Signature exists yet.
    if (this.signature == null)
    {
      this.digestName = toDigestName(digestAlgorithm);
      this.signature = Signature.getInstance(this.digestName, this.provider);
    }
    this.signature.initVerify((PublicKey)this.key.toKey(PUBLIC_KEY_TYPE));
  }
  
  @Override
  public byte[] sign()
    throws SignatureException
  {
    // Signs only what was already fed through update.
    return sign(EMPTY_BYTES);
  }
  
  @Override
  public byte[] sign(byte[] data)
    throws SignatureException
  {
    // Null data counts as length 0, so nothing is added before signing.
    return sign(data, 0, lengthOf(data));
  }
  
  @Override
  public byte[] sign(byte[] data, int offset, int length)
    throws SignatureException
  {
    if (length > 0) {
      update(data, offset, length);
    }
    // The buffer size comes from getSignatureSize. A ShortBufferException is rethrown unchecked
    // because this method does not declare it.
    byte[] output = new byte[getSignatureSize()];
    int signedLength;
    try
    {
      signedLength = signInto(data, offset, length, output, 0);
    }
    catch (ShortBufferException e)
    {
      throw new RuntimeException(e);
    }
    // The result is trimmed whenever it is shorter than the buffer.
    if (signedLength != output.length)
    {
      byte[] trimmed = new byte[signedLength];
      System.arraycopy(output, 0, trimmed, 0, signedLength);
      return trimmed;
    }
    return output;
  }
  
  @Override
  public int sign(byte[] data, int offset, int length, byte[] output, int outputOffset)
    throws SignatureException, ShortBufferException
  {
    // Data is fed first, then the header and signature are written into the caller's buffer at
    // outputOffset; the return value is the total number of bytes written.
    if (length > 0) {
      update(data, offset, length);
    }
    return signInto(data, offset, length, output, outputOffset);
  }
  
  // Writes the header followed by the raw signature into the output buffer
  private int signInto(byte[] data, int offset, int length, byte[] output, int outputOffset)
    throws SignatureException, ShortBufferException
  {
    // These are argument checks only: the caller has already fed data, so nothing is read from it
    // here.
    if ((offset < 0) || (length < 0) || (outputOffset < 0) || ((data != null) && (data.length < length - offset))) {
      throw new IllegalArgumentException("Illegal input size.");
    }
    // The digest name bytes use the platform charset; an empty name means no digest was set.
    byte[] digestNameBytes = this.digestName.getBytes();
    if (lengthOf(digestNameBytes) == 0) {
      throw new SignatureException("Digest Algorithm has not given.");
    }
    OriginatorInfo originatorInfo = this.keyOwner.getOriginatorInfo();
    
    // Header.encode writes the header for the key, originator info and digest name at outputOffset
    // and returns how many bytes it used.
    int headerLength = this.header.encode(this.key, originatorInfo, digestNameBytes, output, outputOffset, true);
    
    // Signature.sign places the raw signature right after the header in the remaining space and
    // returns its length. The sum is the total written, e.g. 40 header bytes plus 256 signature
    // bytes gives 296.
    return headerLength + this.signature.sign(output, outputOffset + headerLength, output.length - outputOffset - headerLength);
  }
  
  @Override
  public void update(byte b)
    throws SignatureException
  {
    this.signature.update(b);
    this.bytesProcessed += 1;
  }
  
  @Override
  public void update(byte[] data)
    throws SignatureException
  {
    if (data == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    update(data, 0, data.length);
  }
  
  @Override
  public void update(byte[] data, int offset, int length)
    throws SignatureException
  {
    if (data == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    // Signature checks the offset and length range itself; bytesProcessed grows by length.
    this.signature.update(data, offset, length);
    this.bytesProcessed += length;
  }
  
  @Override
  public void update(ByteBuffer buffer)
    throws SignatureException
  {
    if (buffer == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    }
    // Copies the bytes from position to limit and moves position to limit, e.g. position 4 and
    // limit 10 give 6 bytes.
    int position = buffer.position();
    byte[] data = new byte[buffer.limit() - position];
    buffer.get(data, 0, data.length);
    
    update(data, 0, data.length);
  }
  
  @Override
  public boolean verify()
    throws KMException, SignatureException
  {
    // signatureBytes is set only by a parsed header, so this form needs initVerify with signed
    // bytes or a context constructor first.
    if (this.signatureBytes == null) {
      throw new SignatureException("Signature to verify has not been set.");
    }
    return verify(this.signatureBytes, 0, this.signatureBytes.length, null, 0);
  }
  
  @Override
  public boolean verify(byte[] signature)
    throws KMException, SignatureException
  {
    if (signature == null) {
      throw new SignatureException("Signature cannot be null.");
    }
    return verify(signature, 0, signature.length);
  }
  
  @Override
  public boolean verify(byte[] signature, int offset, int length)
    throws KMException, SignatureException
  {
    return verify(signature, offset, length, null, 0);
  }
  
  @Override
  public boolean verify(byte[] signature, int offset, int length, byte[] data, int dataOffset)
    throws SignatureException
  {
    if (signature == null) {
      throw new SignatureException("Signature to verify has not been set.");
    }
    // Optional data is fed from dataOffset to the end of the array before verifying.
    if (data != null) {
      update(data, dataOffset, data.length - dataOffset);
    }
    // The whole array's length, not length, is compared with the key size. With a 2048-bit key, a
    // 256-byte array is checked directly as a bare signature, and any other length is treated as
    // header plus signature.
    int keySizeInBytes = this.key.getAlgorithm().getKeySize() / BITS_PER_BYTE;
    // A signature longer than the raw key size still carries its header
    if (signature.length != keySizeInBytes) {
      try
      {
        // Parsing also resets key from the header, unless the verifier was made from a key.
        parseHeader(signature, offset, length);
      }
      catch (KMException e)
      {
        throw new SignatureException(e);
      }
      // The header just parsed must name the same algorithm as the Signature set up at init.
      checkDigestAlgorithm();
      
      // Verification then uses only the bytes after the header.
      signature = this.signatureBytes;
      offset = 0;
      length = this.signatureBytes.length;
    }
    // Returns false for a signature that does not match the fed data.
    return this.signature.verify(signature, offset, length);
  }
  
  /**
   * Size of the buffer sign allocates. It is the key bytes alone when the header's computed size
   * is 0, otherwise key bytes plus header size, 15 and the digest name length, e.g. 256 + 40 + 15
   * + 13 = 324 for a 2048-bit key, a 40-byte header and a 13-byte name.
   */
  public int getSignatureSize()
  {
    int keySizeInBytes = this.key.getAlgorithm().getKeySize() / BITS_PER_BYTE;
    
    int headerSize = this.header.computeSizeFor(this.key, 0);
    int digestNameLength = this.digestName.getBytes().length;
    if (headerSize == 0) {
      return keySizeInBytes;
    }
    return keySizeInBytes + (headerSize + 15 + digestNameLength);
  }
  
  @Override
  public void setHeaderFormat(HeaderFormat format)
    throws KMHeaderException
  {
    // Key type 1 can't use the VERSION_1_5 formats, and the format can't change once a parsed
    // signature is held.
    if ((this.key.getKeyType() == 1) && ((format == HeaderFormat.VERSION_1_5) || (format == HeaderFormat.VERSION_1_5_BASE64))) {
      throw new KMHeaderException("Not Supported Header format for Signing/verifying Data.");
    }
    if (this.signatureBytes != null) {
      throw new KMHeaderException("Signature to verify already set.");
    }
    this.header = Header.create(format);
  }
  
  // Reads the header, resolves the key it names and keeps the bytes after it as the signature
  private void parseHeader(byte[] signedBytes, int offset, int length)
    throws KMException
  {
    // At least 12 bytes are required, and offset plus length must fit in the array; null fails the
    // same way.
    if ((signedBytes == null) || (offset < 0) || (length < 12) || (signedBytes.length - offset < length)) {
      throw new IllegalArgumentException("Illegal input size.");
    }
    // Decoding runs before detection, so detect and readHeader only see decoded bytes.
    byte[] decoded = Header.decode(signedBytes, offset, length);
    // The input ends at offset plus length unless it was decoded into a new array.
    int end = decoded == signedBytes ? offset + length : decoded.length;
    
    this.header = Header.detect(decoded, offset);
    // Adding the header's length gives the offset just past the header.
    offset += this.header.readHeader(decoded, offset, end - offset, true);
    // readHeader must leave the header active; otherwise the input is rejected as malformed.
    if (!this.header.isActive()) {
      throw new KMHeaderException("Illegal header format.");
    }
    // With a context, the key comes from the header by MUID first, then by UUID, then by the id
    // returned by getLength.
    if (this.context == null) {
      // A verifier made from a key has no context and keeps that key.
    } else if (this.header.getMuid() != null) {
      this.key = (ManagedKey)this.context.getKeyByMUID(this.header.getMuid());
    } else if (this.header.getUuid() != null) {
      this.key = (ManagedKey)this.context.getKeyByUUID(this.header.getUuid());
    } else {
      this.key = (ManagedKey)this.context.getKeyById(this.header.getLength());
    }
    // The resolved or kept key must have a sub-state that allows processing before its signature
    // bytes are kept.
    if (!this.key.getKeyState().getSubState().canProcess()) {
      throw new KMException("Processing not allowed for this key.");
    }
    // Everything after the header up to end becomes signatureBytes, e.g. offset 0, end 300 and a
    // 44-byte header leave 256 bytes.
    this.signatureBytes = new byte[end - offset];
    System.arraycopy(decoded, offset, this.signatureBytes, 0, this.signatureBytes.length);
  }
  
  private static int lengthOf(byte[] bytes)
  {
    return bytes == null ? 0 : bytes.length;
  }
  
  private void checkDigestAlgorithm()
    throws SignatureException
  {
    // Exact, case-sensitive comparison of the header's digest text with the algorithm name the
    // Signature reports.
    String headerDigest = new String(this.header.getData());
    if (!headerDigest.equals(this.signature.getAlgorithm())) {
      throw new SignatureException("Digest algorithm does not match.");
    }
  }
}
