// Stand-in for the Partytrack SDK: a payment is logged instead of being sent to its server.
package it.partytrack.sdk;

import android.util.Log;

public class Track {
	public static void payment(String itemName, float price, String currency, int itemNum) {
		Log.d("Track", "payment " + itemName + " " + price + " " + currency + " x" + itemNum);
	}
}
