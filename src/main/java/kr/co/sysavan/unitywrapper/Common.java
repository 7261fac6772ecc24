/*
 * Timing helpers logging under the tag Membership: startTime returns the current milliseconds, and
 * endTime returns the elapsed milliseconds and logs them as seconds, e.g. 1500 becomes 1.5s.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

public class Common {

    public static Long startTime() {
        long startTime = System.currentTimeMillis();
        log("start!");
        return startTime;
    }


    public static Long endTime(Long startTime) {
        long diffTime = System.currentTimeMillis() - startTime;
        log("end! " + (diffTime / 1000.0) + "s");
        return diffTime;
    }

    public static void log(String text) {
        Log.d("Membership", Thread.currentThread() + text);
    }
}
