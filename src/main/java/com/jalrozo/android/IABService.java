/*
 * Sorts the result that the purchase flow returns to the activity into an IabResult and logs its
 * message under the tag IABService. handleActivityResult claims only results whose request code is
 * RC_REQUEST. It checks for a missing intent first, then for a cancelled flow, and only then reads
 * Play's response code, purchase data and signature from the intent's extras. Nothing is kept
 * between calls, and the outcome goes only to the log.
 */
package com.jalrozo.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jalrozo.util.IabResult;

/**
 * The in-app store. Reads the answer of a purchase flow that Google Play in-app billing
 * returns to the activity.
 */
public class IABService {

	private static String TAG = "IABService";

	// Request code of the purchase flow; other codes are not the store's
	static final int RC_REQUEST = 10001;

	// Google Play in-app billing answer
	static final String RESPONSE_CODE             = "RESPONSE_CODE";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE  = "INAPP_DATA_SIGNATURE";
	static final int    BILLING_RESPONSE_RESULT_OK = 0;

	// Errors found on this side
	static final int    IABHELPER_BAD_RESPONSE     = -1002;
	static final int    IABHELPER_USER_CANCELLED   = -1005;
	static final int    IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * The activity is used only for the log line, and no reference to it is kept.
	 */
	public IABService(Activity activity)
	{
		Log.d(TAG, "Store created for " + activity.getLocalClassName());
	}

	/**
	 * Returns false for a result that isn't the store's, so the activity hands it on.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode != RC_REQUEST )
		{
			return false;
		}
		IabResult result;
		// The null check comes before the cancel check, so a cancelled flow with no intent is
		// reported as a bad response.
		if( data == null )
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result");
		}
		else if( resultCode == Activity.RESULT_CANCELED )
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled purchase");
		}
		else
		{
			// A missing RESPONSE_CODE counts as OK, so success then rests on RESULT_OK plus both
			// strings being present.
			int    responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature    = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if( resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK
					&& purchaseData != null && signature != null )
			{
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful: " + purchaseData);
			}
			else
			{
				// A non-OK code from Play is kept as it is. An OK code that fails the test above
				// becomes -1006, for example RESULT_OK with no signature extra.
				result = new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK
						? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : responseCode, "Problem purchasing item");
			}
		}
		Log.d(TAG, result.getMessage());
		// Every RC_REQUEST result is consumed, whatever its outcome, and the outcome is only
		// logged.
		return true;
	}
}
