/*
 * Holds build identification values as static fields; the private constructor keeps the class from
 * being instantiated.
 */
package com.rsa.kmc.internal;

public final class VersionInfo {
    public static int buildNumber = 2131;
    public static String buildNumberText = "2131";
    public static double buildVersionValue = 2.131;
    public static String versionName = "2.1.3.1";
    public static String buildDate = "20080422";
    public static String buildCounter = "1745";
    public static String buildLabel = "BUILD KMJC 2131";

    private VersionInfo() {
    }
}
