/*
 * Shared string constants named for an NSD-closed flag and a PIN code.
 */
package com.evrebex.maxhub.screensharesdk.common.base;

public class Constants {

  public static final String NSD_IS_CLOSE = "nsdIsClose";
  public static final String PIN_CODE = "pin_code";
}
