/*
 * Stand-in for the Play Billing Library 4's BillingClient, talking to a stand-in store instead of
 * the Play Store. The store answers unpaid: it knows no products and owns no purchases until a
 * test's own call adds a product to its catalogue or buys one. Callbacks come on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
  }

  public static final class SkuType {
    public static final String INAPP = "inapp";
  }

  // The store, shared by every client as the Play Store is.
  private static final Set<String> catalogue = new HashSet<>();
  private static final List<Purchase> owned = new ArrayList<>();
  private static boolean nextFlowBuys;
  private static int lastToken;
  private static int connectedClients;

  /** Not in the real library: a test adds a product to the store's catalogue. */
  public static synchronized void addProduct(String sku) {
    catalogue.add(sku);
  }

  /** Not in the real library: a test buys a product outside the app, as on another device. */
  public static synchronized void buy(String sku) {
    own(sku);
  }

  private static synchronized Purchase own(String sku) {
    Purchase purchase = new Purchase(sku, "token-" + (++lastToken));
    owned.add(purchase);
    return purchase;
  }

  /** Not in the real library: a test makes the next purchase flow buy, where it would be cancelled. */
  public static synchronized void buyOnNextFlow() {
    nextFlowBuys = true;
  }

  /** Not in the real library: a test empties the store. */
  public static synchronized void resetStore() {
    catalogue.clear();
    owned.clear();
    nextFlowBuys = false;
  }

  /** Not in the real library: the clients connected now. */
  public static synchronized int connectedClients() {
    return connectedClients;
  }

  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private boolean connected;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private static BillingResult result(int responseCode) {
    return new BillingResult(responseCode);
  }

  public void startConnection(BillingClientStateListener listener) {
    synchronized (BillingClient.class) {
      if (!connected)
        connectedClients++;
      connected = true;
    }
    listener.onBillingSetupFinished(result(BillingResponseCode.OK));
  }

  public void endConnection() {
    synchronized (BillingClient.class) {
      if (connected)
        connectedClients--;
      connected = false;
    }
  }

  public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
    listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), ownedNow());
  }

  public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ownedNow());
  }

  private static synchronized List<Purchase> ownedNow() {
    return new ArrayList<>(owned);
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    List<SkuDetails> details = new ArrayList<>();
    synchronized (BillingClient.class) {
      for (String sku : params.skus)
        if (catalogue.contains(sku))
          details.add(new SkuDetails(sku));
    }
    listener.onSkuDetailsResponse(result(details.isEmpty() ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.OK), details);
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    Purchase purchase = null;
    synchronized (BillingClient.class) {
      if (nextFlowBuys) {
        nextFlowBuys = false;
        purchase = own(params.skuDetails.getSku());
      }
    }
    if (purchase != null)
      purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase));
    else
      purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
    return result(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    Purchase purchase = find(params.purchaseToken);
    if (purchase != null)
      purchase.acknowledged = true;
    listener.onAcknowledgePurchaseResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    Purchase purchase = find(params.purchaseToken);
    synchronized (BillingClient.class) {
      owned.remove(purchase);
    }
    listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
  }

  private static synchronized Purchase find(String purchaseToken) {
    for (Purchase purchase : owned)
      if (purchase.getPurchaseToken().equals(purchaseToken))
        return purchase;
    return null;
  }
}
