package com.rsa.kmc.transport;

/**
 * Represents the data field in job packet
 *
 */
public class DataField {
	   /**
	    * These fields are package-visible and mutable. equals and hashCode depend on them, so
	    * changing them while the object is in a hash collection breaks lookups.
	    */
	   int id;
	   int defId;
	   String data;
	/**
	 * Initialize the data field object with the respective field of data field
	 * 
	 * @param id field ID
	 * @param defId definition ID
	 * @param data field data
	 */
	public DataField(int id,int defId,String data)
	   {
	      this.id=id;
	      this.data=data;
	      this.defId=defId;
	   }
	
	/** 
	 * Returns the id field in data field packet
	 *
	 * @return 	field ID
     */
	  public int getId() {
	      return id;
	   }
	  /** 
		 * Returns the definition ID field in data field packet
		 *
		 * @return 	definition ID
	     */
	   public int getDefId() {
	      return defId;
	   }
	   /** 
		 * Returns the data field in data field packet
		 *
		 * @return 	data
	     */
	   public String getData() {
	      return data;
	   }
	   /** 
		 * Returns String representation of data field components
		 *
		 * @return 	String representation of data field packet
	     */
	   public String toString() {
	      return "id=" + id + ", defid=" + defId + ", data=" + data;
	   }

	   /** 
		 * Compares id, defId and data of two data field objects
		 * 
		 * @return 	true if all three are equal
	     */
	   public boolean equals(Object o) {
	      if (this == o) {
	         return true;
	      }
	      if (!(o instanceof DataField)) {
	         return false;
	      }
	      final DataField datafield = (DataField)o;
	      // A null data field throws NullPointerException here and in hashCode.
	      return id == datafield.id && data.equals(datafield.data)&&
	      defId == datafield.defId;
	   }
	 /** 
	 * returns the hash code for the data field
	 * 
	 * @return	integer value of hash code for the data field
     */
	   public int hashCode() {
	      // Uses the same three fields as equals, so equal objects get equal hashes.
	      return data.hashCode() + defId +id;
	   }
}
