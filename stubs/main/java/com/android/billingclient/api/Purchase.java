/*
 * Stand-in for the Play Billing Library 4: a purchase that the stand-in store owns, always PURCHASED.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;

public class Purchase {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;
  }

  private final String sku;
  private final String purchaseToken;
  boolean acknowledged;

  Purchase(String sku, String purchaseToken) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
  }

  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }

  public ArrayList<String> getSkus() {
    return new ArrayList<>(Arrays.asList(sku));
  }

  public String getDeveloperPayload() {
    return "";
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }
}
