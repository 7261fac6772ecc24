/*
 * Callback that receives the outcome of a sign-in operation on the UI thread.
 */
package kr.co.sysavan.pinkfongid;

import androidx.annotation.UiThread;

public interface PinkfongIDCallback {
    @UiThread
    void execute(PinkfongIDCallbackResult result);
}
