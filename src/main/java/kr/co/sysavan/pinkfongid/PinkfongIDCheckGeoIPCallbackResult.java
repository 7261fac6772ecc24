/*
 * Immutable result of a geo-IP check: whether the service is available, the country code reported
 * and any exception, where both of the last two may be null. Only code in this package can create
 * one, through result.
 */
package kr.co.sysavan.pinkfongid;

import androidx.annotation.Nullable;

public class PinkfongIDCheckGeoIPCallbackResult {

    public final boolean available;
    @Nullable public final String countryCode;
    @Nullable public final Exception ex;

    private PinkfongIDCheckGeoIPCallbackResult(boolean available, String countryCode, Exception ex) {
        this.available = available;
        this.countryCode = countryCode;
        this.ex = ex;
    }

    static PinkfongIDCheckGeoIPCallbackResult result(boolean available, @Nullable String countryCode, @Nullable Exception ex) {
        return new PinkfongIDCheckGeoIPCallbackResult(available, countryCode, ex);
    }

}
