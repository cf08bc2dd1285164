/*
 * Writes the client's local files. These are an optional registration store holding the key store
 * password, the client key store (raw PKCS12 or converted to JKS by extension) and the server
 * trust certificate (raw or wrapped in a key store). persist runs them in that order and deletes
 * all three configured files when a step fails. It also derives a password HMAC and random salts.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.core.client.Store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
*	Manages the persistence of all local Client files.
**/
public class KeyStorePersister {

	private static final String JKS_TYPE = "JKS";
	private static final String PKCS12_TYPE = "PKCS12";

	private static final String SHA1_ALGORITHM = "SHA1";
	private static final String HMAC_SHA1_ALGORITHM = "HMACSHA1";

	/**
	 * Runs iterationCount + 1 SHA-1 rounds because the bound is inclusive, so iterationCount 0
	 * still hashes once and gives 20 bytes. Password bytes use the platform charset.
	 */
	byte[] hashPassword(String password, int iterationCount) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(SHA1_ALGORITHM);
		byte[] bMsg = password.getBytes();
        for( int i = 0; i <= iterationCount; i++ )
        {
            digest.reset();
            bMsg = digest.digest( bMsg );
        }
        return bMsg;
	}
	
	/**
	 * The iterated password hash is the HMAC-SHA1 key. Salt then iv are fed in that order, and
	 * swapping them changes the 20-byte result.
	 */
	public byte[] computeHmac(String password, int iterationCount, byte[] salt, byte[] iv) throws Exception {

		byte[] hashedPassword = hashPassword(password, iterationCount);

        SecretKeySpec keySpec = new SecretKeySpec(hashedPassword, HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(keySpec);
        mac.update(salt);
        mac.update(iv);
        
        return mac.doFinal();
	}

	private void writeFile(String filepath, byte[] contents) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(filepath);
		try {
			fos.write(contents);
		}
		finally {
			fos.close();
		}
	}

	private void persistKeyStore( String keystoreFilepath, byte[] keyStoreBytes, String keyStorePassword ) throws KMException
	{
		// check extension of keystore
		FileOutputStream fos = null;
		try {
			// Any path not ending in ".jks" counts as PKCS12, and its bytes are written unchanged.
			// For ".jks" the bytes are still read as PKCS12 and converted.
			if( keyStoreType(keystoreFilepath).equals(PKCS12_TYPE) ) {
				
				// write raw file
				writeFile(keystoreFilepath, keyStoreBytes);
			}
			else {
				
				char[] password = keyStorePassword.toCharArray();
				
				// load pkcs12 into Java KeyStore object
				KeyStore p12 = KeyStore.getInstance(PKCS12_TYPE);			
				p12.load(new ByteArrayInputStream(keyStoreBytes), keyStorePassword.toCharArray());
				
				// prepare JKS keystore
				KeyStore jks = KeyStore.getInstance(keyStoreType(keystoreFilepath));
				// Loading with null initialises an empty key store, which setKeyEntry requires.
				jks.load(null, null);
				
				// copy all entries
				Enumeration<String> aliases = p12.aliases();	
				while( aliases.hasMoreElements() ) 
				{
					String alias = aliases.nextElement();
					
					// Each alias's key and chain are copied using the source's password, which
					// also protects the written JKS.
					jks.setKeyEntry(
							alias, 
							p12.getKey( alias, password ), 
							password, 
							p12.getCertificateChain(alias));
				}

				// store JKS
				fos = new FileOutputStream(keystoreFilepath);
				jks.store(fos, password);
			}
		}
		catch( Exception e ) {
			// Every failure, including a wrong password or bad bytes, surfaces as KMException.
			// Close errors in finally are ignored.
			throw new KMException("Unable to persist Client KeyStore", e);
		}
		finally {
			if( fos != null )
				try {
					fos.close();
				}
				catch (Exception e) {
					// ignore
				}
		}
	}

	private void persistRegistration( String registrationFilepath, String keyStorePassword, Properties defaultProperties ) throws KMException
	{
		try {
			Store store = new Store(registrationFilepath, defaultProperties);
			// The password goes under the KEYSTORE_PASSWORD key; only ClientException is wrapped
			// into KMException.
			store.put("KEYSTORE_PASSWORD", keyStorePassword);
			store.persist();
		}
		catch( ClientException e ) {
			throw new KMException("Unable to persist Registration File", e);
		}
	}

	private void persistTrustStore( String trustStoreFilepath, byte[] keyData ) throws KMException
	{
		FileOutputStream fos = null;
		ByteArrayInputStream bais = null;
		try {

			// check extension of cert
			String temp = trustStoreFilepath.toLowerCase();
			// The extension check is lower-cased here, unlike keyStoreType, so "CA.PEM" is also
			// written raw.
			if( temp.endsWith(".cer") || temp.endsWith(".der") || temp.endsWith(".pem"))
			{
				// write raw file
				writeFile( trustStoreFilepath, keyData );
			}
			else
			{
				// load cert from DER bytes
				KeyStore store = KeyStore.getInstance( keyStoreType(trustStoreFilepath) );
				store.load( null, null );
				bais = new ByteArrayInputStream(keyData);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// A single X.509 certificate is added under alias "rkm_trust", and the store is
				// saved with an empty password.
				store.setCertificateEntry("rkm_trust", cf.generateCertificate(bais));
				
				// write trust store file
				fos = new FileOutputStream(trustStoreFilepath);
				store.store(fos, new char[0]);
			}
		}
		catch( Exception e ) {
			throw new KMException("Unable to persist Server TrustStore", e);
		}
		finally {
			try {
				if( bais != null )
					bais.close();
				if( fos != null )
					fos.close();
			}
			catch( Exception e ) {}
		}
	}

	/**
	 * Failures are ignored, including a false return from File.delete, so rollback never throws.
	 */
	private void deleteFile( String filepath )
	{
		try {
			new File(filepath).delete();
		}
		catch( Exception e ) {}
	}

	private void deleteFiles( ClientSettings clientSettings )
	{
		deleteFile( clientSettings.getClientKeyStoreFile() );
		deleteFile( clientSettings.getServerKeyStoreFile() );
		deleteFile( clientSettings.getRegistrationFile() );
	}

	public void persist( ClientSettings clientSettings, TweakKey key, KeyStoreBundle bundle, byte[] keyStorePass ) throws KMException
	{
		// Only a KMException from these steps triggers rollback, which deletes all three
		// configured paths before rethrowing. Other exceptions pass through.
		try {
			// only persist the registration if the password was not provided in ClientSettings
			if( clientSettings.getPasswordCallback() == null ) {
				persistRegistration(clientSettings.getRegistrationFile(), new String(keyStorePass), clientSettings.getConfigProperties());
			}

			persistKeyStore(clientSettings.getClientKeyStoreFile(), bundle.getKeyStoreBytes(), new String(keyStorePass));

			persistTrustStore(clientSettings.getServerKeyStoreFile(), key.getKeyData());
		}
		catch (KMException e) {
			// Rollback any persistent objects.. still, not a guarantee
			deleteFiles(clientSettings);
			throw e;
		}
	}

	public byte[] generateSalt() 
	{
		// 20 random bytes from a fresh SecureRandom per call.
		byte[] salt = new byte[20];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(salt);
		return salt;
	}

	/**
     *  Determines the keystore type from the file extension. Examples: "test.jks" = JKS type 
     *  and "test.p12" = PKCS12 type.
     * 
     * @param keystoreFilepath the full path and filename
     * @return JKS or PKCS12
     */
    public static String keyStoreType(String keystoreFilepath) 
    {
    	// The check is case-sensitive, so "test.JKS" is reported as PKCS12.
    	if( keystoreFilepath.endsWith(".jks") ) {
    		return JKS_TYPE;
    	}
    	return PKCS12_TYPE;
	}
}
