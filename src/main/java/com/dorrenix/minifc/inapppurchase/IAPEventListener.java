/*
 * Callbacks through which the billing code reports purchase, consume, restore, error and
 * verification events. The boolean results decide whether a purchase gets consumed and whether its
 * signed data is accepted.
 */
package com.dorrenix.minifc.inapppurchase;

public interface IAPEventListener {
	boolean onPurchasedProduct(String productId, String developerPayload, boolean restore);
	void onConsumedProduct(String productId, String developerPayload);
	void onPurchaseBegin();
	void onProductsRestored(boolean success, boolean userTriggered);
	void onPurchaseSucceed();
	void onPurchaseEnd();
	void onError(int operation, int type);
	boolean onVerifyPurchase(String purchaseData, String dataSignature, String developerPayload);
}
