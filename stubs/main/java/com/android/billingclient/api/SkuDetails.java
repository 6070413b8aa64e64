/*
 * Stand-in for the Play Billing Library 4: the details of a product in the stand-in store's catalogue.
 */
package com.android.billingclient.api;

public class SkuDetails {
  private final String sku;

  SkuDetails(String sku) {
    this.sku = sku;
  }

  public String getSku() {
    return sku;
  }
}
