package com.rsa.kmclient;

import java.util.Arrays;

public class KMSKey {
    private byte[] keyData;
    private String keyId;

    public KMSKey() {
    }

    public void setKeyData(byte[] data) {
        // Copied on the way in and on the way out, so no caller can change the stored key bytes.
        this.keyData = (data != null ? (byte[])data.clone():null);
    }

    public void setKeyID(String id) {
	this.keyId = id;
    }
    
    public byte[] getKeyData() {
       return (keyData != null ? (byte[])keyData.clone():null);

    }

    public String getKeyID() {
    
            return keyId;
    }
    
    public int getKeyLength() {
        
        if (keyData != null) {
            // Length in bits: 32 bytes gives 256. A key with no data gives 0.
            return(keyData.length*8);
        }
        else return(0);
    }
  
    /**
	 * Compares an object to this {@link KMSKey KMSKey} object, to determine 
	 * if they are equal.
	 * 
	 * @param o the object to compare against this {@link KMSKey KMSKey} 
	 * object.
	 * @return <code>true</code> if the {@link KMSKey KMSKey} objects are 
	 * identical; <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		// If o is null, or of an incorrect class, then return false.
		if ((o instanceof KMSKey) == false) {
			return false;
		}

		// Cast o to a KMSKey
		KMSKey other = (KMSKey)o;

		// Compare the IDs
		if ((keyId == null && other.keyId != null)
				|| (keyId != null && keyId.equals(other.keyId) == false)) {
			return false;
		}

		// Compare the key data
		return Arrays.equals(keyData, other.keyData);
	}

	/**
	 * Returns a hash code value for this {@link KMSKey KMSKey} object.
	 * 
	 * @return a hash code value for this {@link KMSKey KMSKey} object.
	 */
	@Override
	public int hashCode()
	{
                // Uses the same two fields as equals, so equal keys hash alike. Null key data
                // hashes as 0 and a null id adds 0.
                return (Arrays.hashCode(keyData) * 3 + (keyId != null ? keyId.hashCode()*7 : 0 ));
        }

   
}
