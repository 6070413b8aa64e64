/*
 * Stand-in for the Play Billing Library 4: told of the products looked up.
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
  void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetails);
}
