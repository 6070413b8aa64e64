/*
 * Stand-in for the Play Billing Library 4: told of the purchase history.
 */
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
  void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
