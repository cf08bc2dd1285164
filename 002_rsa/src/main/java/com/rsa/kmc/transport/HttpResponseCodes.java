package com.rsa.kmc.transport;

/**
 * Standard HTTP status values: 200 OK and 201 Created.
 */
public interface HttpResponseCodes {

    /**
     * Code for an HTTP response indicating success.
     */
    int HTTP_OK_CODE = 200;

    /**
     * Code for an HTTP Post response indicating the data was created successfully
     */
    int HTTP_CREATED_CODE = 201;
}
