/*
 * Opens an app's page in the store this build targets, and falls back to a web page where one
 * exists. findMarket picks a MARKET from the manifest "market" meta-data, then from a store name
 * inside the package name, and otherwise uses GOOGLEPLAY. launchMarket switches on that MARKET to
 * one private launcher per store. Each launcher fires a view Intent and reports true unless
 * startActivity throws. When a launcher fails and the caller allows it, openWebMarket tries an
 * https link, and for GOOGLEPLAY the UTMParams fields travel with the store link as a referrer
 * query.
 */
package kr.co.sysavan.moreapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class SSMarket {

    private static final String TAG = "ssmarket";

    /**
     * SINGLE_TOP reuses a store activity already on top; NEW_TASK lets a non-Activity Context
     * start it. openWebMarket always applies both flags, whatever newTask the caller passed to
     * launchMarket.
     */
    private static final int DEFAULT_LAUNCH_INTENT_FLAG = Intent.FLAG_ACTIVITY_SINGLE_TOP // 재사용
            | Intent.FLAG_ACTIVITY_NEW_TASK ; // 새 태스크로 실행

    // A store opens in a new task only when its caller asks for one.
    private static int launchFlags(boolean newTask) {
        // With newTask false the Context should be an Activity, since starting an activity from
        // elsewhere without NEW_TASK can throw; the launchers catch that and return false.
        return newTask ? DEFAULT_LAUNCH_INTENT_FLAG : Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }

    /**
     * Returned by getMarketCmsName for a null market; it is not the CMS name of any MARKET, so it
     * never selects one.
     */
    public static final String MarketCmsName_UNKNOWN = "unknown";


    /**
     * Optional campaign fields for the GOOGLEPLAY referrer; a null or empty field is left out,
     * except utm_source, which falls back to a name derived from the package.
     */
    public static class UTMParams {
        public String utmSource;
        public String utmMedium;
        public String utmCampaign;

        /**
         * Strips the fixed prefix and the googlemarket suffix, then prepends app_; e.g.
         * kr.co.sysavan.foo_android_googlemarket gives app_foo, while com.other.bar keeps its
         * whole name as app_com.other.bar.
         */
        public static String getUtmSourceFromPackageName(Context context) {
            String sRtv = context.getPackageName();
            final String PREFIX = "kr.co.sysavan.";
            final String SUFFIX_ANDROID_GOOGLEMARKET = "_android_googlemarket";
            if (sRtv.startsWith(PREFIX)) {
                sRtv = sRtv.substring(PREFIX.length());
            }
            if (sRtv.endsWith(SUFFIX_ANDROID_GOOGLEMARKET)) {
                sRtv = sRtv.substring(0, sRtv.length() - SUFFIX_ANDROID_GOOGLEMARKET.length());
            }
            sRtv = "app_" + sRtv;
            return sRtv;
        }
        /**
         * Builds the query in a fixed order of source, medium, campaign, each value URI-encoded;
         * e.g. source s, medium m and no campaign give utm_source=s&utm_medium=m. A null aParams
         * yields only the package-derived source.
         */
        public static String getAsReferrerValue(Context context,UTMParams aParams) {

            String sRtv = "utm_source=" + Uri.encode((aParams != null && !TextUtils.isEmpty(aParams.utmSource)) ? aParams.utmSource : getUtmSourceFromPackageName(context));

            if (aParams != null) {
                if (!TextUtils.isEmpty(aParams.utmMedium)) {
                    sRtv += "&utm_medium=" + Uri.encode(aParams.utmMedium);
                }
                if (!TextUtils.isEmpty(aParams.utmCampaign)) {
                    sRtv += "&utm_campaign=" + Uri.encode(aParams.utmCampaign);
                }
            }
            return sRtv;
        }
    }



    /**
     * Null-tolerant: a null market maps to MarketCmsName_UNKNOWN instead of throwing.
     */
    public static String getMarketCmsName(MARKET market) {
        if (market != null) {
            return market.getMarketCmsName();
        } else {
            return MarketCmsName_UNKNOWN;
        }
    }


    /**
     * Resolution order is manifest meta-data, then package name, then GOOGLEPLAY, so the result is
     * never null. Any failure while reading the meta-data is swallowed and falls through to the
     * package-name check.
     */
    public static MARKET findMarket(Context applicationContext) {
        try {
            ApplicationInfo appInfo = applicationContext.getPackageManager()
                                        .getApplicationInfo(
                                                applicationContext.getPackageName(),
                                                PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // Compared ignoring case against the CMS name, so a value of SSAPPS selects
                // SAMSUNG; a missing key gives an empty string that matches no constant.
                String marketName = metaData.getString("market", "");
                for (MARKET m : MARKET.values()) {
                    if (marketName.equalsIgnoreCase(getMarketCmsName(m))) {
                        return m;
                    }
                }
            }
        } catch(Exception e) {
        }

        // manifest 에서 찾지 못한경우 패키지이름중 CMS 아이디에서 마켓 구분자가 붙어있는지 검사
        MARKET market = findMarketFromPackageName(applicationContext);
        if (market != null) {
            return market;
        }

        return MARKET.GOOGLEPLAY;
    }

    public static MARKET findMarketFromPackageName(Context context) {
        return findMarketFromPackageName(context.getPackageName());
    }
    public static MARKET findMarketFromPackageName(String packageName) {
        return findMarketFromCMSID(packageName);
    }
    /**
     * Lowercases with Locale.US so the result doesn't depend on the device locale. The first pass
     * wants the name right after an underscore; e.g. myapp_amazon fails _googlemarket and _ssapps,
     * then matches _amazon and gives AMAZON. The second pass accepts the name anywhere. Within a
     * pass, enum order decides, and null is returned when nothing matches.
     */
    public static MARKET findMarketFromCMSID(String cmsId) {
        String key = cmsId.toLowerCase(Locale.US);

        for (MARKET m : MARKET.values()) {
            if (key.contains("_" + getMarketCmsName(m))) {
                return m;
            }
        }
        for (MARKET m : MARKET.values()) {
            if (key.contains(getMarketCmsName(m))) {
                return m;
            }
        }
        return null;
    }




    /**
     * Each constant holds a lowercase CMS name used both for meta-data and package-name matching;
     * it must stay lowercase because findMarketFromCMSID lowercases only the key it searches.
     */
    public enum MARKET {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360");

        private final String marketCmsName;
        MARKET(String cmsName) {
            this.marketCmsName = cmsName;
        }

        public String getMarketCmsName(){
            return this.marketCmsName;
        }
    }

    public static boolean launchMarket(Context context,
                                       MARKET market,
                                       String marketAppid,
                                       boolean newTask,
                                       boolean tryOpenHTTPUILWhenFail) {
        return launchMarket(context, market, marketAppid, newTask, tryOpenHTTPUILWhenFail, null);
    }

    /**
     * A null market returns false without trying the web fallback. A launcher's false only means
     * startActivity threw, and that triggers openWebMarket when tryOpenHTTPUILWhenFail is set.
     * utmParams is used only for GOOGLEPLAY.
     */
    public static boolean launchMarket(Context context,
                                       MARKET market,
                                       String marketAppid,
                                       boolean newTask,
                                       boolean tryOpenHTTPUILWhenFail,
                                       UTMParams utmParams
            ) {
        if (market == null) {
            return false;
        }

        boolean isLaunched = false;
        switch (market) {
            case GOOGLEPLAY:
                isLaunched = launchMarket_GooglePlay(context, marketAppid, newTask, utmParams);
                break;
            case SAMSUNG:
                isLaunched = launchMarket_SamsungStore(context, marketAppid, newTask);
                break;
            case AMAZON:
                isLaunched = launchMarket_AmazonStore(context, marketAppid, newTask);
                break;
            case XIAOMI:
                isLaunched = launchMarket_XiaomiStore(context, marketAppid, newTask);
                break;
            case BAIDU:
                isLaunched = launchMarket_BaiduStore(context, marketAppid, newTask);
                break;
            case QIHOO360:
                isLaunched = launchMarket_Qihoo360Store(context, marketAppid, newTask);
                break;
            default:
                // Reached only if a constant is added to MARKET without a case here.
                throw new IllegalStateException("Not Implemented");
        }
        
        if (!isLaunched && tryOpenHTTPUILWhenFail) {
            isLaunched = openWebMarket(context, market, marketAppid);
        }

        return isLaunched;
    }

    /**
     * Only GOOGLEPLAY and AMAZON have web links; the other stores leave url null, and the method
     * returns false without starting anything.
     */
    public static boolean openWebMarket(Context context,
                                        MARKET market,
                                        String marketAppid) {
        if (market == null) {
            return false;
        }

        String url = null;

        switch (market) {
            case GOOGLEPLAY: url = "https://market.android.com/details?id=" + marketAppid; break;

            // An id containing a dot is taken as a package name (p=), otherwise as a store item id
            // (asin=), e.g. com.example.app gives p=com.example.app; launchMarket_AmazonStore uses
            // the same rule.
            case AMAZON: url = "https://www.amazon.com/gp/mas/dl/android?" + (marketAppid.contains(".") ? "p=" : "asin=") + marketAppid; break;

            case SAMSUNG:
            case XIAOMI:
            case BAIDU:
            case QIHOO360:
                break;
            default:
                throw new IllegalStateException("Not implemented");
        }

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return false;
    }


    /**
     * The referrer is encoded once more as a whole, on top of its already encoded values, so its &
     * and = stay inside the one referrer parameter; e.g. utm_source=app_x becomes
     * referrer=utm_source%3Dapp_x.
     */
    private static boolean launchMarket_GooglePlay(Context context, String id, boolean newTask, UTMParams utmParams) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);

            marketIntent.addFlags(launchFlags(newTask));

            marketIntent.setData(Uri.parse("market://details?id=" + id + "&referrer=" + Uri.encode(UTMParams.getAsReferrerValue(context, utmParams))));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private static boolean launchMarket_SamsungStore(Context context, String id, boolean newTask) {
        try {
            // No action or component is set; which activity opens depends only on the samsungapps
            // data URI.
            Intent marketIntent = new Intent();
            marketIntent.setData(Uri.parse("samsungapps://ProductDetail/" + id));
            marketIntent.addFlags(launchFlags(newTask));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private static boolean launchMarket_AmazonStore(Context context, String id, boolean newTask) {
        try {
            Intent marketIntent = new Intent();
            if (id.contains(".")) { // package type
                marketIntent.setData(Uri.parse("amzn://apps/android?p=" + id));
            } else {
                marketIntent.setData(Uri.parse("amzn://apps/android?asin=" + id));
            }
            marketIntent.addFlags(launchFlags(newTask));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private static boolean launchMarket_XiaomiStore(Context context, String id, boolean newTask) {
        try {
            Intent marketIntent = new Intent();
            marketIntent.setClassName("com.xiaomi.market","com.xiaomi.market.ui.AppDetailActivity");
            marketIntent.setData(Uri.parse("market://details?id=" + id));
            marketIntent.addFlags(launchFlags(newTask));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private static boolean launchMarket_BaiduStore(Context context, String id, boolean newTask) {
        try {
            Intent marketIntent = new Intent();
            marketIntent.setClassName("com.baidu.appsearch","com.baidu.appsearch.UrlHandlerActivity");
            marketIntent.setData(Uri.parse("market://details?id=" + id));
            marketIntent.addFlags(launchFlags(newTask));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    private static boolean launchMarket_Qihoo360Store(Context context, String id, boolean newTask) {
        try {
            Intent marketIntent = new Intent();

            marketIntent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");

            marketIntent.setData(Uri.parse("market://details?id=" + id));
            marketIntent.addFlags(launchFlags(newTask));
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }


}
