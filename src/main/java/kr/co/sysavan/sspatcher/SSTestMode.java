/*
 * Caches on first call whether any allowed package's provider reports TESTMODE true; later calls
 * reuse the static flag until clearCache resets it.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class SSTestMode {
	public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";

	private static Boolean isActivated = null;

	public static boolean IsTestMode(Context context) {
		if (isActivated == null) {
			isActivated = SSInterProcessDataProvider.queryTestMode(context);
		}
		return isActivated;
	}

	public static void clearCache() {
		isActivated = null;
	}
}
