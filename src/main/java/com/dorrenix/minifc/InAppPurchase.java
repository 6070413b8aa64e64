/*
 * Connects Google Play Billing to native code, which receives every result and error through
 * static native callbacks. The static entry points start a worker thread that calls one of the
 * singleton's blocking methods. `_init` connects and waits; restore queries owned purchases;
 * purchase fetches SKU details, launches the billing flow, then waits for `onPurchasesUpdated`,
 * which consumes or acknowledges the item. Each wait pairs an async billing call with a semaphore
 * that its callback releases. `_asyncInProgress`, guarded by a lock, allows one purchase at a time
 * and defers disposal; `_hasError`, set by `_onError`, decides whether a purchase is reported as
 * succeeded.
 */
package com.dorrenix.minifc;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The same object is passed to the billing client in `_init` as both the purchases listener and
 * the connection listener, so purchase results and connection events land on this instance.
 */
public class InAppPurchase implements PurchasesUpdatedListener, BillingClientStateListener {
    // singleton instance.
    public static InAppPurchase instance = new InAppPurchase();

    /**
     * Exception codes reported to the native side.
     */

    private static final int EXCEPTION_SETUP = 0;

    /**
     * Per-operation fallback codes, chosen in `_onError` only when the error code has no more
     * specific mapping.
     */
    private static final int EXCEPTION_QUERY_PURCHASED_ITEMS = 1;
    private static final int EXCEPTION_PURCHASE = 2;
    private static final int EXCEPTION_CONSUME = 3;

    /**
     * Specific codes that `_onError` picks from Billing response codes or
     * `ERROR_VERIFICATION_FAILED`; they take precedence over the operation fallback.
     */
    private static final int EXCEPTION_SERVICE_UNAVAILABLE = 5;
    private static final int EXCEPTION_USER_CANCELED_PURCHASE = 4;
    private static final int EXCEPTION_ITEM_UNAVAILABLE = 6;
    private static final int EXCEPTION_ITEM_ALREADY_OWNED = 7;
    private static final int EXCEPTION_ITEM_NOT_OWNED = 8;
    private static final int EXCEPTION_VERIFICATION_FAILED = 9;
    private static final int EXCEPTION_OTHER = 10;

    /**
     * Operation codes
     */
    private static final int OPERATION_SETUP = 0;
    /**
     * Passed to `_onError` only to choose the fallback exception code.
     */
    private static final int OPERATION_QUERY_INVENTORY = 1;
    private static final int OPERATION_PURCHASE = 2;
    private static final int OPERATION_CONSUME = 3;

    /**
     * Internal error codes.
     */
    // Response of Google API was incorrect.
    private static final int ERROR_BAD_RESPONSE = -1001;

    // Purchase verification failed.
    private static final int ERROR_VERIFICATION_FAILED = -1002;

    // Purchase has no purchase token.
    private static final int ERROR_MISSING_PURCHASE_TOKEN = -1003;

    // There was error connecting remotely to Google.
    private static final int ERROR_REMOTE_EXCEPTION = -1004;

    // Error while starting the purchase dialog.
    private static final int ERROR_SEND_INTENT_EXCEPTION = -1005;

    // Another async operation is already started.
    private static final int ERROR_ANOTHER_ASYNCOP_EXCEPTION = -1006;

    /**
     * Reported when a semaphore wait is interrupted; `_onError` has no case for it, so it falls
     * back to the operation's code, e.g. `EXCEPTION_PURCHASE` during a purchase.
     */
    private static final int ERROR_INTERRUPTED_EXCEPTION = -1007;

    /**
     * Result of the last consume operation.
     */
    private boolean _consumeResult;

    /**
     * Set true only by a successful `onBillingSetupFinished`, cleared on disconnect and dispose;
     * `_init` reconnects only while it is false.
     */
    private boolean _setupDone = false;
    private boolean _disposed = false;
    /**
     * Set by `disposeWhenFinished` while a purchase runs; `onAsyncFinished` in `_purchaseProduct`
     * checks it and disposes.
     */
    private boolean _disposeAfterAsync = false;
    /**
     * Read and written only while holding `_asyncInProgressLock`.
     */
    private boolean _asyncInProgress = false;
    /**
     * Cleared at the start of each purchase and set by `_onError`; while it is true, the
     * purchase's finally block skips `onPurchaseSucceedNative`.
     */
    private boolean _hasError = false;
    /**
     * Becomes true only after a successful purchases query; later restores then report success
     * without querying again.
     */
    private boolean _inventoryQueried = false;
    private BillingClient _billingClient;
    /**
     * Written by the SKU details callback and read by the purchase thread after it acquires
     * `_semSkuDetails`.
     */
    private SkuDetails _skuDetails;

    /**
     * The first retry waits 1000 ms; `_retryBillingServiceConnectionWithExponentialBackoff`
     * doubles the delay up to 900000 ms, and a successful setup resets it.
     */
    final private static long _RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private long _reconnectMilliseconds = _RECONNECT_TIMER_START_MILLISECONDS;

    private final Object _asyncInProgressLock = new Object();
    /**
     * Thrown when dispose or a new purchase meets a purchase still in progress.
     */
    private static class IAPAsyncInProgressException extends Exception {
        public IAPAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static class IAPException extends Exception {
        public int response;

        public IAPException(int response, Exception e) {
            super(e);
            this.response = response;
        }

        public IAPException(int response) {
            this(response, null);
        }

    }

    /**
     * Every semaphore starts with zero permits, so `acquire` blocks the worker thread until the
     * matching billing callback calls `release`.
     */
    private final Semaphore _semSetup = new Semaphore(0);
    private final Semaphore _semInventory = new Semaphore(0);
    private final Semaphore _semSkuDetails = new Semaphore(0);
    private final Semaphore _semPurchase = new Semaphore(0);
    private final Semaphore _semConsume = new Semaphore(0);
    private final Semaphore _semAcknowledge = new Semaphore(0);

    /**
     * Instances come only from the static field and the static entry points.
     */
    private InAppPurchase() {}

    /**
     * Blocks until a setup succeeds, because a failed setup retries instead of releasing
     * `_semSetup`. It is reached only from the worker threads started by the static entry points.
     * An interrupted wait is reported with `BILLING_UNAVAILABLE`, which has no specific mapping
     * and becomes `EXCEPTION_SETUP`.
     */
    private void _init() {
        if (!_setupDone) {
            _checkNotDisposed();
            // A new client is built on each call made while setup is not done;
            // `enablePendingPurchases` allows the pending state that `_onPurchaseFinished` skips.
            _billingClient = BillingClient.newBuilder(NativeActivity.instance.getApplicationContext()).setListener(this).enablePendingPurchases().build();
            _billingClient.startConnection(this);
            // Wait for onBillingSetupFinished to be called
            try {
                _semSetup.acquire();
            }
            catch (InterruptedException ignored) {
                _onError(OPERATION_SETUP, BillingResponseCode.BILLING_UNAVAILABLE);
            }
        }
    }

    /**
     * The in-progress check holds the lock, but the teardown after it does not. Clearing the
     * static `instance` makes the next static entry point create a fresh object.
     */
    private void _dispose() throws IAPAsyncInProgressException {
        synchronized(_asyncInProgressLock) {
            if (_asyncInProgress) {
                throw new IAPAsyncInProgressException("Can't dispose because an async operation is in progress.");
            }
        }
        _setupDone = false;
        if (_billingClient != null) {
            _billingClient.endConnection();
            _billingClient = null;
        }
        // From here on, `_checkNotDisposed` throws for this object.
        _disposed = true;
        // Make the object available for gc.
        instance = null;
    }

    /**
     * Dispose of this IAP object.
     *
     * </p>If an async operation is in progress, disposal is deferred until it has finished.
     */
    public void disposeWhenFinished( ) {
        // `_dispose` re-enters this same monitor, which Java allows. It cannot throw here, because
        // `_asyncInProgress` was just seen false under the lock.
        synchronized(_asyncInProgressLock) {
            if (_asyncInProgress) {
                _disposeAfterAsync = true;
            } else {
                try {
                    _dispose();
                } catch (IAPAsyncInProgressException ignored) {}
            }
        }
    }

    /**
     * Throws `IllegalStateException`, which callers do not catch.
     */
    private void _checkNotDisposed() {
        if (_disposed) {
            throw new IllegalStateException("InAppPurchase was disposed of, so it cannot be used.");
        }
    }

    private void _checkSetupDone() {
        if (!_setupDone) {
            throw new IllegalStateException("InAppPurchase is not set up");
        }
    }

    // ----------------------------------------------------------
    //                  PUBLIC INTERFACE
    // ----------------------------------------------------------

    /**
     * Start background thread to enumerate non-consumed purchases.
     * Background thread invokes {@link #onPurchasedProductNative(String, String, boolean)} method
     * to the native side with each purchased product.
     *
     */
    public static void restorePurchasesAsync() {
        // A disposed instance clears the field, so start over with a new one.
        if (instance == null) instance = new InAppPurchase();
        // A new thread is needed because `_restorePurchases` blocks on semaphores. The lambda
        // reads the static field when the thread runs, and `true` marks the restore as user
        // initiated.
        new Thread(() -> {
            instance._restorePurchases(true);
        }).start();
    }

    /**
     * Replaces a disposed instance the same way `restorePurchasesAsync` does, then runs the
     * blocking purchase on its own thread.
     */
    public static void purchaseProductAsync(String productId, String developerPayload) {
        if (instance == null) instance = new InAppPurchase();
        new Thread(() -> {
            instance._purchaseProduct(productId, developerPayload);
        }).start();
    }

    // ----------------------------------------------------------
    //                  INTERNAL METHODS
    // ----------------------------------------------------------

    private void _onError(int operation, int errorCode) {
        // Setting this makes `_purchaseProduct`'s finally block skip the success callback,
        // including for errors raised during the restore or consume steps of that purchase.
        _hasError = true;
        // Response code that will be used to report the error to Native side.
        int responseCode;

        // Map known error codes to exception codes; the rest fall back to the operation.
        switch (errorCode) {
            // For example, `USER_CANCELED` from a purchase becomes
            // `EXCEPTION_USER_CANCELED_PURCHASE` (4). An unmapped code, such as `ERROR` during
            // consume, stays `EXCEPTION_OTHER` here and is then replaced below by
            // `EXCEPTION_CONSUME` (3).
            case ERROR_VERIFICATION_FAILED:
                responseCode = EXCEPTION_VERIFICATION_FAILED;
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                responseCode = EXCEPTION_ITEM_ALREADY_OWNED;
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                responseCode = EXCEPTION_ITEM_NOT_OWNED;
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                responseCode = EXCEPTION_SERVICE_UNAVAILABLE;
                break;
            case BillingResponseCode.USER_CANCELED:
                responseCode = EXCEPTION_USER_CANCELED_PURCHASE;
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                responseCode = EXCEPTION_ITEM_UNAVAILABLE;
                break;
            default:
                responseCode = EXCEPTION_OTHER;
                break;
        }
        // Each operation code defined above has a case, so `EXCEPTION_OTHER` is sent only for an
        // operation value outside them.
        if (responseCode == EXCEPTION_OTHER) {
            switch (operation) {
                case OPERATION_SETUP:
                    responseCode = EXCEPTION_SETUP;
                    break;
                case OPERATION_PURCHASE:
                    responseCode = EXCEPTION_PURCHASE;
                    break;
                case OPERATION_CONSUME:
                    responseCode = EXCEPTION_CONSUME;
                    break;
                case OPERATION_QUERY_INVENTORY:
                    responseCode = EXCEPTION_QUERY_PURCHASED_ITEMS;
                    break;
            }
        }
        onExceptionNative(responseCode);
    }

    /**
     * Posts `startConnection` on the main looper after the current delay, then doubles the delay
     * for next time. Retries wait 1000, 2000, 4000 ms and so on; the tenth waits 512000 ms, after
     * which the delay stays capped at 900000.
     */
    private void _retryBillingServiceConnectionWithExponentialBackoff() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> _billingClient.startConnection(InAppPurchase.this), _reconnectMilliseconds);

        // Exponentially long wait to avoid hammering the server.
        _reconnectMilliseconds = Math.min(_reconnectMilliseconds * 2, 900_000);
    }

    // BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // OK releases `_semSetup` to wake `_init`; any other code schedules a retry and leaves
        // `_init` waiting.
        final int response = billingResult.getResponseCode();
        billingResult.getDebugMessage();
        if (response == BillingResponseCode.OK) {
            _reconnectMilliseconds = _RECONNECT_TIMER_START_MILLISECONDS;
            _setupDone = true;
            _semSetup.release();
        }
        else {
            _retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    // BillingClientStateListener
    @Override
    public void onBillingServiceDisconnected() {
        // While this is false, `_checkSetupDone` throws and the next `_init` builds a new client;
        // meanwhile the scheduled retry reconnects the current one.
        _setupDone = false;
        _retryBillingServiceConnectionWithExponentialBackoff();
    }

    /*
     * Query purchases from the GooglePlay.
     *
     * Invokes {@link #onPurchasedProductNative(String, String, boolean)} method for each
     * returned product.
     */
    private void _restorePurchases(final boolean userInitiated) {
        // After the first successful query, a restore only reports success back.
        if (_inventoryQueried) {
            onProductsRestoredNative(userInitiated, true);
        } else {
            // `_checkSetupDone` throws if the setup wait was interrupted, so the query runs only
            // on a connected client.
            _init();
            _checkNotDisposed();
            _checkSetupDone();
            if (_setupDone) {
                // The history result is not used.
                _billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (p0, p1) -> {});

                // Only purchases in the `PURCHASED` state are reported. Native code returns true
                // for those it wants consumed, and only those are collected.
                _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, p1) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingResponseCode.OK) {
                        List<Purchase> purchasesToConsume = new ArrayList<>();

                        for (Purchase purchase : p1) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                                continue;
                            // Only the first SKU of each purchase is passed, with `restore` set to
                            // true.
                            if (InAppPurchase.onPurchasedProductNative(purchase.getSkus().get(0), purchase.getDeveloperPayload(), true))
                                purchasesToConsume.add(purchase);
                        }
                        _consumeProducts(purchasesToConsume);
                        // This is set only on the OK branch, so a failed query is retried by the
                        // next restore or purchase.
                        _inventoryQueried = true;
                        InAppPurchase.onProductsRestoredNative(true, true);
                        // Both branches release, so the wait below ends whether the query
                        // succeeded or failed.
                        _semInventory.release();
                    } else {
                        _onError(OPERATION_QUERY_INVENTORY, responseCode);
                        _semInventory.release();
                    }
                });
                try {
                    _semInventory.acquire();
                }
                catch (InterruptedException e) {
                    _onError(OPERATION_QUERY_INVENTORY, ERROR_INTERRUPTED_EXCEPTION);
                }
            }
        }
    }

    /**
     * Each path ends in the finally block, so every `onPurchaseBeginNative` call is matched by
     * `onPurchaseEndNative`, with success reported first only while `_hasError` is false.
     */
    private void _purchaseProduct(String productId, String developerPayload) {
        InAppPurchase.onPurchaseBeginNative();
        // Reset here so errors from earlier purchases do not suppress this purchase's success
        // report.
        _hasError = false;
        _init();
        if (!_inventoryQueried) {
            // Restores first, with `userInitiated` false, so owned items are delivered before
            // buying; an error here also sets `_hasError`.
            _restorePurchases(false);
        }
        try {
            // Test-and-set under the lock, so only one purchase proceeds. A second concurrent call
            // gets false and ends in `_onError` with `ERROR_ANOTHER_ASYNCOP_EXCEPTION`, which
            // becomes `EXCEPTION_PURCHASE`.
            BooleanSupplier checkAndStartAsync = () -> {
                synchronized(_asyncInProgressLock) {
                    if (_asyncInProgress) {
                        return false;
                    }
                    _asyncInProgress = true;
                }
                return true;
            };
            // Runs on every exit after the flag was set, clearing it and carrying out a disposal
            // deferred by `disposeWhenFinished`.
            Runnable onAsyncFinished = ( ) -> {
                synchronized(_asyncInProgressLock) {
                    _asyncInProgress = false;
                    if (_disposeAfterAsync) {
                        try {
                            _dispose();
                        } catch (IAPAsyncInProgressException ignored) {
                            // Ignored because this cannot happen when we already set _asyncInProgress to false.
                        }

                    }
                }
            };

            // These throw `IllegalStateException`, which the catch below does not handle; the
            // finally block still reports the end before the exception leaves the thread.
            _checkNotDisposed();
            _checkSetupDone();

            if (checkAndStartAsync.getAsBoolean()) {

                // First query the product to obtain its SkuDetails.
                List<String> productIdList = Arrays.asList(productId);

                SkuDetailsParams getSkuDetailsParams =
                        SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(productIdList).build();

                // On OK, the first returned detail is kept, since only one product id was
                // requested; on any other code, null marks the product unavailable.
                _billingClient.querySkuDetailsAsync(getSkuDetailsParams, (p0, p1) -> {
                    if (p0.getResponseCode() == BillingResponseCode.OK)
                        _skuDetails = p1.get(0);
                    else
                        _skuDetails = null;
                    _semSkuDetails.release();
                });
                try {
                    _semSkuDetails.acquire();
                }
                catch (InterruptedException e) {
                    _onError(OPERATION_PURCHASE, ERROR_INTERRUPTED_EXCEPTION);
                }
                // Passed to `_onPurchaseFinished` as `ITEM_UNAVAILABLE`, so native code receives
                // `EXCEPTION_ITEM_UNAVAILABLE` (6).
                if (_skuDetails == null) {
                    onAsyncFinished.run();
                    InAppPurchase.this._onPurchaseFinished(BillingResponseCode.ITEM_UNAVAILABLE, null);
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(_skuDetails)
                        .build();

                // The actual status is reported to onPurchasesUpdated asynchronously,
                // so wait for it here in the thread.
                int responseCode = _billingClient.launchBillingFlow(NativeActivity.instance, flowParams).getResponseCode();

                // `_onPurchaseFinished` releases `_semPurchase` after delivering, consuming or
                // acknowledging the purchase.
                if (responseCode == BillingResponseCode.OK) {
                    // Wait until onPurchasesUpdated has handled the result.
                    try {
                        _semPurchase.acquire();
                    }
                    catch (InterruptedException e) {
                        _onError(OPERATION_PURCHASE, ERROR_INTERRUPTED_EXCEPTION);
                    }
                } else {
                    // A launch failure is reported directly, e.g. `ITEM_ALREADY_OWNED` becomes
                    // `EXCEPTION_ITEM_ALREADY_OWNED` (7).
                    onAsyncFinished.run();
                    InAppPurchase.this._onPurchaseFinished(responseCode, null);
                    return;
                }

                // InAppPurchase complete.
                onAsyncFinished.run();
            } else {
                throw new IAPAsyncInProgressException("Can't start async operation because another async operation is in progress.");
            }
        } catch (IAPAsyncInProgressException e) {
            _onError(OPERATION_PURCHASE, ERROR_ANOTHER_ASYNCOP_EXCEPTION);
        } finally {
            // Also after the early returns, so every onPurchaseBeginNative is matched by an end.
            if (!_hasError) {
                // Sent only if no step of this purchase reached `_onError`.
                InAppPurchase.onPurchaseSucceedNative();
            }
            InAppPurchase.onPurchaseEndNative();
        }
    }

    /**
     * On OK with a `PURCHASED` item, native code decides: true consumes it, false acknowledges it
     * unless already acknowledged. A pending item is left alone. A failure code, or OK without a
     * purchase, goes to `_onError`.
     */
    private void _onPurchaseFinished(int responseCode, Purchase purchase) {
        if (responseCode == BillingResponseCode.OK && purchase != null) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                // A pending purchase is delivered once its payment has completed.
            }
            else if (InAppPurchase.onPurchasedProductNative(purchase.getSkus().get(0), purchase.getDeveloperPayload(), false))
                _consumeProducts(Arrays.asList(purchase));
            else if (!purchase.isAcknowledged()) {
                // We don't want to consume this product. Acknowledge that the purchase was delivered.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result is not inspected; the callback only wakes this
                // thread.
                _billingClient.acknowledgePurchase(acknowledgePurchaseParams, p0 -> _semAcknowledge.release());
                try {
                    _semAcknowledge.acquire();
                }
                catch (InterruptedException e) {
                    _onError(OPERATION_PURCHASE, ERROR_INTERRUPTED_EXCEPTION);
                }
            }
        } else {
            _onError(OPERATION_PURCHASE, responseCode);
        }
        // Released on every branch, waking the thread waiting in `_purchaseProduct`.
        _semPurchase.release();
    }

    // PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the first purchase is handled.
        final int response = billingResult.getResponseCode();
        // The purchases list is touched only on OK; any other code goes to the error path with a
        // null purchase.
        if (response == BillingResponseCode.OK) {
            Purchase p = purchases.get(0);
            _onPurchaseFinished(response, p);
        }
        else {
            _onPurchaseFinished(response, null);
        }
    }

    // Consume 1 product
    private boolean _consumeOneProduct(String purchaseToken) {
        // Blocks until the consume callback runs. The result passes through the shared
        // `_consumeResult` field, which the callback writes before `release`, so it is visible
        // after `acquire`. An interrupted wait returns whatever value the field last held.
        _checkNotDisposed();
        _checkSetupDone();

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        _billingClient.consumeAsync(consumeParams, (p0, p1) -> {
            _consumeResult = true;
            if (p0.getResponseCode() != BillingResponseCode.OK)
                _consumeResult = false;
            _semConsume.release();
        });
        try {
            _semConsume.acquire();
        }
        catch (InterruptedException e) {
            _onError(OPERATION_PURCHASE, ERROR_INTERRUPTED_EXCEPTION);
        }
        return _consumeResult;
    }

    // Consumes the given purchases and reports each result to the native side.
    private void _consumeProducts(List<Purchase> purchases) {
        // With an empty list, nothing is consumed or reported.
        if (purchases.size() == 0)
            return;
        List<Integer> consumeResults = new ArrayList<>();

        // Every purchase is consumed before any result is reported. A failure is stored as
        // `ERROR`, which `_onError` does not map, so it reaches native code as `EXCEPTION_CONSUME`
        // (3).
        for (Purchase whatToConsume : purchases)
            consumeResults.add(_consumeOneProduct(whatToConsume.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ERROR);
        // Results are matched to purchases by index, since both lists follow the same order.
        if (!_disposed) {
            /* Nothing is reported if the object was disposed of meanwhile. */
            for (int i = 0; i < purchases.size(); i++) {
                int result = consumeResults.get(i);
                if (result == BillingResponseCode.OK) {
                    Purchase purchase = purchases.get(i);
                    // Native code receives the first SKU and the developer payload of each
                    // consumed purchase.
                    InAppPurchase.onConsumedProductNative(purchase.getSkus().get(0), purchase.getDeveloperPayload());
                } else
                    _onError(OPERATION_CONSUME, result);
            }
        }
    }

    // Static Native functions
    public static native boolean onVerifyPurchaseNative(String signedData, String signature, String base64PublicKey);

    /**
     * Implemented in native code; `_purchaseProduct` calls `onPurchaseBeginNative` first and
     * `onPurchaseEndNative` last, with `onPurchaseSucceedNative` between them.
     */
    public static native void onPurchaseSucceedNative();
    public static native void onPurchaseBeginNative();
    public static native void onPurchaseEndNative();
    /**
     * Returning true makes this class consume the purchase; returning false leads to an
     * acknowledgement instead, for purchases that are not restores.
     */
    public static native boolean onPurchasedProductNative(String productId, String developerPayload, boolean restore);
    public static native void onProductsRestoredNative(boolean userInitiated, boolean success);
    public static native void onConsumedProductNative(String productId, String developerPayload);
    /**
     * Receives one of the `EXCEPTION_` codes chosen in `_onError`.
     */
    public static native void onExceptionNative(int exception);
}
