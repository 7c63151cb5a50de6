/*
 * Exposes two static string constants, a version and a library name, for other code to read.
 */
package im.zego;

public final class ZegoSdkInfo {
  public static final String VERSION = "2.20.2.22288";
  public static final String LIBRARY_NAME = "ZegoExpressVideo";
}
