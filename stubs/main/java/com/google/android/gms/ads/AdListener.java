/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks that AdPane overrides, doing nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdOpened() {}

  public void onAdLeftApplication() {}

  public void onAdLoaded() {}

  public void onAdClosed() {}

  public void onAdFailedToLoad(int errorCode) {}
}
