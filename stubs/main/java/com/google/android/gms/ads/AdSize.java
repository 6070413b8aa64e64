/*
 * Stand-in for Google Mobile Ads' AdSize: the standard banner (320 x 50 dp) and the smart banner
 * (the screen's width, 32, 50 or 90 dp high by the screen's height), in pixels by the density.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
  private static final int FULL_WIDTH = -1;
  private static final int AUTO_HEIGHT = -2;

  public static final AdSize BANNER = new AdSize(320, 50);
  public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

  private final int width;
  private final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidthInPixels(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return width == FULL_WIDTH ? metrics.widthPixels : Math.round(width * metrics.density);
  }

  public int getHeightInPixels(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int heightDp = height;
    if (height == AUTO_HEIGHT) {
      float screenHeightDp = metrics.heightPixels / metrics.density;
      heightDp = screenHeightDp <= 400 ? 32 : (screenHeightDp <= 720 ? 50 : 90);
    }
    return Math.round(heightDp * metrics.density);
  }
}
