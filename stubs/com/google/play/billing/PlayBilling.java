// Stand-in for Google Play billing, which is not here: it logs the purchase it is asked for and always answers unpaid.
package com.google.play.billing;

import android.util.Log;

public class PlayBilling {
	public static String purchase(int uid, String sku, String payload) {
		String answer = "unpaid: uid=" + uid + " sku=" + sku + " payload=" + payload;
		Log.i("PlayBilling", answer);
		return answer;
	}
}
