/*
 * Stand-in for the Play Billing Library 4: told of the outcome of a purchase flow.
 */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
