package com.rsa.kmc.transport;

public final class VersionInfo {
  /**
   * Version number represented as a double value.
   */
  public static final double versionValue = 3.5210;
  /**
   * Version number represented as a String.
   */
  public static final String versionText  = "3.5.2.1";
  /**
   * Build date.
   */
  public static final String buildDate    = "20140930";

  /**
   * Build number.
   */
  public static final String buildNumberText = "3521";

  /**
   * Build number.
   */
  public static final int buildNumber = 3521;

  /**
   * Source code change revision.
   */
  public static final String revision     = "1422";
  /**
   * Version label.
   */
  public static final String buildLabel   = "BUILD KMJC 3521";

  /**
   * Only static constants; no instances.
   */
  private VersionInfo() {}
}
