/*
 * Stand-in for Google Mobile Ads' AdView: a blank banner. No ad is fetched; a load succeeds when
 * the device has a connected network and fails with a network error when it has none.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class AdView extends View {
  private AdSize adSize;
  private AdListener adListener = new AdListener() {};

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
    setMinimumHeight(adSize.getHeightInPixels(getContext()));
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdUnitId(String adUnitId) {}

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest adRequest) {
    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    if (network != null && network.isConnected())
      adListener.onAdLoaded();
    else
      adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
  }
}
