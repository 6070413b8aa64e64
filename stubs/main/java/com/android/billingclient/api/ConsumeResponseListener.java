/*
 * Stand-in for the Play Billing Library 4: told that a purchase was consumed.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
