/*
 * Holds fixed build values as static constants, including a debug flag parsed from the text "true"
 * when the class loads.
 */
package com.meltevia.taptip;

public final class AppConstants {
  public static final String packageName = "com.example.taptip";

  public static final String buildType = "release";

  public static final String flavorName = "afterABI";

  public static final int jdkLevel = 17;

  public static final String javaVersion = "1.7";

  public static final boolean debug = Boolean.parseBoolean("true");
}
