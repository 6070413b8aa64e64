/*
 * Parses one JSON purchase record into immutable public fields, one field per key that the
 * constructor reads.
 */
package com.dorrenix.minifc.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public final String packageName;
	public final String productId;
	public final String orderId;
	public final String purchaseToken;
	public final String developerPayload;
	public final long purchaseTime;
	public final int purchaseState;
	public final boolean autoRenewing; 
	
	/**
	 * Throws JSONException only when the text is not a JSON object; an absent key never fails, so
	 * a missing field cannot be told apart from an empty or default one.
	 */
	public Purchase( String jsonString ) throws JSONException
	{
	    JSONObject jSONObject = new JSONObject( jsonString );
	    // The opt getters fall back to false, an empty string or 0, so a record without
	    // purchaseTime gives purchaseTime 0.
	    autoRenewing = jSONObject.optBoolean( "autoRenewing" );
	    packageName = jSONObject.optString( "packageName" );
	    orderId = jSONObject.optString( "orderId" );
	    productId = jSONObject.optString( "productId" );
	    developerPayload = jSONObject.optString( "developerPayload" );
	    purchaseTime = jSONObject.optLong( "purchaseTime" );
	    purchaseState = jSONObject.optInt( "purchaseState" );
	    purchaseToken = jSONObject.optString( "purchaseToken" );
	}
}
