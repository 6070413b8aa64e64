/*
 * Carries a billing response code, optionally with the exception that caused it. The nested
 * exception signals that another async operation is already running.
 */
package com.dorrenix.minifc.inapppurchase;

public class IAPException extends Exception {
	public int response;

	public static class IAPAsyncInProgressException extends Exception {
		public IAPAsyncInProgressException(String msg) {
			super(msg);
		}
	};
	
	public IAPException(int response) {
		this(response, null);
	}
	
	public IAPException(int r, Exception cause) {
		super(cause);
		response = r;
	}
}
