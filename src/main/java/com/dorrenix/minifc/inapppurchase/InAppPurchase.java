/*
 * Connects the in-app billing service to native code. Static entry points start a worker thread on
 * a lazily created singleton. That thread binds to the service, queries owned purchases, launches
 * the purchase flow and consumes items, and it reports each outcome through IAPEventListener
 * methods that forward to native functions. Worker threads block on two semaphores: _semSetup
 * until the connection callback finishes setup, and _semPurchase until handleActivityResult or a
 * failed launch reaches _onPurchaseFinished. Only one purchase flow runs at a time, tracked by
 * _asyncInProgress under its lock, and setup must succeed before querying, purchasing or
 * consuming.
 */
package com.dorrenix.minifc.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.dorrenix.minifc.NativeActivity;
import com.dorrenix.minifc.inapppurchase.IAPException.IAPAsyncInProgressException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;

public class InAppPurchase implements IAPEventListener {

	/**
	 * Response codes read from service bundles and result intents. onError maps several of them to
	 * specific EXCEPTION_* codes.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Local error codes are negative so they cannot collide with service codes. They travel the
	 * same paths, for example as IAPException.response or as the resultCode of
	 * _onPurchaseFinished.
	 */
	private static final int ERROR_BAD_RESPONSE = -1001;
	private static final int ERROR_VERIFICATION_FAILED = -1002;
	private static final int ERROR_MISSING_PURCHASE_TOKEN = -1003;
	private static final int ERROR_REMOTE_EXCEPTION = -1004;
	private static final int ERROR_SEND_INTENT_EXCEPTION = -1005;
	private static final int ERROR_ANOTHER_ASYNCOP_EXCEPTION = -1006;
	private static final int ERROR_INTERRUPTED_EXCEPTION = -1007;
	
	/**
	 * Passed as the operation to onError, which uses it to choose an EXCEPTION_* code when the
	 * response code has no specific mapping.
	 */
	public static final int OPERATION_SETUP = 0;
	public static final int OPERATION_QUERY_INVENTORY = 1;
	public static final int OPERATION_PURCHASE = 2;
	public static final int OPERATION_CONSUME = 3;
	
	/**
	 * Codes handed to onExceptionNative. EXCEPTION_OTHER remains only when neither the response
	 * code nor the operation is recognised.
	 */
	public static final int EXCEPTION_QUERY_PURCHASED_ITEMS  	= 1;
	public static final int EXCEPTION_PURCHASE              	= 2;
	public static final int EXCEPTION_CONSUME               	= 3;
	public static final int EXCEPTION_USER_CANCELED_PURCHASE	= 4;
	public static final int EXCEPTION_SERVICE_UNAVAILABLE    	= 5;
	public static final int EXCEPTION_ITEM_UNAVAILABLE      	= 6;
	public static final int EXCEPTION_ITEM_ALREADY_OWNED    	= 7;
	public static final int EXCEPTION_ITEM_NOT_OWNED        	= 8;
	public static final int EXCEPTION_VERIFICATION_FAILED    	= 9;
	public static final int EXCEPTION_OTHER                    	= 10;
	public static final int EXCEPTION_SETUP                    	= 0;
	
	/**
	 * Implemented in native code. The IAPEventListener overrides below forward to these
	 * one-to-one.
	 */
	public static native boolean onPurchasedProductNative(String productId, String developerPayload, boolean restore);
	public static native void onConsumedProductNative(String productId, String developerPayload);
	public static native void onPurchaseBeginNative();
	public static native void onProductsRestoredNative(boolean success, boolean userTriggered);
	public static native void onPurchaseSucceedNative();
	public static native void onPurchaseEndNative();
	public static native void onExceptionNative(int type);
	public static native boolean onVerifyPurchaseNative(String purchaseData, String dataSignature, String developerPayload);
	
	/**
	 * The only instances are created lazily by the static async entry points and stored in
	 * instance.
	 */
	private InAppPurchase() { }
	
	/**
	 * A true result means the native side accepted the purchase, and the callers then consume it.
	 */
	@Override
	public boolean onPurchasedProduct(String productId, String developerPayload, boolean restore) {
		return onPurchasedProductNative(productId, developerPayload, restore);
	}
	
	@Override
	public void onConsumedProduct(String productId, String developerPayload) {
		onConsumedProductNative(productId, developerPayload);
	}
	
	@Override
	public void onPurchaseBegin() {
		onPurchaseBeginNative();
	}
	
	@Override
	public void onProductsRestored(boolean success, boolean userTriggered) {
		onProductsRestoredNative(success, userTriggered);
	}

	@Override
	public void onPurchaseSucceed() {
		onPurchaseSucceedNative();
	}
	
	@Override
	public void onPurchaseEnd() {
		onPurchaseEndNative();
	}
	
	/**
	 * Picks the native exception code in two stages: specific response codes first, then the
	 * operation. For example, type 1 (user canceled) gives 4. Type -1004 (remote exception) during
	 * OPERATION_PURCHASE has no specific mapping, so it falls back to EXCEPTION_PURCHASE (2).
	 */
	@Override
	public void onError(int operation, int type) {
		int e = EXCEPTION_OTHER;
		if (type == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			e = EXCEPTION_USER_CANCELED_PURCHASE;
		} else if (type == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
			e = EXCEPTION_ITEM_UNAVAILABLE;
		} else if (type == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE) {
			e = EXCEPTION_SERVICE_UNAVAILABLE;
		} else if (type == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			e = EXCEPTION_ITEM_ALREADY_OWNED;
		} else if (type == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
			e = EXCEPTION_ITEM_NOT_OWNED;
		} else if (type == ERROR_VERIFICATION_FAILED) {
			e = EXCEPTION_VERIFICATION_FAILED;
		}
		// This fallback runs only when no response code matched. An operation outside the four
		// known ones leaves EXCEPTION_OTHER (10).
		if (e == EXCEPTION_OTHER) {
			if (operation == OPERATION_SETUP) {
				e = EXCEPTION_SETUP;
			} else if (operation == OPERATION_QUERY_INVENTORY) {
				e = EXCEPTION_QUERY_PURCHASED_ITEMS;
			} else if (operation == OPERATION_PURCHASE) {
				e = EXCEPTION_PURCHASE;
			} else if (operation == OPERATION_CONSUME) {
				e = EXCEPTION_CONSUME;
			}
		}
		onExceptionNative(e);
	}

	@Override
	public boolean onVerifyPurchase(String purchaseData, String dataSignature, String developerPayload) {
		return onVerifyPurchaseNative(purchaseData, dataSignature, developerPayload);
	}

	// Public entry point: asynchronously restore purchases
	public static void restorePurchasesAsync() {
		// Creates the singleton if needed. The restore runs on a new thread because it blocks on
		// _semSetup until the service connection completes.
		if (instance == null) instance = new InAppPurchase();

		(new Thread(new Runnable() { public void run() {
			instance._restorePurchases(true);
		}})).start();
	}
	
	public static void purchaseProductAsync(final String productId, final String developerPayload) {
		// Uses the same lazy creation as restorePurchasesAsync. The worker thread stays blocked
		// until the purchase flow reports back.
		if (instance == null) instance = new InAppPurchase();

		(new Thread(new Runnable() { public void run() {
			instance._purchaseProduct(productId, developerPayload);
		}})).start();
	}
	
	/**
	 * Once the inventory has been queried, no service call is made and the restore is reported at
	 * once. Otherwise setup runs first (blocking), and the query happens only if setup succeeded,
	 * with its result reported through _onQueryInventoryFinished.
	 */
	private void _restorePurchases(boolean userTriggered) {
		if (!_inventoryQueried) {
			_init();
			if (_setupDone) {
				_queryInventoryAndConsume();
			}
		} else {
			onProductsRestored(userTriggered, true);
		}
	}

	// Asynchronously purchase a product.
	private void _purchaseProduct(String sku, String developerPayload) {
		onPurchaseBegin();

		// Reset here so that only errors raised during this run suppress onPurchaseSucceed.
		_hasError = false;
		_init();
		// Owned items are restored before buying, flagged as not user triggered. Errors raised
		// there also set _hasError.
		if (!_inventoryQueried) {
			_restorePurchases(false);
		}
		
		try {
		    _launchPurchaseFlow(sku, _REQUEST_CODE_In_APP_PURCHASE, developerPayload);
		    // Waits until _onPurchaseFinished releases a permit. That happens on every completion
		    // path, including a buy-intent or launch failure inside _launchPurchaseFlow.
		    _semPurchase.acquire();
		} catch (IAPAsyncInProgressException e) {
		    // Another flow holds the async flag and no permit will be released for this call, so
		    // the wait was never entered.
		    _onError(OPERATION_PURCHASE, ERROR_ANOTHER_ASYNCOP_EXCEPTION);
		} catch (InterruptedException e) {
			_onError(OPERATION_PURCHASE, ERROR_INTERRUPTED_EXCEPTION);
		}
		
		if (!_hasError) {
			onPurchaseSucceed();
		}
		// Reported whether or not an error occurred, pairing with the onPurchaseBegin at the
		// start.
		onPurchaseEnd();
	}

	/**
	 * Both semaphores start with zero permits, so each acquire waits for one release from the
	 * matching callback: setup finished or purchase finished.
	 */
	private final Semaphore _semSetup = new Semaphore(0);
	private final Semaphore _semPurchase = new Semaphore(0);
	
	/**
	 * _hasError is set by _onError and read by _purchaseProduct. _inventoryQueried becomes true
	 * after a successful query and makes later restores skip the service.
	 */
	private boolean _hasError = false;
	private boolean _inventoryQueried = false;
	
	/**
	 * Blocks the worker until the connection callback, or the billing-unavailable path in
	 * _startSetup, releases _semSetup. Once setup is done this does nothing, and after a failed
	 * setup the next call tries again.
	 */
	private void _init() {
		if (!_setupDone) {
			_startSetup();
			try {
				_semSetup.acquire();
			} catch (InterruptedException e) {
				_onError(OPERATION_SETUP, ERROR_INTERRUPTED_EXCEPTION);
			}
		}
	}

	/**
	 * Internal error paths report through here so that _purchaseProduct can tell the run failed.
	 */
	private void _onError(int operation, int response) {
		_hasError = true;
		onError(operation, response);
	}

	/**
	 * Singleton used by the static entry points. _dispose clears it.
	 */
	public static InAppPurchase instance;

	/**
	 * _asyncInProgress is read and written under _asyncInProgressLock. _disposeAfterAsync defers
	 * disposal until _flagEndAsync clears the flag.
	 */
	private boolean _asyncInProgress = false;   
    private final Object _asyncInProgressLock = new Object();
    private boolean _disposeAfterAsync = false;
    private boolean _disposed = false;
    private ServiceConnection _iapServiceConn;
    private boolean _setupDone = false;
    private IInAppBillingService _iapService;
    private IAPBroadcastReceiver _broadcastReceiver;

    // Performs the actual disposal, unbinding from the service and performing
    // all necessary cleanup work.
    private void _dispose() throws IAPAsyncInProgressException {
        synchronized (_asyncInProgressLock) {
            if (_asyncInProgress) {
                throw new IAPAsyncInProgressException("Can't dispose because an async operation is in progress.");
            }
        }
        // Clearing instance makes the next static entry point build a new object that runs setup
        // from scratch. This object then fails _checkNotDisposed.
        _setupDone = false;
        if (_iapServiceConn != null) {
        	Context applicationContext = NativeActivity.instance.getApplicationContext();
            applicationContext.unbindService(_iapServiceConn);
        }
        _disposed = true;
        _iapServiceConn = null;
        _iapService = null;
        instance = null;
    }

    // Unregisters the broadcast receiver and disposes now, or as soon as
    // the running async operation has finished.
    public void disposeWhenFinished() {
        // The receiver is unregistered right away, even when the disposal itself has to wait for
        // the running operation.
        if (_broadcastReceiver != null) {
            NativeActivity.instance.unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }

        synchronized (_asyncInProgressLock) {
            if (_asyncInProgress) {
                _disposeAfterAsync = true;
            } else {
            	try {
            		// This cannot throw, since the flag was just checked under the same lock and
            		// _dispose re-enters that lock.
            		_dispose();
            	} catch (IAPAsyncInProgressException e) {
            		
            	}
            }
        }
    }

    // Raises an exception if this InAppPurchase was already disposed.
    private void _checkNotDisposed() {
        if (_disposed) {
            throw new IllegalStateException("InAppPurchase was disposed of, so it cannot be used.");
        }
    }

    // Raises an exception if this InAppPurchase is not ready.
    private void _checkSetupDone() {
        if (!_setupDone) {
            throw new IllegalStateException("InAppPurchase is not set up");
        }
    }

    private int _getResponseCodeFromObject(Object obj) {
        // A missing response code counts as OK, a Long is narrowed to int, and any other type
        // raises a RuntimeException.
        if (obj == null) return BILLING_RESPONSE_RESULT_OK;
        else if (obj instanceof Integer) return ((Integer)obj).intValue();
        else if (obj instanceof Long) return (int)((Long)obj).longValue();
        else throw new RuntimeException("Unexpected type for bundle/intent response code: " + obj.getClass().getName());
    }
	
    private int _getResponseCodeFromBundle(Bundle bundle) {
        return _getResponseCodeFromObject(bundle.get(STR_RESPONSE_CODE));
    }
	
    private int _getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        return _getResponseCodeFromObject(extras.get(STR_RESPONSE_CODE));
    }
	
	/**
	 * Atomic test-and-set of the in-progress flag. It returns false, changing nothing, if an
	 * operation is already running.
	 */
	private BooleanSupplier _flagStartAsync = () -> {
        synchronized (_asyncInProgressLock) {
            if (_asyncInProgress) {
                return false;
            } else {
                _asyncInProgress = true;
                return true;
            }
        }
    };

    // Marks the end of an async operation. Sets the in-progress flag to false.
    private Runnable _flagEndAsync = () -> {
        // If disposal was requested meanwhile it happens now. The flag is already false here, so
        // _dispose will not throw.
        synchronized (_asyncInProgressLock) {
            _asyncInProgress = false;
            if (_disposeAfterAsync) {
            	try {
            		_dispose();
            	} catch (IAPAsyncInProgressException e) {
            		
            	}
            }
        }
    };
    
	private void _startSetup() {
	    _checkNotDisposed();
	    if (_setupDone) {
	        throw new IllegalStateException("InAppPurchase is already set up.");
	    }
	
	    // Reports the setup outcome and then releases _semSetup to unblock _init. An OK response
	    // arrives only after _setupDone was set, so _checkSetupDone passes.
	    final Consumer<Integer> _onSetupFinished = (Integer response) -> {
	        if (response == BILLING_RESPONSE_RESULT_OK) {
	        	_checkSetupDone();
	            // Each purchases-updated broadcast queries the inventory again and consumes
	            // whatever the native side accepts.
	            _broadcastReceiver = new IAPBroadcastReceiver(new IAPBroadcastReceiver.IAPBroadcastListener() {
					@Override
					public void onReceiveIAPBroadcast() {
						_queryInventoryAndConsume();
					}
				});
	            NativeActivity.instance.registerReceiver(_broadcastReceiver, new IntentFilter(IAPBroadcastReceiver.PURCHASES_UPDATED_ACTION));
	        } else {
	            _onError(OPERATION_SETUP, response);
	        }

	        _semSetup.release();
	    };

	    _iapServiceConn = new ServiceConnection() {
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	            _iapService = null;
	        }
	
	        @Override
	        public void onServiceConnected(ComponentName name,
	                IBinder service) {
	            // A connection that arrives after disposal is ignored.
	            if (_disposed) return;
	            _iapService = IInAppBillingService.Stub.asInterface(service);
	            try {
	            	Context applicationContext = NativeActivity.instance.getApplicationContext();
	                // _setupDone is set only when the service reports in-app billing as supported.
	                // Any other response is reported as a setup error.
	                int response = _iapService.isBillingSupported(3,
	                        applicationContext.getPackageName(), STR_INAPP);
	                if (response != BILLING_RESPONSE_RESULT_OK) {
	                    _onSetupFinished.accept(response);
	                    return;
	                } else {
	                    _setupDone = true; // now we're ready to fly
	                }
	            } catch (RemoteException e) {
	                _onSetupFinished.accept(ERROR_REMOTE_EXCEPTION);
	                return;
	            }
	
	            // all set!
	            _onSetupFinished.accept(BILLING_RESPONSE_RESULT_OK);
	        }
	     };
	
	    // If no service resolves for this intent, setup fails at once with BILLING_UNAVAILABLE on
	    // the calling thread, without binding.
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    Context applicationContext = NativeActivity.instance.getApplicationContext();
	    List<ResolveInfo> list = applicationContext.getPackageManager()
	            .queryIntentServices(serviceIntent, 0);
	    if (list == null || list.isEmpty()) {
	        _onSetupFinished.accept(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
	    } else {
	        applicationContext.bindService(serviceIntent, _iapServiceConn, Context.BIND_AUTO_CREATE);
	    }
	}
	
	/**
	 * purchase is non-null only when resultCode is OK. On success the native side decides whether
	 * the item is consumed; otherwise the error is reported. The final release unblocks
	 * _purchaseProduct.
	 */
	private void _onPurchaseFinished(int resultCode, Purchase purchase) {
        if (resultCode == BILLING_RESPONSE_RESULT_OK) {
            if (onPurchasedProduct(purchase.productId, purchase.developerPayload, false)) {
	            List<Purchase> mPurchases = new ArrayList<Purchase>();
	            mPurchases.add(purchase);
	            _consume(mPurchases);
            }
        } else {
            _onError(OPERATION_PURCHASE, resultCode);
        }

        _semPurchase.release();
    }
	
    /**
     * purchased is null when the query failed, so it is read only on success. Only purchases
     * accepted through onPurchasedProduct with restore=true are consumed, and the query is then
     * marked done.
     */
    private void _onQueryInventoryFinished(int resultCode, List<Purchase> purchased) {
        if (resultCode != BILLING_RESPONSE_RESULT_OK) {
            _onError(OPERATION_QUERY_INVENTORY, resultCode);
        } else {
	        List<Purchase> mPurchases = new ArrayList<Purchase>();
	        for (int idx = 0; idx < purchased.size(); idx++) {
	            Purchase purchase = purchased.get(idx);
	            if (onPurchasedProduct(purchase.productId, purchase.developerPayload, true)) {
	                mPurchases.add(purchase);
	            }
            }
	        _consume(mPurchases);
            _inventoryQueried = true;
            onProductsRestored(true, true);
        }
    }
    
    private void _onConsumeFinished(List<Purchase> purchases, List<Integer> responses) {
        // responses lines up with purchases by index, because _consume appends exactly one
        // response per item in order.
        int numPurchases = purchases.size();
        for (int i = 0; i < numPurchases; i++) {
            Integer response = responses.get(i);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                onConsumedProduct(purchases.get(i).productId, purchases.get(i).developerPayload);
            } else {
            	_onError(OPERATION_CONSUME, response);
            }
        }
    }

    // Gets the in app items owned, by calling the getPurchases() API
    // repeatedly. If successful, returns 0, and stores found items in 'inv'.
    // If failed, returns error code, and leaves 'inv' in undefined state.
    private int _queryPurchases(Inventory inv) throws JSONException, RemoteException {
        // Each getPurchases call passes the previous continuation token, starting from null, until
        // the returned token is null or empty. A non-OK page, or a page missing any of the three
        // lists, ends the method with that code. The data and signature lists are paired by index.
        int response;
        String continuationToken = null;
        boolean verificationFailed = false;

        // loop through all items
        do {
        	Context applicationContext = NativeActivity.instance.getApplicationContext();
            Bundle ownedItems = _iapService.getPurchases(3,
                    applicationContext.getPackageName(), STR_INAPP, continuationToken);

            response = _getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            if (!ownedItems.containsKey(STR_INAPP_PURCHASE_ITEM_LIST)
                    || !ownedItems.containsKey(STR_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(STR_INAPP_DATA_SIGNATURE_LIST)) {
                response = ERROR_BAD_RESPONSE;
                return response;
            }

            ArrayList<String> ownedSkus = ownedItems
                    .getStringArrayList(STR_INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList(STR_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems
                    .getStringArrayList(STR_INAPP_DATA_SIGNATURE_LIST);

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A JSONException here leaves the method and becomes ERROR_BAD_RESPONSE in
                // _queryInventory.
                Purchase purchase = new Purchase(purchaseData);
                boolean verified = onVerifyPurchase(purchaseData, signature, purchase.developerPayload);
                // binary data has to pass through 'verify'
                // stage, so if not verified, we hold off adding it to the list
                verificationFailed = !verified;
                if (verified) {
                    if (TextUtils.isEmpty(purchase.purchaseToken)) {
                        // A missing purchase token is tolerated here.
                    }
                    // Inventory keys purchases by product id, so a later entry for the same
                    // product replaces an earlier one.
                    inv.addPurchase(purchase);
                }
            }

            continuationToken = ownedItems.getString(STR_INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));

        return verificationFailed ? ERROR_VERIFICATION_FAILED
                : BILLING_RESPONSE_RESULT_OK;
    }

    // Query the inventory
    private Inventory _queryInventory() throws IAPException {
        // Status codes, RemoteException and JSONException are all turned into an IAPException
        // carrying a response code, so callers handle a single error type.
        _checkNotDisposed();
        _checkSetupDone();

        try {
            Inventory inv = new Inventory();
            int queryResponse = _queryPurchases(inv);
            if (queryResponse != BILLING_RESPONSE_RESULT_OK) {
                throw new IAPException(queryResponse);
            }
            return inv;
        } catch (RemoteException e) {
            throw new IAPException(ERROR_REMOTE_EXCEPTION, e);
        } catch (JSONException e) {
            throw new IAPException(ERROR_BAD_RESPONSE, e);
        }
    }
    
    final boolean _queryInventoryAndConsume() {
        _checkNotDisposed();
        _checkSetupDone();

        Inventory newInventory = null;
        int response = BILLING_RESPONSE_RESULT_OK;
        
        try {
        	newInventory = _queryInventory();
        } catch (IAPException e) {
        	// On failure the exception's code becomes the response and newInventory stays null.
        	response = e.response;
        }

        // If disposal happened during the query, nothing is reported.
        if (_disposed) return false; // we're toast.

        _onQueryInventoryFinished(response, newInventory != null ? newInventory.getAllPurchases() : null);

        return response == BILLING_RESPONSE_RESULT_OK;
    }
	
	private void _consumeItem(Purchase itemInfo) throws IAPException {
        // An empty or null token fails with ERROR_MISSING_PURCHASE_TOKEN before any service call.
        _checkNotDisposed();
        _checkSetupDone();

        try {
            String token = itemInfo.purchaseToken;
            if (token == null || token.equals("")) {
                throw new IAPException(ERROR_MISSING_PURCHASE_TOKEN);
            }

            int response;
            Context applicationContext = NativeActivity.instance.getApplicationContext();
            response = _iapService.consumePurchase(3,
                    applicationContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IAPException(response);
            }
        } catch (RemoteException e) {
            throw new IAPException(ERROR_REMOTE_EXCEPTION, e);
        }
    }
    
    private void _consume(List<Purchase> itemInfos) {
        // An empty list produces no consume callback at all.
        if (itemInfos.size() == 0) return;
        
        List<Integer> responses = new ArrayList<Integer>();
        // Items are consumed one by one. A failure is recorded as its code and the loop continues
        // with the next item.
        for (Purchase itemInfo: itemInfos) {
        	try {
                _consumeItem(itemInfo);
                responses.add(BILLING_RESPONSE_RESULT_OK);
            } catch (IAPException e) {
            	responses.add(e.response);
            }
        }
        // Results are dropped if disposal happened during the service calls.
        if (_disposed) return; // we're toast
        _onConsumeFinished(itemInfos, responses);
    }

	// Handles the result of the purchase activity; returns false for other request codes.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are left to the caller, which sees false.
		if (requestCode != _REQUEST_CODE_In_APP_PURCHASE) {
			return false;
		}
		
	    _checkNotDisposed();
	    _checkSetupDone();
	    // The async flag is cleared first so a new purchase can start. Every path below then calls
	    // _onPurchaseFinished exactly once, which releases the waiting worker.
	    _flagEndAsync.run();
	
	    if (data == null) {
	        _onPurchaseFinished(ERROR_BAD_RESPONSE, null);
	        return true;
	    }
	    
	    int responseCode = _getResponseCodeFromIntent(data);
	    String purchaseData = data.getStringExtra(STR_INAPP_PURCHASE_DATA);
	    String dataSignature = data.getStringExtra(STR_INAPP_DATA_SIGNATURE);
	
	    // Both the activity result and the intent's response code must be OK. Otherwise the
	    // intent's response code is passed on as the result.
	    if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
	        if (purchaseData == null || dataSignature == null) {
	            _onPurchaseFinished(ERROR_BAD_RESPONSE, null);
	            return true;
	        }
	
	        Purchase purchase = null;
	        try {
	            purchase = new Purchase(purchaseData);
	
	            // Native code checks the data against its signature. A failed check reports
	            // ERROR_VERIFICATION_FAILED, which onError maps to EXCEPTION_VERIFICATION_FAILED.
	            boolean verified = onVerifyPurchase(purchaseData, dataSignature, purchase.developerPayload);
	            if (!verified) {
	                _onPurchaseFinished(ERROR_VERIFICATION_FAILED, purchase);
	                return true;
	            }
	        } catch (JSONException e) {
	            _onPurchaseFinished(ERROR_BAD_RESPONSE, null);
	            return true;
	        }
	
	        _onPurchaseFinished(BILLING_RESPONSE_RESULT_OK, purchase);
	    } else {
	        _onPurchaseFinished(responseCode, null);
	    }
	
	    return true;
	}
	
	/**
	 * Item type and bundle keys used in requests to and replies from the billing service.
	 */
	private static final String STR_INAPP = "inapp";
	private static final String STR_SUBS = "subs";
	private static final String STR_BUY_INTENT = "BUY_INTENT";
	private static final String STR_RESPONSE_CODE = "RESPONSE_CODE";
	private static final String STR_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String STR_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String STR_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String STR_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String STR_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String STR_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	/**
	 * Request code for the purchase activity. handleActivityResult processes only results carrying
	 * it.
	 */
	public static final int _REQUEST_CODE_In_APP_PURCHASE = 1001;
	
	private void _launchPurchaseFlow(final String sku, int requestCode, String extraData)
			throws IAPAsyncInProgressException {
	    _checkNotDisposed();
	    _checkSetupDone();
	    // Claims the single async slot. If it is taken, the caller gets
	    // IAPAsyncInProgressException and no permit is released.
	    if (!_flagStartAsync.getAsBoolean()) {
	        throw new IAPAsyncInProgressException("Can't start async operation because another async operation is in progress.");
	    }
	    
	    Bundle buyIntentBundle;
	    try {
	    	Context applicationContext = NativeActivity.instance.getApplicationContext();
	        buyIntentBundle = _iapService.getBuyIntent(3,
	                applicationContext.getPackageName(), sku, STR_INAPP, extraData);
	        
	        // A failed buy-intent request is reported immediately: the flag is released, and
	        // _onPurchaseFinished releases _semPurchase so _purchaseProduct does not wait for an
	        // activity result.
	        int response = _getResponseCodeFromBundle(buyIntentBundle);
	        if (response != BILLING_RESPONSE_RESULT_OK) {
	        	_flagEndAsync.run();
	        	_onPurchaseFinished(response, null);
	        	return;
	        }
	        PendingIntent pendingIntent = buyIntentBundle.getParcelable(STR_BUY_INTENT);
	        // The result arrives later in handleActivityResult with requestCode, and that call
	        // ends the async operation.
	        NativeActivity.instance.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	    } catch (IntentSender.SendIntentException e) {
	    	// A launch failure ends the operation and reports its error the same way.
	    	_flagEndAsync.run();
	    	_onPurchaseFinished(ERROR_SEND_INTENT_EXCEPTION, null);
	    } catch (RemoteException e) {
	    	_flagEndAsync.run();
	    	_onPurchaseFinished(ERROR_REMOTE_EXCEPTION, null);
	    }
	}
}
