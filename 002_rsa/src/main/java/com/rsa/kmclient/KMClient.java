package com.rsa.kmclient;

import com.rsa.kmc.HeaderFormat;
import com.rsa.kmc.KMConfig;
import com.rsa.kmc.KMContext;
import com.rsa.kmc.KMException;
import com.rsa.kmc.KMKey;
import com.rsa.kmc.transport.KmcLoggers;

import java.security.InvalidKeyException;

import org.apache.log4j.Logger;

/**
 * Wraps a KMContext built from a properties file. Every key, HMAC, encrypt and decrypt call needs
 * a successful initialize first, and library errors reach callers as KMSException.
 */
public class KMClient {
	
	/**
	 * JVM-wide system property that initialize sets to the id of the calling thread. Later
	 * initializations overwrite it.
	 */
	private static final String threadIdPropertyName = "client.15wrapper.threadid";
   	private KMContext kmContext;
   	private KMSConfig config;
   	private static Logger log = KmcLoggers.getDebugLogger();
        private KMConfig kmConfig;
   
  
	/**
	 * Default Constructor
	 */
	public KMClient(){

	}
	 

	/**
	 *  Instantiates the KMClient class, initializing the connection to the KMS server
	 * @param configfile
	 *             the full path to the configuration file
	 * @param keyStorePwd 
	 *                    the client key store password
	 * @throws KMSException
	 *                      error occurred while initializing the connection to the KMS server
	 */
	public KMClient(String configfile, char[] keyStorePwd) throws KMSException{
     
      		initialize(configfile, keyStorePwd);

	}

	/**
	 *  Instantiates the KMClient class, initializing the connection to the KMS server
	 * @param configfile
	 *             the full path to the configuration file
	 * @throws KMSException
	 *                      error occurred while initializing the connection to the KMS server
	 */
	public KMClient(String configfile) throws KMSException {
		
		initialize(configfile);

	}

    public KMSConfig getKMSConfig() {
        
       return(this.config);
        
    }
	/**
	 * Initializes the KMClient
	 * @param configFile
	 *             the full path to the configuration file
	 * @throws KMSException
	 *                      error occurred while initializing the connection to the KMS server
	 */
	public int initialize(String configFile) throws KMSException {

		// Passing null makes the keystore password come from pki.client_keystore_password in the
		// file.
		return (initialize(configFile, null));

	}

 
  
  	/**
	 *  Initializes the KMClient
	 * 
	 * @param configFile
	 *    the full path to the configuration file
	 * @param keyStorePwd
	 *                    password of client keystore
	 * @throws KMSException
	 *                      error occurred while initializing the connection to the KMS server
	 */
	public int initialize(String configFile, char[] keyStorePwd)
			throws KMSException {
   
            
            try {

              // The config is loaded before anything else because the password fallback below
              // reads it. A failed load throws KMSException straight through, before any field but
              // config is replaced.
              config = new KMSConfig(configFile); 
              config.loadConfig();
			  
  		 // The password can still be null here if the file has no pki.client_keystore_password
  		 // entry.
  		 if(keyStorePwd == null) {  
              	 keyStorePwd = config.getP12KeyStorePwd();
     	     }	

            	// Runs on every initialize, before the KMConfig is built, so the property holds
            	// the thread that set up the latest context.
            	setThreadIdProperty();
              
            	
             // The same password array is passed for both arguments.
             this.kmConfig = new KMConfig(keyStorePwd, keyStorePwd,configFile);
		kmContext = kmConfig.newKMContext();
              
              
             
             // Always 0 on success; every failure is thrown instead.
             return(0);

			}
			catch (IllegalArgumentException e) {
				
                 // Only IllegalArgumentException and KMException are wrapped; any other runtime
                 // exception propagates unchanged.
                 throw new KMSException("KMS Client initialization failed : " + e.getMessage());
			}
            catch (KMException e) {
                
                 throw new KMSException("KMS Client initialization failed : " + e.getMessage());

            }

      
	}
    
       
         /**
         * Gets the KMS key
         * @return KMS key - a KMSKey instance
         *           
         */
    public KMSKey getKey(String keyClass, String keyID) throws KMSException {
		
		// keyClass is required even when keyID is given, although lookup by id does not use it.
		// Argument checks run before checkInitialized, so they are reported first.
		if (keyClass == null) {
			
			throw new KMSException(
					"getKey error : keyClass cannot be null");

		}
        //Need to verify if keyClass is valid
		
		checkInitialized();
		
		try {
         
         	KMKey key = null;
         	// With a null keyID the key is looked up by class name. Otherwise keyID must parse as
         	// a decimal int: "42" works, while " 42" or "abc" ends as "invalid keyId format".
         	if (keyID == null) {
              	
              key = kmContext.getKeyByKeyClassName(keyClass);
          	}
		else {
             key = kmContext.getKeyById(Integer.parseInt(keyID));

        } 
          
          // Callers never receive null; a missing key becomes a KMSException.
          if (key == null) {

                throw new KMSException("getKey : Unable to get a valid key");

          }

          KMSKey kmsKey = new KMSKey();
          // The numeric id becomes its decimal string, e.g. 42 gives "42", which getKey accepts
          // back as keyID.
          kmsKey.setKeyID(""+key.getId());	  
          kmsKey.setKeyData(key.getKeyData());

          return(kmsKey);
          


		}
        catch (NumberFormatException e) {
           
            throw new KMSException("getKey error : invalid keyId format");

        }
        catch (KMException e) {
			
				throw new KMSException("getKey error : " + e.getMessage());

		}
        catch (InvalidKeyException e) {

        	    throw new KMSException("getKey error : " + e.getMessage());

		}
        catch (IllegalArgumentException e) {

          	throw new KMSException("getKey error : " + e.getMessage());

		}
        catch (IllegalStateException e) {

        	   throw new KMSException("getKey error : " + e.getMessage());

		}
		
		

	}
	
	
	/**
	 *  Computes hash_hmac on the input data
	 * @param keyClass
	 *            the keyClass name
	 * @param data
	 *            the data to be HMAC'ed
	 * @throws KMSException
	 *             an error occurred while HMAC computation
	 * @return byte[] an versioned version 1.5 or non-versioned HMAC
	 *         
	 */
	public byte[] hmacData(String keyClass, byte[] data, boolean nonVersioned)
			throws KMSException {

            
		if (keyClass == null) {

			throw new KMSException(
					"encryptData error : keyClass cannot be null");
		}
        //Need to verify if keyname is a valid kms keyname
		if (data == null) {

			throw new KMSException(
					"encryptData error : input data cannot be null");

		}

		checkInitialized();
       
        // true selects VERSION_1_5_BASE64 and false selects VERSION_1_5. The same mapping is used
        // in encryptData.
        HeaderFormat headerFormat = (nonVersioned)?HeaderFormat.VERSION_1_5_BASE64: HeaderFormat.VERSION_1_5;
       
		
		try {
           
     		return(kmContext.computeMAC(keyClass, data, headerFormat));

		}
        catch (KMException e) {
		
				throw new KMSException("hmacData error : " + e.getMessage());
		   
        	}

	}



	/**
	 *  Encrypt the input data
	 * @param keyClass
	 *            the keyClass name
	 * @param data
	 *            the data to be encrypted
	 * @throws KMSException
	 *             an error occurred while encrypting the data
	 * @return byte[] an versioned encrypted version 1.5 or non-versioned encrpted data
	 *         
	 */
	public byte[] encryptData(String keyClass, byte[] data, boolean nonVersioned)
			throws KMSException {

            
		if (keyClass == null) {

			throw new KMSException(
					"encryptData error : keyClass cannot be null");
		}
        //Need to verify if keyname is a valid kms keyname
		if (data == null) {

			throw new KMSException(
					"encryptData error : input data cannot be null");

		}

		checkInitialized();
       
        HeaderFormat headerFormat = (nonVersioned)?HeaderFormat.VERSION_1_5_BASE64: HeaderFormat.VERSION_1_5;
       
		try {
           
        return(kmContext.encrypt(keyClass, data, headerFormat));

		}
        catch (KMException e) {
		
				throw new KMSException("encryptData error : " + e.getMessage());
		   
        	}

	}

	/**
	 * Decrypt the passed in data
	 * @param encryptedData
	 *            the encrypted data to be decrypted
	 * @throws KMSException
	 *             an error occurred while decrypting the data
	 * @return a byte[] containing the unencrypted data
	 */
	public byte[] decryptData(String kmsInstanceID, byte[] encryptedData)
			throws KMSException {

		// Only the data is passed to decrypt; kmsInstanceID and the key class play no part in
		// choosing the key.
		if (encryptedData == null) {

			throw new KMSException(
					"Unable to perfrom decryption : error : Received NULL or invalid data to decrypt");

		}

		checkInitialized();
	 	   
        try {

        	return(kmContext.decrypt(encryptedData));


		}
        catch (KMException e) {
        		
				throw new KMSException("decryptData error: " + e.getMessage());
		
		}

	}

	/**
	 *  Flush all cache entries
	 */
	public void flushCache() {
   
        try { 
          // flushCache never throws. Both a missing or closed context and an IllegalStateException
          // from the purge are logged at debug level with the same message.
          checkInitialized();
          /**
           * Purge the entire cache
           */
          try { 
             kmContext.purgeCache();
           }
           catch(IllegalStateException e) {
               throw new KMSException(e.getMessage());

           }
       }
       catch(KMSException e) {

    	   log.debug("flushCache error : KMClient not initialized properly",e);
           

       }

	}


   /**
     * Shuts down the underlying KM configuration.
    */
   
   public void shutdown() {

     
     try { 

            // Does nothing if initialize never got as far as creating the KMConfig. A KMException
            // here is logged and swallowed.
            if (kmConfig != null) {
              kmConfig.shutdown();
            }
      }
      catch (KMException e) {
               log.debug("Shutdown error : ",e);
               //Ignore any exception on shutdown
      }      
     

   }

   /**
     * NOT supported 
     */

   public void displayCache() {
   

   }


	private void checkInitialized() throws KMSException {
       
		// A context that exists but is no longer open is rejected the same way as one never
		// created.
		if ((kmContext == null) || (!kmContext.isOpen())) {

			throw new KMSException("error : KMClient not initialized properly");
		}
		

	}

    
  
     private void setThreadIdProperty() {

      
         String property = threadIdPropertyName;
         System.setProperty(property, ""
	  	+ Thread.currentThread().getId());
      
     }

}
