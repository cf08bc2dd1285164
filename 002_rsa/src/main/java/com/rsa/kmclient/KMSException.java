/*
 * Checked exception pairing an optional message with an integer code fixed at construction;
 * constructors given no code store 0.
 */
package com.rsa.kmclient;

public class KMSException extends Exception {
    
    private final int exceptionCode;

    public KMSException() {
       exceptionCode = 0;
       
    }

    public KMSException(String message) {
        super(message);
        exceptionCode = 0;
    }
    
    public KMSException(String message,int code) {
        super(message);
        exceptionCode = code; 
        
    } 

    /**
     * The message stays null here, since only the implicit no-argument superclass constructor
     * runs.
     */
    public KMSException(int code) {
        exceptionCode = code;
        
    } 
   
    public int getExceptionCode() {
        return exceptionCode;
    }
      
    
    
}
