package com.rsa.kmc.internal;

import com.rsa.kmc.KMException;
import com.rsa.kmc.State;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

// This class manages loading/saving to/from the disk-based key cache file.
//
// The cache format is as follows (all multi-byte integers are big-endian).
//
// Signature: 4 bytes, 0xd24b4d43
//            If this doesn't match, then we assume the file is not a client
//            cache file and refuse to load it.
//
// Sub-version: 4 bytes, a 32-bit version number. Only 1 is supported for now.
//              If the sub-version doesn't match what's expected, we refuse to
//              parse the file.
// 
// Generation number: 4 bytes, bumped when the cached data changes, so that
//                    a change of the file can be detected without loading
//                    it.  The cache generation starts at 1 the first time a
//                    cache file is written (0 means there is no cache file).
//
// Salt: 8 bytes, the salt used when deriving the cipher key from the
//       password
//
// IV: 16 bytes -- cipher block size
//     Initialization vector for AES crypto.  This CANNOT be reused with the
//     same key.  But it doesn't need to be protected, which is why it's
//     stored in cleartext preceding the encrypted data.
//  
// [Everything after this point is encrypted.]
//
// SHA-256 digest of the derived key:  Used to validate the password
//
// The serialized array of cached keys.
//----------------------------------------------------------------------------

public class DiskCache
{
    // The configuration this cache was created from
    private     final   KeyCacheConfig  config;
    private     final   File            file;
    /**
     * Non-null only between lockFile and unlockFile, as the asserts there expect.
     */
    private             FileLock        fileLock;
    // This is the channel we'll use to read and write the cache file
    private     final   FileChannel     fileChannel;
    // This RandomAccess gives quick access to the generation number that's in the
    // first 12 bytes of the cache file.
    private     final   RandomAccessFile randomAccess;

    // Used for reading/writing the disk cache file
    private     final   SecureRandom    random;
    /**
     * Never null after construction; the constructor rejects a config without a password.
     */
    private     final   char[]          password;
    private     final   Cipher          cipher;
    /**
     * Shared by the key digest and the per-key integrity check in validateKeys; deriveKey resets
     * it before use.
     */
    private     final   MessageDigest   digest;

    // The salt and corresponding key (derived from salt and password) that 
    // we're currently using (that are stored in the cache file in the 
    // "salt" section (if they're non-null)).
    private             byte[]          salt            = null;
    private             SecretKey       cachedKey       = null;
    /**
     * Digest matching cachedKey and salt, written into every saved file.
     */
    private             byte[]          savedKeyDigest;
    /**
     * Digest of the key most recently derived or reused by keyForSalt; load compares the file's
     * digest against this.
     */
    private             byte[]          keyDigest;

    // The current generation of the cache file.  0 means there is currently 
    // no cache file (newly-written files start at 1).
    private             int             generation      = 0;

    // Iteration count used when deriving the cipher key from the password.
    private static final    int             kdfIterations   = 10000;
    private static final    int             magicNumber     = 0xd24b4d43;
    private static final    int             intBytes        = 4;
    private static final    int             emptyFlag       = 0;
    private static final    int             formatVersion   = 1;
    private static final    int             magicLength     = 4;
    private static final    int             generationLength = 4;
    private static final    int             longBytes       = 8;
    private static final    int             counterBytes    = 4;
    // The offset of the salt bytes in the header
    private static final    int             saltOffset      = 12;
    private static final    int             recordOffset    = 12;
    // The length of the salt
    private static final    int             saltLength      = 8;
    // The offset of the IV in the header
    private static final    int             ivOffset        = 20;
    // The length of the IV
    private static final    int             ivLength        = 16;
    // How long the entire header is in bytes
    private static final    int             headerLength    = 36;
    /**
     * SHA-256 gives 32 bytes, so load treats any file shorter than 36 + 32 = 68 bytes as an empty
     * cache.
     */
    private static final    String          digestAlgorithm = "SHA-256";
    
    private static          Logger          log             = KmcLoggers.
                                                                getAuditLogger();



    /**
     * Opens the cache file read-write and creates it empty if absent; no header is written until
     * save. Throws KMException if the password is missing, AES/CBC or SHA-256 is unavailable, or
     * the file cannot be opened.
     */
    DiskCache(KeyCacheConfig config) throws KMException
    {
        this.config = config;
        password = config.getKeyStorePassword();
        if (password == null)
            throw new KMException("Cache password must be provided when " +
                      "disk cache is enabled");

        random = new SecureRandom();
        
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (GeneralSecurityException exception) {
            throw new KMException("Cannot get disk cache encrypting Cipher",
                      exception);
        }

        try {
            digest = MessageDigest.getInstance(digestAlgorithm);
        }
        catch (NoSuchAlgorithmException exception) {
            throw new KMException("Cannot get " + digestAlgorithm + 
                      " MessageDigest required by disk cache", exception);
        }

        // Open or create the cache file
        try {
            // The canonical path is what lockFile and unlockFile pass to FileLocks, and what shows
            // in the merge thread's name.
            file = config.getCacheFile().getCanonicalFile();

            fileChannel = new RandomAccessFile(file, "rw").getChannel();

            // A second, independent handle: its file position is separate from fileChannel's, so
            // readStoredGeneration can seek without moving the position load and save rely on.
            randomAccess = new RandomAccessFile(file, "rw");
        }
        catch (IOException exception) {
            throw new KMException("Cannot open or create disk cache file",
                      exception);
        }
    }



    /**
     * Returns an empty 0x0 array for an empty or too-short file, otherwise the insert and delete
     * arrays from readKeys. The generation ends up as the file's value only if the password digest
     * matched, and 0 in every other outcome.
     */
    CachedKey[][] load() throws KMException
    {
        CachedKey[][]       cachedKeys;

        // Take note of the file generation number
        int                 newGeneration   = 0;
        try {
            try {
                // Size 0 means the constructor just created the file.
                if (fileChannel.size() == 0) {
                    if (log.isInfoEnabled()) {
                        log.info("1.1.1.2.3 1.8: Created new file " + 
                                 file.getName() + ": " +
                                 ": res.file.name[0]=" + file.getName());
                    }
                    return new CachedKey[0][0];
                }
                // save leaves the position at the end of the file, so rewind before reading the
                // header.
                fileChannel.position(0);

                ByteBuffer headerBuffer = ByteBuffer.allocate(headerLength);
                // With fewer than 8 bytes read the version check is skipped; the length check
                // below then returns an empty cache.
                int totalHeaderBytes = fileChannel.read(headerBuffer);
                // Check for correct magic number
                if ((totalHeaderBytes < magicLength) ||
                    headerBuffer.getInt(0) != magicNumber)
                    throw new KMException(
                              "Not an RKM Java Client cache file: " +
                              file.getName());

                // Check for correct format version
                if ((totalHeaderBytes >= (magicLength + intBytes)) &&
                    headerBuffer.getInt(magicLength) != formatVersion) {
                    throw new KMException(
                              "Wrong cache file version for file " +
                              file.getName() + ": " +
                              headerBuffer.getInt(magicLength) + " (expected "+
                              formatVersion + ")");
                }

                // A file too short to hold the header and the key digest is
                // treated as an empty cache, so the decrypter is never handed
                // a truncated stream.
                if (fileChannel.size() <
                    (headerLength + digest.getDigestLength())) {
                    return new CachedKey[0][0];
                }
                
                // Compute the key from the password and salt 
                byte[] salt = new byte[saltLength];
                headerBuffer.position(saltOffset);
                headerBuffer.get(salt);
                // A matching salt reuses the current key and skips the 10000-iteration derivation;
                // either path sets keyDigest.
                SecretKey key = keyForSalt(salt);

                // Initialize the crypter with the key and IV
                IvParameterSpec ivSpec = 
                    new IvParameterSpec(headerBuffer.array(),
                                        ivOffset, ivLength);
                // The IV is header bytes 20 to 35.
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

                // Set up the stream, decrypters, etc for reading the body of 
                // the file
                InputStream stream = 
                            wrapInput(Channels.newInputStream(fileChannel));
                // After the 36-byte header read the channel sits at the body, so decryption starts
                // at the first encrypted byte.
                stream = new CipherInputStream(stream, cipher);

                // Now read the digest
                byte[] keyCacheDigest = new byte[digest.getDigestLength()];
                // A short count ends the load with an error rather than comparing a partial
                // digest.
                int read = stream.read(keyCacheDigest);
                // Make sure we actually got the full digest
                if (read != keyCacheDigest.length) {
                    throw new KMException(
                        "Unexpected EOF while reading cache file"); 
                }

                // Make sure the password decrypted the digest properly
                if (!Arrays.equals(keyCacheDigest, keyDigest))
                    throw new KMException("Invalid cache password");

                // The updates here are delayed until after we've validated the
                // digest.
                this.salt           = salt;
                // Set only after the digest matched, so a wrong password leaves the previous salt
                // and key in place for save.
                this.cachedKey      = key;
                this.savedKeyDigest = keyDigest; 
                // Generation is header bytes 8 to 11.
                newGeneration       = headerBuffer.getInt(magicLength+
                                                          intBytes);

                // Now deserialize the keys
                cachedKeys = readKeys(stream);

                if (log.isInfoEnabled()) {
                    logLoadedKeys(cachedKeys);
                }
                
                return cachedKeys;
            }
            catch (IOException exception) {
                throw new KMException("Error reading disk cache file",
                          exception);
            }
            catch (InvalidKeyException exception) {
                // InvalidKeyException is a GeneralSecurityException, so it has to be caught before
                // the general handler below.
                throw new KMException("Error decrypting disk cache file.  " +
                          "Check that you have the correct jurisdiction " +
                          "policy files installed.", exception);
            }
            catch (GeneralSecurityException exception) {
                throw new KMException("Error decrypting disk cache file",
                          exception);
            }
        }
        finally {
            // Runs on every exit; a validation failure after the digest check still keeps the
            // generation just read.
            generation = newGeneration;
        }
    }



    /**
     * Deserializes the body of the cache file.
     * 
     *  @param  stream  The cipher input stream for the cache file.  This 
     *                  should cause a deserialization of an instance of
     *                  CachedKey[][]
     *  
     *  @return         The keys read from the stream.  This is an 
     *                  array of 2 arrays, where the first is the keys to 
     *                  insert, and the second is the keys to delete.
     */
    private CachedKey[][] readKeys(InputStream stream) throws KMException
    {
        CachedKey[][]       cachedKeys;

        try {
            // Any deserialization failure, including an object of another type, yields an empty
            // 0x0 result and a warning instead of an exception.
            ObjectInputStream deserializer = new ObjectInputStream(stream);
            cachedKeys = (CachedKey[][])deserializer.readObject();
            deserializer.close();
        }
        catch (Throwable exception) {
            cachedKeys = new CachedKey[0][0];

            log.warn("1.1.1.2.3 1.11: Cache file got corrupted, " + 
                     exception.getMessage() + ": res.file.name[0]=" + 
                     file.getName());
        }

        // Validation failures still throw; the empty fallback has nothing to validate.
        for (int i = 0 ; i < cachedKeys.length; ++i) {
            validateKeys(cachedKeys[i]);
        }

        return cachedKeys;
    }



    /**
     *  Validates all keys in the array
     *  
     *  @param  keys        The keys to validate
     */
    private void validateKeys(CachedKey[] keys) throws KMException
    {
        // Every key gets the TTL and config before checking. Destroyed keys must carry zero-length
        // key data, all others must pass verifyIntegrity; the first failure clears every key in
        // this array and throws.
        for (int i = 0; i < keys.length; ++i) {
            CachedKey cachedKey = keys[i];
            cachedKey.setCacheTTL(config.getMaxAge());
            cachedKey.loadFrom(config);
            final State state = cachedKey.getKeyState().getState();

            if(state==State.DESTROYED || 
               state==State.DESTROYED_COMPROMISED) {             
                
                if (cachedKey.getRawKeyData().length != 0) {
                    KeyUtils.clearKeys(keys);
                    throw new KMException("Key read from disk cache in " +
                        "Destroyed state as non-zero length key data");

                }
            }
            else {
                // Verify hash correspondence
                if (!KeyUtils.verifyIntegrity(digest, cachedKey)) {
                    KeyUtils.clearKeys(keys);
                    throw new KMException("Key read from disk cache " +
                        "failed integrity check");
                }
            }
        }
    }



    /**
     * Gets the cipher key for the given salt, reusing the current key when
     * the salt matches the current one.
     */
    private SecretKey keyForSalt(byte[] salt) throws GeneralSecurityException
    {
        SecretKey key;

        // Reuse needs both a current key and an identical salt.
        if ((cachedKey != null) && Arrays.equals(salt, this.salt)) {
            key = cachedKey;
            // Restored because deriving a key for another salt, as in a failed load of a different
            // file, overwrites keyDigest.
            keyDigest = savedKeyDigest;
        }
        else {
            key = deriveKey(salt);
        }

        return key;
    }

    
    
    /**
     *  Returns the current cipher key.  If there is no salt yet, a random
     *  salt is generated first and the key is derived from it.
     *
     *  @see deriveKey
     */
    private SecretKey newSaltAndKey() throws GeneralSecurityException
    {
        // The salt is null only until the first successful load or save; after that every save
        // reuses this salt and key and only the IV changes.
        if (salt == null) {
            // Create a new PRNG-salt for the derivation
            byte[] newSalt = new byte[saltLength];
            random.nextBytes(newSalt);

            // Set up the cipher to use this key/salt
            cachedKey = deriveKey(newSalt);
            salt = newSalt;

            // We've already computed it to pass into the crypter, no need to
            // recompute it.
            savedKeyDigest = keyDigest;
        }

        return cachedKey;
    }
    

    
    /**
     * Derives the cipher key for the given salt and updates the digest of
     * the derived key.  The "cachedKey"/"salt" fields are left to the
     * caller.
     */
    private SecretKey deriveKey(byte[] salt) throws GeneralSecurityException
    {
        SecretKey key;

        // Derive a key from the password and salt
        key = KeyDerivation.deriveKey(password, salt, kdfIterations);

        // Generate a digest of the key (used for validating the password when
        // the cache file is opened).
        digest.reset();
        // Side effect: keyDigest is replaced even when the caller ends up discarding the key.
        keyDigest = digest.digest(key.getEncoded());

        return key;
    }



    /**
     * Writes the keys to the cache file.  The sensitive data of the keys is
     * cleared afterwards, whether or not the write succeeded.
     *  
     *  @param  keys    The keys to serialize.  This is an array of two arrays,
     *                  the first array is the keys to insert, the second is the
     *                  keys to delete.
     */
    void save(CachedKey[][] keys) throws KMException
    {
        try {
            // Get the key first (also generates the salt, if there is none).
            SecretKey key = newSaltAndKey();

            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, key, random);

            // Construct the header
            ByteBuffer headerBuffer = ByteBuffer.allocate(headerLength);
            headerBuffer.putInt(0, magicNumber);
            headerBuffer.putInt(magicLength, formatVersion);
            // Generation 0, meaning no file was read or written, becomes 1; otherwise the value
            // left by bumpGeneration is written.
            int newGeneration = generation;
            if (newGeneration == 0) {
                newGeneration = 1;
            }
            headerBuffer.putInt(magicLength+intBytes, newGeneration);
            headerBuffer.position(saltOffset);
            headerBuffer.put(salt);
            // The cipher was initialized with only a SecureRandom, so it picks a fresh random IV
            // on each save and a key is never reused with an IV; CBC needs 16 bytes.
            byte []iv = cipher.getIV();
            // The cipher must generate an IV of the right size
            if (iv == null || iv.length != ivLength) {
                throw new KMException(
                              "Cipher (provider=" + 
                              cipher.getProvider().getName() + 
                              ") did not generate IV of correct length: " +
                              ((iv == null)
                                   ?"null"
                                   :Integer.toString(iv.length)));
            }
            headerBuffer.position(ivOffset);
            headerBuffer.put(iv);

            // Truncate the file to its first 12 bytes
            fileChannel.truncate(saltOffset);
            // Move the file position back to the beginning
            fileChannel.position(0);

            // Write the header
            headerBuffer.clear();
            // clear rewinds to position 0 with limit 36, so the whole header overwrites the 12
            // bytes the truncate kept, and the truncate leaves no stale ciphertext after a shorter
            // body.
            fileChannel.write(headerBuffer);

            // Add the encrypter to the output stream
            OutputStream stream = wrapOutput(Channels.newOutputStream(fileChannel));
            // CipherOutputStream emits the final padded block only on close.
            stream = new CipherOutputStream(stream, cipher);

            // Write the digest
            stream.write(savedKeyDigest);

            // Write the object
            ObjectOutputStream serializer = new ObjectOutputStream(stream);
            serializer.writeObject(keys);
            // Closing pushes the last block through the cipher; without it the body on disk would
            // be cut short.
            serializer.close();

            // Content and metadata reach storage before the in-memory generation advances.
            fileChannel.force(true);

            // Updated only after a complete write, so a failed save keeps the old generation.
            generation = newGeneration;
        }
        catch (IOException exception) {
            throw new KMException("Error writing disk cache file",
                      exception);
        }
        catch (InvalidKeyException exception) {
            throw new KMException("Error encrypting disk cache file.  " +
                      "Check that you have the correct jurisdiction " +
                      "policy files installed.", exception);
            
        }
        catch (GeneralSecurityException exception) {
            throw new KMException("Error encrypting disk cache file",
                                  exception);
        }
        finally {
            // Erase the sensitive key data
            for (int column=0; column < keys.length; column++) {
               // Runs on success and failure alike.
               KeyUtils.clearKeys(keys[column]);
            }
        }
    }



    private void logLoadedKeys(CachedKey[][] keys)
    {
        if (keys.length == 0)
            return;

        // Both the insert and delete arrays are gathered, and the log numbering follows set
        // iteration order, not array order.
        Set uuids = collectKeys(keys);

        StringBuffer message = new StringBuffer(128);
        message.append("1.1.1.2.3 1.6: Loaded keys from cache from file: ");

        message.append("res.file.name[0]=");
        message.append(file.getName());

        int index = 0;
        for (Iterator it = uuids.iterator(); it.hasNext(); ++index) {
            KeyIdentity id = (KeyIdentity)it.next();
            message.append(", ");

            message.append("res.key.uuid[");
            message.append(index);
            message.append("]=");
            message.append(id.getUuid());
            message.append(", ");

            message.append("res.key.classname[");
            message.append(index);
            message.append("]=");
            message.append(id.getKeyClassName());
        }

        log.info(message);
    }



    private Set collectKeys(CachedKey[][] keys)
    {
        Set set = new HashSet();

        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < keys[i].length; j++) {
                set.add(new KeyIdentity(keys[i][j]));
            }
        }

        return set;
    }



    /**
     * Only a generation already read or written is incremented; at 0 the next save writes 1
     * instead.
     */
    void bumpGeneration()
    {
        if (generation != 0) {
            ++generation;
        }
    }


    int getGeneration()
    {
        return generation;
    }


    /**
     * Reads the generation number from the start of the file; that is, the
     * one from the disk.
     *
     * @return          The generation from the file, or 0. Note that the file
     *                  generation will never be zero for a file containing
     *                  stored keys.
     */
    synchronized int readStoredGeneration()
    {
        // Returns 0 for a file under 12 bytes, a wrong magic or version, or any error, since all
        // exceptions are swallowed. Synchronized because it moves randomAccess's file position.
        int value = 0;
		try {
	        if (randomAccess.length() >= saltOffset) {
				ByteBuffer buffer = ByteBuffer.allocate(saltOffset);
				randomAccess.seek(0);
				randomAccess.readFully(buffer.array());
	            if (buffer.getInt(0) == magicNumber &&
					buffer.getInt(magicLength) == formatVersion) {
					value = buffer.getInt(magicLength+intBytes);
	            }
	        }
		}
		catch (Throwable e) {
		}
        return value;
    }


    File getFile()
    {
        return file;
    }		
	
	
    
    void close() throws IOException
    {
		try {
	        // randomAccess is closed even if closing the channel throws.
	        fileChannel.close();
		}
		finally {
			randomAccess.close();
		}
    }


    void lockFile() throws KMException
    {
        assert fileLock == null;

        // The FileLocks step comes first and is undone below if the channel lock cannot be taken,
        // so the two are always held together.
        FileLocks.lock(file);

        boolean success = false;
        try {
            try {
                // FileChannel.lock blocks until an exclusive lock on the whole file is held.
                fileLock = fileChannel.lock();

                success = true;
            }
            catch (IOException exception) {
                throw new KMException(
                    "Exception while locking cache file: " + file, 
                    exception);
            }
        }
        finally {
            if (!success) {
                FileLocks.unlock(file);
            }
        }
    }



    void unlockFile() throws KMException 
    {
        assert fileLock != null;

        try {
            fileLock.release();
        }
        catch (IOException exception) {
            throw new KMException(
                "Exception while releasing lock on cache file: " +
                file, exception);
        }
        finally {
            // Cleared even if release throws, so the next lockFile's assert holds and the
            // FileLocks entry is released.
            fileLock = null;
            FileLocks.unlock(file);
        }
    }

    
    
    String getFileName()
    {
        return file.getName();
    }

    
    
    private static InputStream wrapInput(InputStream inputStream)
    {
        return new NonClosingInputStream(inputStream);
    }

    private static OutputStream wrapOutput(OutputStream outputStream)
    {
        return new FlushOnCloseStream(outputStream);
    }
}
