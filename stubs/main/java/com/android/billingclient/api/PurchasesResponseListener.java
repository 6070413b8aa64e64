/*
 * Stand-in for the Play Billing Library 4: told of the purchases owned.
 */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
  void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
