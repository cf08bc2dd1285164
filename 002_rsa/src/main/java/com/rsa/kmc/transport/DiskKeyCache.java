package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.KeyFormat;
import com.rsa.kmc.State;

import java.io.File;
import java.io.FileOutputStream;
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
import java.security.Provider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encryption scheme is:
 *   64-bit random salt
 *   AES/CBC key derived from password using PBKDF2 using SHA-256 as PRF, 10000 iterations
 *
 * Each key cache is read and written as a single CBC encrypted stream, with
 * a random IV stored alongside the salt.
 *
 * The key is derived when the cache is first loaded or written.
*/
public class DiskKeyCache {
    /**
     * The count is not stored in the file, so changing it makes every existing cache fail the
     * password check on load. keyForSalt skips this cost when the salt matches the key already
     * held.
     */
    private static final int PBKDF2_ITERATIONS = 10000;

    // Disk file format:
    // 1. File signature, version and generation count
    // 2. Salt and IV
    // 3. Encrypted elements:
    //   A. Hash of cache key
    //   B. Array containing MUIDs of cached keys (as byte arrays)
    //   C. Array containing class names of cached keys
    //   D. Array of key arrays
    //   E. Trailer bytes

    // Disk file signature and version
    private static final int MAGIC_NUMBER    = -766816957;
    /**
     * Header layout in bytes: magic 0-3, version 4-7, generation count 8-11, salt 12-19, IV 20-35,
     * so HEADER_SIZE is 36.
     */
    private static final int INT_SIZE = 4;

    private static final int MAGIC_OFFSET = 0;

    private static final int FORMAT_VERSION = 2;
    private static final int VERSION_OFFSET  = MAGIC_OFFSET + INT_SIZE;

    private static final int COUNT_SIZE = 4;
    private static final int COUNT_OFFSET = VERSION_OFFSET + COUNT_SIZE;

    private static final int CHECK_SIZE = 4;

    // Salt and IV
    private static final int SALT_OFFSET = COUNT_OFFSET + CHECK_SIZE;
    private static final int SALT_LENGTH = 8;
    private static final int SALT_END_OFFSET = SALT_OFFSET + SALT_LENGTH;

    private static final int IV_OFFSET = SALT_END_OFFSET;
    private static final int IV_LENGTH  = 16;

    /**
     * Encrypted content starts right after these 36 bytes. readStoredGeneration reads only the
     * first 12.
     */
    private static final int HEADER_SIZE = IV_OFFSET + IV_LENGTH;

    // The cache file contents are serialized Java objects, and this
    // constant is the magic trailer value expected to be found after the
    // objects.
    private static final long TRAILER_MARKER = -6985634965781341941L;

    private static final String HASH_ALGORITHM = "SHA-256";

    private static Logger LOG = KmcLoggers.getAuditLogger();

    private final ClientSettings context;
    private final File cacheFile;
    private FileLock fileLock;
    private final FileChannel fileChannel;
    private final RandomAccessFile randomAccessFile; // opened with rw flag in accordance with the channel.
    private final char[] password;
    private final Cipher cipher;
    private final MessageDigest digest;

    /**
     * salt, cachedKey and cachedKeyHash are set together, on a successful load or the first save,
     * and describe the same derivation. derivedHash holds only the output of the latest
     * derivation.
     */
    private byte[] salt = null;
    private SecretKey cachedKey = null;
    private byte[] cachedKeyHash;
    private byte[] derivedHash;
    /**
     * Zero means nothing has been loaded or saved yet, and incrementGeneration leaves it at zero.
     */
    private int generation = 0;

    /**
     * Creates a new instance for the given ClientSettings and opens
     * the cache disk file.
     */
    DiskKeyCache(ClientSettings context) throws KMException {
        this.context = context;

        // A missing password fails before any file is opened.
        password = context.getCachePassword();
        if (password == null)
        	throw new KMException("Cache password must be provided when disk cache is enabled") ;

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", ClientSettings.jsafeProvider);
        } catch (GeneralSecurityException ex) {
            throw new KMException("Cannot get disk cache encrypting Cipher", ex);
        }

        try {
            digest = MessageDigest.getInstance(HASH_ALGORITHM, ClientSettings.jsafeProvider);
        } catch (NoSuchAlgorithmException ex) {
            throw new KMException("Cannot get " + HASH_ALGORITHM + " MessageDigest required by disk cache", ex);
        }

        // Open the file with two different handles:
        // * a RandomAccessFile for reading the version and generation count *
        // * a channel for the rest of the file *
        try {
            // The canonical form makes different spellings of one path yield the same File, which
            // is also the key passed to the lock registry.
            cacheFile = context.getKeyCacheFile().getCanonicalFile();
            // Both handles use "rw", which creates the file if it is absent, so a new cache starts
            // as an empty file. The two handles keep separate positions, so readStoredGeneration
            // can seek without moving this channel.
            fileChannel = new RandomAccessFile(cacheFile, "rw").getChannel();
            randomAccessFile = new RandomAccessFile(cacheFile, "rw");
        } catch (IOException ex) {
        	throw new KMException("Cannot open or create disk cache file", ex);
        }
    }

    /**
     * Opens the cache file and decrypts it, if not empty, or reports that there
     * is no previous cached content.
     *
     * @return The loaded content
     * @throws KMException on failure to determine FileChannel size,
     * on failure to back up an older cache file,
     * on failure to read cache file contents,
     * or on invalid cache password.
     */
    ManagedKey[][] loadEntries() throws KMException {
        // This stays 0 unless the hash check passes. The finally block stores it on every path, so
        // any failure, including a wrong password, resets the generation to 0.
        int newGeneration = 0;
        int version;
        try {
            if (fileChannel.size() == 0)
            {
                // No key cache loaded, no generation updated.
                if (LOG.isInfoEnabled()) {
                	LOG.info(new StringBuilder().append("1.1.1.2.3 1.8: Created new file ")
                            .append(cacheFile.getName()).append(": ")
                            .append(": ")
                            .append("res.file.name[0]=")
                            .append(cacheFile.getName()).toString());
                }
                return new ManagedKey[0][0];
            }

            // Read the header bytes for decryption
            fileChannel.position(0);
            ByteBuffer byteBuffer = ByteBuffer.allocate(HEADER_SIZE);

            // A file shorter than 36 bytes gives a short read here, and the checks below decide
            // how much of the header is used.
            int bytesRead = fileChannel.read(byteBuffer);

            // validate magic number
            if (bytesRead < INT_SIZE || byteBuffer.getInt(MAGIC_OFFSET) != MAGIC_NUMBER) {
            	throw new KMException("Not an RKM Java Client cache file: " + cacheFile.getName());
            }

            // validate version; an older version is backed up and treated as empty.
            if (bytesRead >= COUNT_OFFSET) {
	            // The version is checked only when at least 8 bytes were read. An older file is
	            // copied to ".bak" and loading reports no entries, leaving the generation at 0 so
	            // the next save writes 1.
	            version = byteBuffer.getInt(VERSION_OFFSET);
	            if (version > FORMAT_VERSION)
	            	throw new KMException("Version of cache file " + cacheFile.getName() +
	            					": " + version + " is greater than client version " + FORMAT_VERSION);
	            else if (version < FORMAT_VERSION) {
	            	backupOldFile();
	            	return new ManagedKey[0][0];
	            }
            }

            // if there is only the header, or it's a new cache file, then we're done
            if (fileChannel.size() < HEADER_SIZE + digest.getDigestLength())
                return new ManagedKey[0][0];

            // Get salt and IV
            byte[] localSalt = new byte[SALT_LENGTH];
            // Execution reaches this point only with at least 68 bytes, the 36-byte header plus
            // the 32-byte SHA-256 hash. Shorter files were reported empty above, before any key
            // derivation.
            byteBuffer.position(SALT_OFFSET);
            byteBuffer.get(localSalt);
            // keyForSalt also sets derivedHash, which the check below compares against, so it must
            // run first.
            SecretKey localCachedKey = keyForSalt(localSalt);
            IvParameterSpec iv = new IvParameterSpec(byteBuffer.array(), IV_OFFSET, IV_LENGTH);

            cipher.init(Cipher.DECRYPT_MODE, localCachedKey, iv);

            // The channel now sits at offset 36, so the decrypting stream begins at the first
            // encrypted byte.
            InputStream is = Channels.newInputStream(fileChannel);
            is = wrapInput(is);
            is = new CipherInputStream(is,  cipher);

            // Read expected key hash and verify

            byte[] hash = new byte[digest.getDigestLength()];
            // The first decrypted bytes hold the SHA-256 of the derived key, so a wrong password
            // yields different bytes here. A single read returning fewer than 32 bytes is reported
            // as EOF.
            int c = is.read(hash);
            if (c != hash.length)
            	throw new KMException("Unexpected EOF while reading cache file");
            if (!Arrays.equals(hash, derivedHash))
            	throw new KMException("Invalid cache password");

            // Salt and key are kept only after the hash matches, so a wrong password leaves the
            // earlier state untouched.
            salt = localSalt;
            cachedKey = localCachedKey;
            cachedKeyHash = derivedHash;
            newGeneration = byteBuffer.getInt(COUNT_OFFSET);

            ManagedKey[][] entries = readEntries(is);
            if (LOG.isInfoEnabled()) {
                logLoaded(entries);
            }
            return entries;
        } catch (IOException ex) {
        	throw new KMException("Error reading disk cache file", ex);
        } catch (InvalidKeyException ex) {
        	throw new KMException("Error decrypting disk cache file.  Check that you have the correct jurisdiction policy files installed.", ex);
        } catch (GeneralSecurityException ex) {
        	throw new KMException("Error decrypting disk cache file", ex);
        } finally {
            // Record the generation count read from the file (0 if nothing was loaded).
            // This is only used if we subsequently write the cache.
            this.generation = newGeneration;
        }
    }

    @SuppressWarnings("unchecked")
	private ManagedKey[][] readEntries(InputStream decryptedStream) throws KMException
	{
        ManagedKey[][] keyArray;
    	// Any failure while reading, including a wrong trailer, is logged and yields no entries
    	// instead of an exception. Integrity failures below still throw.
    	try
    	{
    		// Objects must be read in the order save writes them: MUID array, class-name array,
    		// key rows, then the trailer long.
    		ObjectInputStream ois = new ObjectInputStream(decryptedStream);

	        ois.readObject(); //skiping unused key array sorted by muid.
	        ois.readObject(); //skiping unused key array sorted by class name.
	        keyArray = (ManagedKey[][]) ois.readObject();
	    	long marker = ois.readLong();
	        ois.close();
	        if (marker != TRAILER_MARKER)
	        	throw new Exception();
		} catch (Throwable t) {
			// if we fail, write warning and return an empty array.
			keyArray = new ManagedKey[0][0];
			LOG.warn(new StringBuilder()
				.append("1.1.1.2.3 1.11: Cache file got corrupted, ")
				.append(t.getMessage())
                .append(": ")
                .append("res.file.name[0]=")
                .append(cacheFile.getName()).toString());
		}
        // Ensure key integrity
    	for (int i=0; i< keyArray.length; i++)
    		checkIntegrity(keyArray[i]);
        return keyArray;
	}

	/**
     * Verifies the integrity of cache file keys by checking
     * the hash.
     *
     * @param keys The keys whose integrity is to be checked.
     *
     * @throws KMException on failure to verify key.
     */
    private void checkIntegrity(ManagedKey[] keys) throws KMException {
        for (int i = 0; i < keys.length; i++) {
            ManagedKey key = keys[i];
            // TTL and binding are applied to every key before any check, including wrapped keys
            // that skip verification.
            key.setTtlMillis(context.getCacheTtl());
            key.bind(context);
            State state = key.getKeyState().getState();
            if (key.getKeyFormat() == KeyFormat.WRAPPED) {
                continue;
            } else if (state == State.DESTROYED || state == State.DESTROYED_COMPROMISED) {
                if (key.getRawKeyData().length != 0) {
                    // A destroyed key must not carry key material, so
                    // this is treated as tampering without comparing
                    // the message digest.
                    CryptoUtil.clearAll(keys);
                    throw new KMException("Key read from disk cache in "
                    		+ "Destroyed state as non-zero length key data");
                }
            } else {
                // There is no integrity check if raw data is not present.
                byte[] keyData = key.getRawKeyData();
                if (keyData != null
                        && keyData.length > 0
                        && !CryptoUtil.matchesDigest(digest, key)) {
                    // The whole row is cleared before throwing, not only the failing key.
                    CryptoUtil.clearAll(keys);
                    throw new KMException("Key read from disk cache failed integrity check");
                }
            }
        }
    }

    /**
     * Returns a SecretKey derived from the given salt value.
     *
     * @param s The salt to use to derive a key.
     *
     * @return the derived SecretKey.
     *
     * @throws GeneralSecurityException on key derivation failure.
     */
    private SecretKey keyForSalt(byte[] s) throws GeneralSecurityException {
        // When the salt matches, the held key is reused without a new PBKDF2 run. Its hash is
        // copied into derivedHash so the caller compares against the matching value.
        if (cachedKey != null && Arrays.equals(s, salt))
            derivedHash = cachedKeyHash;
        else
            return deriveKey(s);

        return cachedKey;
    }

    /**
     * Derives and returns a SecretKey based on the current password and
     * encryption salt in use. If necessary, a salt is created and saved for disk caching.
     *
     * @throws GeneralSecurityException on key derivation failure.
     */
    private SecretKey currentKey() throws GeneralSecurityException {
        // If cache is empty, we won't have a salt or a key
        if (salt == null) {
            // This runs only before the first successful load or save, and every later save reuses
            // the random 8-byte salt. salt is assigned after deriveKey, so a failed derivation
            // leaves it null.
            byte[] newSalt = new byte[SALT_LENGTH];
            context.getGeneralSecureRandom().nextBytes(newSalt);
            cachedKey = deriveKey(newSalt);
            salt = newSalt;
            cachedKeyHash = derivedHash;
        }

        return cachedKey;
    }

    /**
     * Derives an AES key from the current password and the given salt.
     *
     * @param salt The salt to be used in deriving the key.
     *
     * @return the derived AES key.
     *
     * @throws GeneralSecurityException on key derivation failure.
     */
    private SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        SecretKey key = deriveAesKey(password, salt, PBKDF2_ITERATIONS, ClientSettings.jsafeProvider);

        // The digest is shared with the integrity checks, so it is reset before hashing the
        // encoded key bytes.
        digest.reset();
        derivedHash = digest.digest(key.getEncoded());

        return key;
    }

    /**
     * Saves the current content of the cache.
     *
     * @param cacheEntries The entries to be saved.
     *
     * @throws KMException on failure to save.
     */
    @SuppressWarnings("unchecked")
	void save(ManagedKey[][] cacheEntries) throws KMException {

    	try {
	        SecretKey sessionKey = currentKey();

	        // Initializing with a random source gives a fresh IV on every save while the salt and
	        // key stay the same.
	        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, context.getIvSecureRandom());

	        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
	        buffer.putInt(MAGIC_OFFSET, MAGIC_NUMBER);
	        buffer.putInt(VERSION_OFFSET, FORMAT_VERSION);

	        // Set generationCount to 1 if it's uninitialized
	        int newGenerationCount = this.generation == 0 ? 1 : generation;
	        // The count written is the current one, and incrementGeneration changes it between
	        // saves. Example: a generation of 0 is written as 1.
	        buffer.putInt(COUNT_OFFSET, newGenerationCount);

	        buffer.position(SALT_OFFSET);
	        buffer.put(salt);

	        byte[] iv = cipher.getIV();
	        // The header slot for the IV is exactly 16 bytes.
	        if (iv == null || iv.length != IV_LENGTH)
	            throw new KMException( "Cipher (provider=" + cipher.getProvider().getName() +
	                        ") did not generate IV of correct length: " +
	                        (iv == null ? "null" : Integer.toString(iv.length)));
	        buffer.position(IV_OFFSET);
	        buffer.put(iv);

	        // Truncate the channel/file to the signature, version and generation count fields
	        fileChannel.truncate(SALT_OFFSET);
	        // Truncating to 12 bytes first drops the old salt, IV and ciphertext, so no stale
	        // bytes remain past new content that may be shorter.
	        fileChannel.position(0);

	        // The puts left the position at 36. clear resets the position to 0 and the limit to
	        // 36, so the whole header is written.
	        buffer.clear();
	        fileChannel.write(buffer);

	        OutputStream os = Channels.newOutputStream(fileChannel);
	        os = wrapOutput(os);
	        os = new CipherOutputStream(os, cipher);

	        // This is the same hash that loadEntries compares with the first decrypted bytes.
	        os.write(cachedKeyHash);

	        // save cache content and trailer bytes.
	        /* Save the cache content */
	        ObjectOutputStream oos = new ObjectOutputStream(os);
	        byte[][] muidArray;
	        String[] classArray;
	        // Non-empty input needs at least two rows: row 0 supplies the MUIDs and row 1 the
	        // class names. readEntries reads both arrays and discards them.
	        if (cacheEntries.length == 0) {
	            muidArray = new byte[0][0];
	            classArray = new String[0];
	        } else {
	            muidArray = new byte[cacheEntries[0].length][];
	            classArray = new String[cacheEntries[1].length];
	            for (int i = 0; i < cacheEntries[0].length; i++) {
	                muidArray[i] = cacheEntries[0][i].getMUID().toByteArray();
	            }

	            for (int i = 0; i < cacheEntries[1].length; i++) {
	                classArray[i] = cacheEntries[1][i].getKeyClassName();
	            }
	        }
	        oos.writeObject(muidArray);
	        oos.writeObject(classArray);
	        oos.writeObject(cacheEntries);
	        // Save the trailer bytes
	        oos.writeLong(TRAILER_MARKER);

	        // Closing the CipherOutputStream writes the final padded block, so it must happen
	        // before force or that block may not reach the disk.
	        oos.close();

	        fileChannel.force(true);
	        // The generation is recorded only after the data has been forced to disk.
	        generation = newGenerationCount; // success
        } catch (IOException ex) {
        	throw new KMException("Error writing disk cache file", ex);
        } catch (InvalidKeyException ex) {
        	throw new KMException("Error encrypting disk cache file.  Check that you have the correct jurisdiction policy files installed.", ex);
        } catch (GeneralSecurityException ex) {
        	throw new KMException("Error encrypting disk cache file", ex);
        } finally {
        	// Every row is passed to CryptoUtil.clearAll whether the write succeeded or failed.
        	for (int i = 0; i < cacheEntries.length;i++ )
        		CryptoUtil.clearAll(cacheEntries[i]);
        }
    }

    private void logLoaded(ManagedKey[][] entries) {

        if (entries.length == 0)
            return;

        // A key present in several rows is logged once, and the index counts unique keys.
        Set uniqueKeys = uniqueKeys(entries);

        StringBuilder sb = new StringBuilder(128);
        sb.append("1.1.1.2.3 1.6: Loaded keys from cache from file: res.file.name[0]=");
        sb.append(cacheFile.getName());
        int i = 0;
        for (Iterator iter = uniqueKeys.iterator(); iter.hasNext(); i++) {
            KeyIdentity keyIdentity = (KeyIdentity) iter.next();
            sb.append(", res.key.uuid[").append(i).append("]=")
                .append(keyIdentity.getUuid());
            sb.append(", res.key.classname[").append(i).append("]=")
            	.append(keyIdentity.getKeyClassName());
        }

        LOG.info(sb);
    }

    private Set uniqueKeys(ManagedKey[][] entries) {
        Set result = new HashSet();
        for (int i = 0; i < entries.length; i++) {
            for (int j = 0; j < entries[i].length; j++) {
                result.add(new KeyIdentity(entries[i][j]));
            }
        }

        return result;
    }

    /**
     * Creates a cache file backup for the current file being read.
     *
     * @throws KMException on failure to create backup file if it
     * does not already exist.
     * @throws IOException on I/O error closing the backup file.
     */
    private void backupOldFile() throws KMException, IOException {
    	File backupFile = new File(cacheFile.getParent(), cacheFile.getName() + ".bak");
    	FileOutputStream out = null;
    	// An existing backup is never overwritten, so only the first older file found is kept.
    	if (backupFile.exists())
    	{
    		// don't overwrite anything
    		return;
    	}
    	try
    	{
    		out = new FileOutputStream(backupFile);
    		// The whole old file is copied while the original stays in place for the next save to
    		// overwrite.
    		fileChannel.transferTo(0, fileChannel.size(), out.getChannel());
    	}
    	catch (Exception ex)
    	{
    		throw new KMException ("error writing backup file for old cache", ex);
    	}
    	finally
    	{
    		if (out != null) out.close();
    	}

    }

    /**
     * Increases generation count if it is not 0 (i.e 0 means still uninitialized/empty - not part of generation
     * count check).
     */
    void incrementGeneration() {
        // A zero count stays zero, so an empty cache takes no part in generation counting.
        if (generation != 0) {
            generation++;
        }
    }

    int getGeneration() {
        return generation;
    }

    /**
     * Returns the generation count currently stored in the cache file,
     * or 0 if the file has no header of the current version.
     */
    @SuppressWarnings("finally")
	synchronized int readStoredGeneration()
    {
    	int generation = 0;
		try {
	    	// At least 12 bytes are needed for magic, version and count. A wrong magic, any
	    	// version but the current one, or any swallowed exception all yield 0.
	    	if (randomAccessFile.length() >= SALT_OFFSET)
	    	{
				ByteBuffer buf = ByteBuffer.allocate(COUNT_SIZE * 3);
				randomAccessFile.seek(0);
				randomAccessFile.readFully(buf.array());

				int mgn = buf.getInt(MAGIC_OFFSET);
				int ver  = buf.getInt(VERSION_OFFSET);

				if (mgn == MAGIC_NUMBER && ver == FORMAT_VERSION)
					generation = buf.getInt(COUNT_OFFSET);
	    	}
		} catch (Throwable ex) {
		}
		return generation;
    }

    File getFile() {
        return cacheFile;
    }

    /**
     * This method must be called once after all other operations are completed.
     * The cache object must *not* be used after this method has been invoked.
     */
    void closeChannels() throws IOException {
        try {
            // The RandomAccessFile is closed even if closing the channel throws.
            this.fileChannel.close();
        } finally {
        	this.randomAccessFile.close();
        }
    }

    void lock() throws KMException {
        assert fileLock == null;

        // The registry entry is taken before the channel lock and released if that lock is not
        // obtained, unchecked exceptions included. fileChannel.lock blocks until it is granted.
        FileLockRegistry.acquire(cacheFile);
        boolean locked = false;
        try {
            this.fileLock = fileChannel.lock();
            locked = true;
        } catch (IOException ex) {
            throw new KMException("Exception while locking cache file: " + cacheFile, ex);
        } finally {
            if (!locked)
                FileLockRegistry.release(cacheFile);
        }
    }

    void unlock() throws KMException {
        assert fileLock != null;

        try {
            // fileLock is cleared and the registry released even if release throws.
            fileLock.release();
        } catch (IOException ex) {
		   throw new KMException( "Exception while releasing lock on cache file: " + cacheFile, ex);
        } finally {
            fileLock = null;
            FileLockRegistry.release(cacheFile);
        }
    }

    String getFileName()
    {
    	return cacheFile.getName();
    }

    public static SecretKey deriveAesKey(char[] password,
            byte[] salt,
            int iterations,
            Provider provider) throws GeneralSecurityException {
        // PBKDF2 with a 256-bit output gives a 32-byte key, which the second factory turns into an
        // AES key.
        SecretKeyFactory keyFactory =
            SecretKeyFactory.getInstance("PBKDF2WithSHA256", provider);

        SecretKey secretKey =
            keyFactory.generateSecret(
                new PBEKeySpec(password, salt, iterations, 256));

        keyFactory =
            SecretKeyFactory.getInstance("AES", provider);

        return keyFactory.generateSecret(
                new SecretKeySpec(secretKey.getEncoded(), "AES"));
    }
    private static InputStream wrapInput(InputStream is) {
        return new NonClosingInputStream(is);
    }

    private static OutputStream wrapOutput(OutputStream os) {
        return new FlushOnCloseOutputStream(os);
    }

}
