/*
 * Callback that receives the result of a geo-IP availability check on the UI thread.
 */
package kr.co.sysavan.pinkfongid;

import androidx.annotation.UiThread;

public interface PinkfongIDCheckGeoIPCallback {
    @UiThread
    void execute(PinkfongIDCheckGeoIPCallbackResult result);
}
