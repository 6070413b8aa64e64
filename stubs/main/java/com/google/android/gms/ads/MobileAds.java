/*
 * Stand-in for Google Mobile Ads' MobileAds: no ad service is reached; it keeps the app id that
 * it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  private static String applicationId;

  public static void initialize(Context context, String appId) {
    applicationId = appId;
  }

  /** The app id of the last initialize; not in the real SDK, for tests to read. */
  public static String getApplicationId() {
    return applicationId;
  }
}
