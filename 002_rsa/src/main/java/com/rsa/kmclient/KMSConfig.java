package com.rsa.kmclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings read from a java.util.Properties file. Blank or missing numeric entries fall back to
 * defaults; non-numeric ones fail the whole load.
 */
public class KMSConfig {
        
        //File Name of the configuration file
	private String configFile = null;
	
	//Properties
       private Properties properties;

	/*
	 * The client keystore
	 */
	private String keyStoreFile = null;

	/*
	 * Password for the client keystore
	 */
	private char[] keyStorePassword;

	/*
	 * Port Number
	 */
	private int port;

	/*
	 * Host
	 */
	private String host;

	/*
	 * Number of connection retries
	 */
	private int retryCount;

	/*
	 * delay between connection retries
	 */
	private int retryDelay;

	/*
	 * SSL Connect Timeout
	 */
	private int connectTimeout;

	/*
	 * Time To Live is the maximum amount of time a key is cached
	 */
	private int cacheTimeToLive;

	/*
	 * Disk Cache filename
	 */
	private String diskCacheFile;

	/*
	 * Delay before writing the cache to disk
	 */
	private int diskCacheWriteDelay;

	/*
	 * Flag -- Disk Cache Set
	 */
	private boolean diskCacheFlag; 

	/*
	 * Flag -- Memory Cache Set
	 */
	private boolean memoryCacheFlag;

	public KMSConfig() {
      
      
        }
	
        public KMSConfig(String configFile) {
        
            this.configFile = configFile;
	
	}
      
        /**
         * Each call reloads from configFile and reassigns every field, except the cache flags,
         * which are only ever set to true.
         */
        public void loadConfig() throws KMSException {
    
            
      FileInputStream l_stream = null;
      String property = null;

      if (configFile == null) {

  		 throw new KMSException(
			"KMS Configuration error : No configuration file specified");
        }

	try {

           properties = new Properties();
           l_stream = new FileInputStream(configFile);
		properties.load(l_stream);

            keyStoreFile = properties.getProperty("pki.client_keystore_file");
		// The password is trimmed before conversion. If the key is absent the result is null; if
		// it is present but blank the result is an empty array.
		keyStorePassword = (properties
				.getProperty("pki.client_keystore_password") != null) ? properties
				.getProperty("pki.client_keystore_password").trim()
				.toCharArray() : null;

			host = properties.getProperty("server.host");

            // A missing or blank port gives 0; a non-numeric one such as "80a" throws and ends as
            // a KMSException.
            property = properties.getProperty("server.port","0").trim();
            property = (property.length() == 0) ? "0":property;
	       port = Integer.parseInt(property.trim());

           property = properties.getProperty("server.connect_timeout", "10000").trim();
           property = (property.length() == 0) ? "10000" : property;
           connectTimeout = Integer.parseInt(property);
			// Sets the JVM-wide default connect timeout for URL connections, so it affects every
			// such connection in the process, not only this client.
			System.setProperty("sun.net.client.defaultConnectTimeout",
					property);

            property = properties.getProperty("server.read_timeout", "5000").trim();
            property = (property.length() == 0) ? "5000" : property;
            Integer.parseInt(property);

  	       property = properties.getProperty("server.request_retries", "3").trim();
  	       property = (property.length() == 0) ? "3" : property;
  	       retryCount = Integer.parseInt(property);

  	       property = properties.getProperty("server.retry_delay", "5000").trim(); 
  	       property = (property.length() == 0) ? "5000" : property;
           retryDelay = Integer.parseInt(property);

		  // A blank or missing name gives "keycache.kmc", a relative path.
		  diskCacheFile = properties.getProperty("cache.file", "keycache.kmc").trim();	
            diskCacheFile = (diskCacheFile.length() == 0) ? "keycache.kmc" : diskCacheFile;
	     
         property = properties.getProperty("cache.max_time_to_live", "120").trim();
  	     property = (property.length() == 0) ? "120" : property;
	     cacheTimeToLive = Integer.parseInt(property);
	     
	     
	     property = properties.getProperty("cache.write_delay", "30").trim();
           property = (property.length() == 0) ? "30" : property;
           diskCacheWriteDelay = Integer.parseInt(property);
		
             // Matched trimmed and case-insensitively. "DiskAndMemory" sets both flags and
             // "Memory" sets only the memory flag. Any other value, including NoCache, leaves both
             // flags as they were, which is false on a new instance.
             property = properties.getProperty("cache.mode", "NoCache");
		
	  if ((property.trim().equalsIgnoreCase("DiskAndMemory"))) {
            diskCacheFlag = true;
            memoryCacheFlag = true;

		} else if ((property.trim().equalsIgnoreCase("Memory"))) {

				memoryCacheFlag = true;
		} 
  
         }
         catch (IOException e) {
		  
            // The message carries the file path but not the IOException itself.
            throw new KMSException(
					"KMS Configuration error : Unable to load configuration file: "
							+ configFile);

		}
        catch (NumberFormatException e) {

		  // Covers every numeric entry; the message includes the bad text, e.g. For input string:
		  // "abc".
		  throw new KMSException("KMS Configuration error : " +  e.getMessage());

        }
        finally {
       
            // A failure to close is ignored, so it never replaces an exception already being
            // thrown.
            if (l_stream != null) {
               
                try {

                  l_stream.close();
                }
                catch (Exception e) {
                //Do nothing we were just trying to free up the file resource

                }


            }
        }

       
 
        }
       
        
        /**
         * Package-private; null until loadConfig has run.
         */
        Properties getProperties() {
            
            
            return(properties);
        }


	/**
	 * Always returns false
	 * 
	 * @return boolean
	 */
	public boolean debugOn() {
		return(false);
	}

	/**
	 * Returns memoryCacheFlag (true -memory cache; false - no memory cache)
	 * 
	 * @return boolean
	 */
	public boolean getMemoryCacheFlag() {
		return memoryCacheFlag;
	}

	/**
	 * Returns flag to log cache flow; always false
	 * 
	 * @return boolean
	 */
	public boolean logCacheFlow() {
            
		return(false);
	}


	/**
	 * Has no effect; the disk cache flag is taken from the cache.mode setting.
	 * 
	 * @param diskCacheFlag
	 *            ignored
	 */
	public void setDiskCacheFlag(boolean diskCacheFlag) {

            ;
      }

	/**
	 * @return Returns the diskCacheFlag.
	 */
	public boolean getDiskCacheFlag() {
	
            return diskCacheFlag;

	}
    
     /**
	 * @return Returns the value of encrypt disk cache flag.
	 */
	public boolean getEncryptDiskCacheFlag() {
        
	   
	        // Always equal to the disk cache flag.
	        if (diskCacheFlag)
			   return(true);

            return(false);

	}

	/**
	 * @return Returns the clientKeyStore.
	 */
	public String getClientKeyStore() {
	
		return keyStoreFile;
	}

	

	/**
	 * @return Returns the kMSAddress.
	 */
	public String getKMSAddress() {

		return host;
	}

	
	/**
	 * @return Returns the fileName holding the disk cache.
	 */
	public String getDiskCacheFile() {
		   
		  return diskCacheFile;
	}

	/**
	 * @return Returns the port.
	 */
	public int getKMSPort() {

		return port;
	}

	/**
	 * @return Returns the KMSretryCount.
	 */
	public int getRetryCount() {  
		return retryCount;
	}

	/**
	 * @return Returns the retryDelay.
	 */
	public int getRetryDelay() {
		return retryDelay;
	}

	/**
	 * @return Returns the timeToLive.
	 */
	public int getCacheTTL() {		
		return cacheTimeToLive;
	}

	/**
	 * @return Returns the sslConnectTimeOut.
	 */
	public int getSSLConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @return Returns the p12KeyStorePwd.
	 */
	public char[] getP12KeyStorePwd() {
		// Returns the stored array itself, not a copy, so changes by the caller show up here.
		return keyStorePassword;
	}

	/**
	 * @return Returns the diskCacheWriteDelay value.
	 */
	public int getDiskCacheWriteDelay() {
		return diskCacheWriteDelay;
	}
}
