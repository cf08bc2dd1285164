package com.rsa.kmc;

import java.math.BigInteger;
import java.util.Date;

/**
 * The registration details of an originator, the application that protected the data.
 */
public interface OriginatorInfo {

  MUID getOriginId();

  String getAppName();

  String getClientIp();

  String getHostName();

  String getUserLogin();

  Date getRegistrationDate();

  String getIssuer();

  BigInteger getSerialNumber();
}
