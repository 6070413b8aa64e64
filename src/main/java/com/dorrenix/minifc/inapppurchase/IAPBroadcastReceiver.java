/*
 * Forwards every broadcast it receives to the listener given at construction. InAppPurchase
 * registers it for PURCHASES_UPDATED_ACTION, so a purchases-updated notice makes it query the
 * inventory again.
 */
package com.dorrenix.minifc.inapppurchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IAPBroadcastReceiver extends BroadcastReceiver {

	public static final String PURCHASES_UPDATED_ACTION =
			"com.android.vending.billing.PURCHASES_UPDATED";
	
	public interface IAPBroadcastListener {
		void onReceiveIAPBroadcast();
	}
	
	private final IAPBroadcastListener _iapBroadcastListener;
	
	public IAPBroadcastReceiver(IAPBroadcastListener listener) {
		_iapBroadcastListener = listener;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// With a null listener, broadcasts are received but ignored.
    	if (_iapBroadcastListener != null) {
    		_iapBroadcastListener.onReceiveIAPBroadcast();
    	}
    }
    
}
