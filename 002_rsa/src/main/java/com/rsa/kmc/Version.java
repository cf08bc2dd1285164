package com.rsa.kmc;

import com.rsa.kmc.transport.VersionInfo;

/**
 * Gives the version of the client library.
 */
public final class Version {

  /**
   * Only static methods; no instances.
   */
  private Version() {}

  /**
   * Returns the version text, for example "3.5.2.1".
   */
  public static String getVersionString() {
    return VersionInfo.versionText;
  }
}
