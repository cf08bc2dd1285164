/*
 * Decrypts data that starts with a header: the header is read first, the key and IV come from it
 * or from the constructor and init, and the rest of the data then goes through a javax.crypto
 * Cipher in decrypt mode. update may be called many times with pieces of the data; header bytes
 * are buffered across calls until a Header is detected and active, and only then is the key
 * resolved and the cipher built. For streaming headers the body is Base64 text, decoded in 4-byte
 * groups with leftovers kept between calls. doFinal finishes the cipher and writes an audit log
 * line, and reset prepares the object for the next message.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.CryptoException;
import com.rsa.kmc.Decrypter;
import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMHeaderException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.State;
import com.rsa.kmc.UnsupportedCharacterException;
import com.rsa.kmc.core.util.Overwrite;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

class HeaderDecrypter implements Decrypter {
  private static final String NULL_INPUT_MESSAGE = "Input cannot be null.";
  private static final String NOT_INITIALIZED_MESSAGE = "Object not initialized.";
  private static final String ILLEGAL_SIZE_MESSAGE = "Illegal input size.";
  /**
   * Set by the constructor for a fixed key, or looked up from the header's identifiers in
   * resolveKey.
   */
  ManagedKey key;
  Provider provider;
  String providerName;
  /**
   * Holds the first 12 input bytes until there are enough to detect the header type.
   */
  byte[] headerBytes;
  int headerBytesLength;
  KMContext context;
  SecureRandom random;
  AlgorithmParameterSpec params;
  Header header;
  Cipher cipher;
  /**
   * Base64 characters left over from a streaming update that did not fill a 4-byte group; at most
   * 3.
   */
  byte[] pendingBytes;
  int pendingLength;
  /**
   * True when the key came from the constructor; reset then keeps the key, cipher and header
   * instead of clearing them.
   */
  private boolean hasKey;
  /**
   * Marks params as taken from the header so reset drops them, while params given through init are
   * kept.
   */
  private boolean paramsFromHeader;
  private static Logger log;

  /**
   * Without a key, the key is looked up from the header through this context.
   */
  HeaderDecrypter(KMContext context, Provider provider) {
    this.context = context;
    this.provider = provider;
    this.providerName = null;
    this.hasKey = false;
  }

  HeaderDecrypter(KMContext context, String providerName) {
    this.context = context;
    this.provider = null;
    this.providerName = providerName;
    this.hasKey = false;
  }

  /**
   * With a fixed key, a header of format NONE is created at once, so processHeader reads into it
   * instead of detecting a type.
   */
  HeaderDecrypter(ManagedKey key, Provider provider) {
    this.key = key;
    this.hasKey = true;
    this.provider = provider;
    this.providerName = null;

    try {
      this.header = Header.create(HeaderFormat.NONE);
    } catch (KMHeaderException e) {
      throw new RuntimeException(e);
    }
  }

  HeaderDecrypter(ManagedKey key, String providerName) {
    this.key = key;
    this.hasKey = true;
    this.provider = null;
    this.providerName = providerName;

    try {
      this.header = Header.create(HeaderFormat.NONE);
    } catch (KMHeaderException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void init() {
  }

  @Override
  public void init(AlgorithmParameterSpec params) {
    this.params = params;
  }

  @Override
  public void init(SecureRandom random) {
    this.random = random;
  }

  @Override
  public void init(AlgorithmParameterSpec params, SecureRandom random) {
    this.params = params;
    this.random = random;
  }

  @Override
  public byte[] update(byte[] input) throws KMException {
    if(input == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    } else {
      return this.update(input, 0, input.length);
    }
  }

  @Override
  public byte[] update(byte[] input, int offset, int length) throws KMException {
    if(input == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    } else if(length == 0) {
      return new byte[0];
    } else {
      byte[] output = new byte[this.getOutputSize(length)];

      try {
        int written = this.update(input, offset, length, output, 0);
        if(written != output.length) {
          byte[] trimmed = new byte[written];
          System.arraycopy(output, 0, trimmed, 0, written);
          return trimmed;
        }
      } catch (ShortBufferException e) {
        throw new RuntimeException(e);
      }

      return output;
    }
  }

  @Override
  public int update(ByteBuffer input, ByteBuffer output) throws KMException, ShortBufferException {
    if(input != null && output != null) {
      int position = input.position();
      byte[] inputBytes = new byte[input.limit() - position];
      input.get(inputBytes, 0, inputBytes.length);
      byte[] outputBytes = new byte[this.getOutputSize(inputBytes.length)];
      int written = this.update(inputBytes, 0, inputBytes.length, outputBytes, 0);
      output.put(outputBytes, 0, written);
      return written;
    } else {
      throw new IllegalArgumentException("Input cannot be null.");
    }
  }

  @Override
  public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws KMException, ShortBufferException {
    if(input != null && output != null) {
      int written = 0;
      if(inputLength == 0) {
        return 0;
      } else if(inputOffset >= 0 && inputLength >= 0 && outputOffset >= 0 && input.length >= inputLength - inputOffset) {
        // Until the header is active, input goes to header parsing first, and the key and cipher
        // are set up as soon as it becomes active.
        if(this.header == null || !this.header.isActive()) {
          int consumed = this.processHeader(input, inputOffset, inputLength);
          if(this.header != null && this.header.isActive()) {
            this.resolveKey();
          }

          // If the whole piece was header bytes, nothing is decrypted yet.
          if(consumed == inputLength) {
            return 0;
          }

          inputLength -= consumed;
          inputOffset += consumed;
        }

        // Non-streaming bodies are raw ciphertext; streaming bodies are Base64 text decoded in
        // processBlocks first.
        if(!this.header.isStreaming()) {
          written += this.cipher.update(input, inputOffset, inputLength, output, outputOffset);
        } else {
          try {
            written += this.processBlocks(input, inputOffset, inputLength, output, outputOffset, false);
          } catch (BadPaddingException e) {
            throw new RuntimeException(e);
          }
        }

        return written;
      } else {
        throw new IllegalArgumentException("Illegal input size.");
      }
    } else {
      throw new IllegalArgumentException("Input cannot be null.");
    }
  }

  // Decodes complete 4-byte groups and keeps up to 3 leftover bytes for the next call.
  private int processBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset, boolean isFinal) throws KMException, ShortBufferException, BadPaddingException {
    if(this.pendingBytes == null) {
      this.pendingBytes = new byte[3];
      this.pendingLength = 0;
    }

    // Example: with 2 pending bytes and 9 new ones, total is 11 and remainder is 3, so the first 8
    // characters are decoded now and the last 3 are kept.
    int total = inputLength + this.pendingLength;
    int remainder = total % 4;
    byte[] combined = new byte[total];
    if(this.pendingLength != 0) {
      System.arraycopy(this.pendingBytes, 0, combined, 0, this.pendingLength);
    }

    System.arraycopy(input, inputOffset, combined, this.pendingLength, inputLength);
    byte[] decoded = new byte[Base64.decodedLength(total - remainder)];
    int decodedLength = Base64.decodeBytes(combined, 0, total - remainder, decoded, 0);
    int written;
    // On the final call the leftover count is not kept, so any trailing characters that do not
    // fill a group are not decoded.
    if(isFinal) {
      try {
        written = this.cipher.doFinal(decoded, 0, decodedLength, output, outputOffset);
      } catch (IllegalBlockSizeException e) {
        throw new RuntimeException(e);
      }

      this.pendingLength = 0;
    } else {
      written = this.cipher.update(decoded, 0, decodedLength, output, outputOffset);
      if(remainder != 0) {
        System.arraycopy(combined, combined.length - remainder, this.pendingBytes, 0, remainder);
      }

      this.pendingLength = remainder;
    }

    return written;
  }

  /**
   * Returns how many bytes of this input were used for the header. Example: with 5 bytes buffered,
   * a 20-byte input fills the 12-byte buffer with 7 bytes, the header type is detected, and the
   * remaining 13 bytes are passed to readHeader, which returns how many of them it used; the
   * result is 7 plus that count.
   */
  private int processHeader(byte[] input, int offset, int length) throws KMHeaderException {
    int count;
    if(this.header != null) {
      count = this.header.readHeader(input, offset, length, false);
      return count;
    } else {
      // With no header yet, bytes are collected across calls until the buffer is full.
      if(this.headerBytes == null) {
        this.headerBytes = new byte[12];
      }

      count = this.headerBytes.length - this.headerBytesLength;
      int consumed;
      if(length < count) {
        System.arraycopy(input, offset, this.headerBytes, this.headerBytesLength, length);
        this.headerBytesLength += length;
        consumed = length;
      } else {
        System.arraycopy(input, offset, this.headerBytes, this.headerBytesLength, count);
        // Detection runs only on the full buffer, and those bytes are then fed to the detected
        // header before the rest of this input.
        this.header = Header.detect(this.headerBytes, 0);
        this.headerBytesLength += count;
        this.header.readHeader(this.headerBytes, 0, this.headerBytes.length, false);
        if(count == length) {
          consumed = length;
          return consumed;
        }

        consumed = count;
        int bodyConsumed = this.header.readHeader(input, offset + count, length - count, false);
        consumed += bodyConsumed;
      }

      return consumed;
    }
  }

  /**
   * Takes the IV from the header unless init supplied one, in which case the two must match. The
   * key is looked up only when none is set, by MUID first, then UUID, then getKeyById with the
   * header's getLength value. A pre-activated key is allowed with a warning; any other state needs
   * a sub-state that can process. The cipher is then built.
   */
  private void resolveKey() throws KMException {
    if(this.header.getData() != null) {
      if(this.params != null) {
        // The params are cast to IvParameterSpec, so params of another type fail here.
        if(!Arrays.equals(((IvParameterSpec)this.params).getIV(), this.header.getData())) {
          throw new KMHeaderException("Given key IV and IV in header do not match.");
        }
      } else {
        this.params = new IvParameterSpec(this.header.getData());
        this.paramsFromHeader = true;
      }
    }

    if(this.key == null) {
      if(this.header.getMuid() != null) {
        this.key = (ManagedKey)this.context.getKeyByMUID(this.header.getMuid());
      } else if(this.header.getUuid() != null) {
        this.key = (ManagedKey)this.context.getKeyByUUID(this.header.getUuid());
      } else {
        this.key = (ManagedKey)this.context.getKeyById(this.header.getLength());
      }
    }

    if(this.key.getKeyState().getState() == State.PRE_ACTIVATED) {
      log.warn("Preactivated key was used to decrypt.");
    } else if(!this.key.getKeyState().getSubState().canProcess()) {
      throw new KMException("Processing not allowed for this key.");
    }

    this.initCipher();
  }

  /**
   * The cipher comes from the given Provider object, or else from the provider name, using the key
   * algorithm's transformation; any failure is wrapped in CryptoException.
   */
  private void initCipher() throws CryptoException {
    CipherSpec spec = (CipherSpec)this.key.getAlgorithm();
    String transformation = spec.getTransformation();

    try {
      if(this.provider != null) {
        this.cipher = Cipher.getInstance(transformation, this.provider);
      } else if(this.providerName != null) {
        this.cipher = Cipher.getInstance(transformation, this.providerName);
      }

      // Mode 2 is Cipher.DECRYPT_MODE.
      this.cipher.init(2, this.key.toKey(this.getProvider(), 2), this.params, this.random);
    } catch (Exception e) {
      throw new CryptoException(e);
    }
  }

  @Override
  public byte[] doFinal() throws KMException, BadPaddingException, IllegalBlockSizeException, UnsupportedCharacterException {
    return this.doFinal(new byte[0], 0, 0);
  }

  @Override
  public byte[] doFinal(byte[] input) throws KMException, BadPaddingException, IllegalBlockSizeException {
    if(input == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    } else {
      return this.doFinal(input, 0, input.length);
    }
  }

  @Override
  public byte[] doFinal(byte[] input, int offset, int length) throws KMException, BadPaddingException, IllegalBlockSizeException {
    boolean wholeInput = true;
    if(input == null) {
      throw new IllegalArgumentException("Input cannot be null.");
    } else {
      // When the caller passed the whole array, length is replaced by the input length; input
      // decoded into a new array starts at offset 0 with that array's length.
      if(input.length != length) {
        wholeInput = false;
      }

      // Header.decode runs only when no header is set yet or the header is one of these two types;
      // when it returns a new array, the offset and length are reset to cover that whole array.
      if(this.header == null || this.header instanceof KeyHeaderProcessor || this.header instanceof SealedHeaderCodec) {
        byte[] decoded = Header.decode(input, offset, length);
        if(decoded != input) {
          input = decoded;
          offset = 0;
          length = decoded.length;
        }
      }

      if(wholeInput) {
        length = input.length;
      }

      byte[] output = new byte[this.getOutputSize(length)];

      try {
        int written = this.doFinal(input, offset, length, output, 0);
        if(written != output.length) {
          byte[] trimmed = new byte[written];
          System.arraycopy(output, 0, trimmed, 0, written);
          return trimmed;
        }
      } catch (ShortBufferException e) {
        throw new RuntimeException(e);
      }

      return output;
    }
  }

  @Override
  public int doFinal(byte[] output, int outputOffset) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException {
    return this.doFinal(new byte[0], 0, 0, output, outputOffset);
  }

  @Override
  public int doFinal(ByteBuffer input, ByteBuffer output) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException {
    if(input != null && output != null) {
      int position = input.position();
      byte[] inputBytes = new byte[input.limit() - position];
      input.get(inputBytes, 0, inputBytes.length);
      byte[] outputBytes = new byte[this.getOutputSize(inputBytes.length)];
      int written = this.doFinal(inputBytes, 0, inputBytes.length, outputBytes, 0);
      output.put(outputBytes, 0, written);
      return written;
    } else {
      throw new IllegalArgumentException("Input cannot be null.");
    }
  }

  @Override
  public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws KMException, ShortBufferException, BadPaddingException, IllegalBlockSizeException {
    if(input != null && output != null) {
      if(inputOffset >= 0 && inputLength >= 0 && outputOffset >= 0 && input.length >= inputLength - inputOffset) {
        int written;
        try {
          written = 0;
          if(this.header == null || !this.header.isActive()) {
            int consumed = this.processHeader(input, inputOffset, inputLength);
            if(this.header == null || !this.header.isActive()) {
              throw new KMHeaderException("Illegal input size.");
            }

            this.resolveKey();
            if(consumed == inputLength) {
              return 0;
            }

            inputLength -= consumed;
            inputOffset += consumed;
          }

          if(!this.header.isStreaming()) {
            written += this.cipher.doFinal(input, inputOffset, inputLength, output, outputOffset);
          } else {
            written += this.processBlocks(input, inputOffset, inputLength, output, outputOffset, true);
          }
        } catch (KMException e) {
          if(this.key != null) {
            StringBuilder message = new StringBuilder("1.2.1.11.2 6.4: Error decrypting data with stored key");
            this.key.appendKeyInfo(message);
            OriginIdFormatter.appendOriginId(this.header.computeMuid(), message);
            log.info(message.toString());
          } else {
            log.info("1.2.1.11.2 6.5: Error decrypting data with unknown key, " + e.getMessage());
          }

          throw e;
        }

        // Success is logged only when info logging is on.
        if(log.isInfoEnabled()) {
          StringBuilder message = new StringBuilder("1.2.1.11.2 6.3: Decrypted data with stored key");
          this.key.appendKeyInfo(message);
          OriginIdFormatter.appendOriginId(this.header.computeMuid(), message);
          log.info(message.toString());
        }

        return written;
      } else {
        throw new IllegalArgumentException("Illegal input size.");
      }
    } else {
      throw new IllegalArgumentException("Input cannot be null.");
    }
  }

  @Override
  public void reset() {
    this.clearSensitiveData();
    if(this.paramsFromHeader) {
      this.params = null;
      this.paramsFromHeader = false;
    }

    // Context-based instances drop the key, cipher and header, so the next message starts again
    // with header detection and key lookup.
    if(!this.hasKey) {
      this.cipher = null;
      this.key = null;
      this.header = null;
    }

    // Fixed-key instances keep their NONE header and only reset its state.
    if(this.header != null) {
      this.header.reset();
    }

    this.headerBytes = null;
    this.headerBytesLength = 0;
  }

  /**
   * Negative lengths give 0. Without a cipher the estimate is input length plus 15; for streaming
   * headers the input, with pending bytes, is taken at its Base64 decoded length first.
   */
  @Override
  public int getOutputSize(int length) {
    if(length < 0) {
      return 0;
    } else {
      if(this.header != null && this.header.isStreaming()) {
        length = Base64.decodedLength(length + this.pendingLength);
      }

      if(this.cipher == null) {
        length += 15;
      } else {
        length = this.cipher.getOutputSize(length);
      }

      return length;
    }
  }

  @Override
  public int getBlockSize() {
    if(this.cipher != null) {
      return this.cipher.getBlockSize();
    } else {
      throw new IllegalStateException("Object not initialized.");
    }
  }

  @Override
  public Provider getProvider() {
    if(this.cipher != null) {
      return this.cipher.getProvider();
    } else if(this.provider != null) {
      return this.provider;
    } else if(this.providerName != null) {
      return Security.getProvider(this.providerName);
    } else {
      throw new IllegalStateException("Object not initialized.");
    }
  }

  @Override
  public KMKey getKMKey() {
    if(this.key != null) {
      // Every call checks the GET_KEY policy.
      this.key.getUsageGuard().checkGetKey();
      return this.key;
    } else {
      throw new IllegalStateException("Object not initialized.");
    }
  }

  /**
   * Initializing the cipher again with the same key and params drops any partly processed data;
   * pending Base64 bytes are overwritten and their count set to zero.
   */
  @Override
  public void clearSensitiveData() {
    if(this.cipher != null) {
      try {
        this.cipher.init(2, this.key.toKey(this.getProvider(), 2), this.params, this.random);
      } catch (Exception e) {
        throw new IllegalStateException("Object not initialized.");
      }
    }

    Overwrite.overwrite(this.pendingBytes);
    this.pendingLength = 0;
  }

  @Override
  public KMKey getKeyByCipherData(byte[] cipherData) throws KMException {
    cipherData = Header.decode(cipherData, 0, cipherData.length);
    this.processHeader(cipherData, 0, cipherData.length);
    this.resolveKey();
    if(this.key != null) {
      return this.key;
    } else {
      throw new KMException("No Key Found.");
    }
  }

  /**
   * Replaces the header with a fresh one of format NONE, so later input is read into it instead of
   * being detected.
   */
  protected void resetHeader() throws KMHeaderException {
    this.header = Header.create(HeaderFormat.NONE);
  }

  static {
    // The audit logger receives the warnings and the success and failure messages.
    log = KmcLoggers.getAuditLogger();
  }
}
