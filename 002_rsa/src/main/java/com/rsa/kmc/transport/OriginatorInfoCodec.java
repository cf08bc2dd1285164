/*
 * Serializes an OriginatorInfo as eight named fields and rebuilds one from a parsed map. writeTo
 * pulls each field from the object and hands it to ValueWriter with a fixed key suffix, so the
 * codec is picked by the value's class. readFrom asks MapPathReader for each of the same suffixes
 * with an explicitly named codec and assembles an OriginatorInfoImpl. Both directions must agree
 * on key strings and codecs, since the reader finds fields only by name.
 */
package com.rsa.kmc.transport;

import com.rsa.kmc.KMException;
import com.rsa.kmc.MUID;
import com.rsa.kmc.OriginatorInfo;
import com.rsa.kmc.core.origin.OriginatorInfoImpl;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.Map;

public final class OriginatorInfoCodec extends Serializer {
  /**
   * Each suffix starts with a dot and is written after whatever prefix the work buffer already
   * holds; writing uses the byte forms below and reading uses these strings, so each pair must
   * stay identical.
   */
  private static final String ORIGIN_ID_KEY = ".originId";
  private static final String APP_NAME_KEY = ".appName";
  private static final String CLIENT_IP_KEY = ".clientIP";
  private static final String HOST_NAME_KEY = ".hostName";
  private static final String USER_LOGIN_KEY = ".userLogin";
  private static final String REGISTRATION_DATE_KEY = ".registrationDate";
  private static final String ISSUER_KEY = ".issuer";
  private static final String SERIAL_NUMBER_KEY = ".serialNumber";

  /**
   * Encoded once, so each write copies ready bytes into the work buffer instead of re-encoding the
   * string.
   */
  private static final byte[] ORIGIN_ID_KEY_BYTES = ByteUtils.toUtf8Bytes(ORIGIN_ID_KEY);
  private static final byte[] APP_NAME_KEY_BYTES = ByteUtils.toUtf8Bytes(APP_NAME_KEY);
  private static final byte[] CLIENT_IP_KEY_BYTES = ByteUtils.toUtf8Bytes(CLIENT_IP_KEY);
  private static final byte[] HOST_NAME_KEY_BYTES = ByteUtils.toUtf8Bytes(HOST_NAME_KEY);
  private static final byte[] USER_LOGIN_KEY_BYTES = ByteUtils.toUtf8Bytes(USER_LOGIN_KEY);
  private static final byte[] REGISTRATION_DATE_KEY_BYTES = ByteUtils.toUtf8Bytes(REGISTRATION_DATE_KEY);
  private static final byte[] ISSUER_KEY_BYTES = ByteUtils.toUtf8Bytes(ISSUER_KEY);
  private static final byte[] SERIAL_NUMBER_KEY_BYTES = ByteUtils.toUtf8Bytes(SERIAL_NUMBER_KEY);

  /**
   * Shared instance; the private constructor keeps callers from making others.
   */
  static final OriginatorInfoCodec INSTANCE = new OriginatorInfoCodec();

  private OriginatorInfoCodec() {
  }

  @Override
  public void writeTo(Object target, WritableByteChannel out, ByteBuffer workBuffer) throws KMException {
    OriginatorInfo originatorInfo = (OriginatorInfo) target;
    // The origin id goes out as raw bytes; ValueWriter maps byte[] to ArmoredBytesCodec, the same
    // codec readFrom uses for this field.
    byte[] originId = originatorInfo.getOriginId().toByteArray();
    String appName = originatorInfo.getAppName();
    String clientIP = originatorInfo.getClientIp();
    String hostName = originatorInfo.getHostName();
    String userLogin = originatorInfo.getUserLogin();
    // Stored as epoch milliseconds boxed in a Long so ValueWriter selects LongEncoder; a date 1500
    // ms after the epoch is written as 1500.
    Long registrationDate = originatorInfo.getRegistrationDate().getTime();
    String issuer = originatorInfo.getIssuer();
    BigInteger serialNumber = originatorInfo.getSerialNumber();

    // ValueWriter calls getClass on each value, so a null field from any getter would fail here.
    ValueWriter.writeValue(out, originId, workBuffer, ORIGIN_ID_KEY_BYTES);
    ValueWriter.writeValue(out, appName, workBuffer, APP_NAME_KEY_BYTES);
    ValueWriter.writeValue(out, clientIP, workBuffer, CLIENT_IP_KEY_BYTES);
    ValueWriter.writeValue(out, hostName, workBuffer, HOST_NAME_KEY_BYTES);
    ValueWriter.writeValue(out, userLogin, workBuffer, USER_LOGIN_KEY_BYTES);
    ValueWriter.writeValue(out, registrationDate, workBuffer, REGISTRATION_DATE_KEY_BYTES);
    ValueWriter.writeValue(out, issuer, workBuffer, ISSUER_KEY_BYTES);
    ValueWriter.writeValue(out, serialNumber, workBuffer, SERIAL_NUMBER_KEY_BYTES);
  }

  @Override
  public Object readFrom(Map source, StringBuilder path) throws KMException {
    // Each codec named here must match the one ValueWriter chose for that field's type in writeTo.
    byte[] originId = (byte[]) MapPathReader.readValue(ArmoredBytesCodec.INSTANCE, source, path, ORIGIN_ID_KEY);
    String appName = (String) MapPathReader.readValue(StringCodec.INSTANCE, source, path, APP_NAME_KEY);
    String clientIP = (String) MapPathReader.readValue(StringCodec.INSTANCE, source, path, CLIENT_IP_KEY);
    String hostName = (String) MapPathReader.readValue(StringCodec.INSTANCE, source, path, HOST_NAME_KEY);
    String userLogin = (String) MapPathReader.readValue(StringCodec.INSTANCE, source, path, USER_LOGIN_KEY);
    Long registrationDateValue = (Long) MapPathReader.readValue(LongEncoder.INSTANCE, source, path, REGISTRATION_DATE_KEY);
    String issuer = (String) MapPathReader.readValue(StringCodec.INSTANCE, source, path, ISSUER_KEY);
    BigInteger serialNumber = (BigInteger) MapPathReader.readValue(BigIntegerEncoder.INSTANCE, source, path, SERIAL_NUMBER_KEY);

    // The raw bytes become a MUID and the milliseconds a Date again, the types the
    // OriginatorInfoImpl constructor takes.
    MUID originIdM = new MUID(originId);
    Date registrationDate = new Date(registrationDateValue.longValue());

    return new OriginatorInfoImpl(originIdM, appName, clientIP, hostName, userLogin, registrationDate, issuer,
            serialNumber);
  }

}
