package com.rsa.kmc.transport;

public class JvmInfo {
  private static final String VENDOR_PROPERTY = "java.vendor";
  private static final String SPEC_VERSION_PROPERTY = "java.specification.version";

  /**
   * Matches any vendor string containing "IBM"; an absent property throws NullPointerException.
   */
  public static boolean isIbmJvm() {
    return System.getProperty(VENDOR_PROPERTY).indexOf("IBM") >= 0;
  }

  /**
   * Whether an IBM JVM should use its default TLS provider rather than the configured one.
   */
  public static boolean isDefaultProviderPreferred() {
    return false;
  }

  /**
   * Determine the target JVM by using the spec.
   */
  public static boolean isJava15() {
    // Exact match only; "1.8" gives false.
    return System.getProperty(SPEC_VERSION_PROPERTY).equals("1.5");
  }

}
