/*
 * Shares one key/value store of sign-in state among sibling apps that carry an accepted signing
 * certificate. Each app keeps the values in a private SharedPreferences file and serves them
 * through SSContentProviderImpl at its package name plus .pidassp, path keyvalue_v1, checking the
 * caller's certificate before query or insert. queryPrefer reads from at most three responding
 * peers that declare the PIDASSP action and keeps the copy with the newest update time.
 * updateToAll pushes values into every such peer, whose provider stores them and asks PinkfongID
 * to resync. setSharedValue and getSharedValues lock on the class, so reads and writes of the
 * preference file don't interleave.
 */
package kr.co.sysavan.pinkfongid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PIDAuthStateShareProvider {

    private static final String TAG= "PID";

    public static final class FilterActivity extends Activity {
    }

    /**
     * Serves this app's shared values to verified callers: query returns all of them as key/value
     * rows, and insert merges incoming values into the preferences; delete and update do nothing
     * and return 0.
     */
    public static final class SSContentProviderImpl extends ContentProvider {

        protected static final int URIMATCHCODE_KEYVALUE_V1_ALL = 1;

        /**
         * Derived from the running package, so each app answers only at its own pkg.pidassp
         * authority; queryPrefer and updateToAll build the same form from a peer's package name.
         */
        private String getAuthorityName() {
            return getPIDASSPAuthorityFromPkgName(getContext().getPackageName());
        }
        /**
         * Returns 1 when the authority matches ignoring case and the path, after one leading slash
         * is dropped, starts with keyvalue_v1, and -1 otherwise; because it is a prefix test,
         * keyvalue_v1/extra matches too.
         */
        private int getUriMatchCode(Uri uri) {
            if (getAuthorityName().equalsIgnoreCase(uri.getAuthority())) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    if (path.charAt(0) == '/') {
                        path = path.substring(1);
                    }
                }
                if (path != null) {
                    if (path.startsWith(PIDAuthStateShareProvider.SUBPATH_KEYVALUE_V1)) {
                        return URIMATCHCODE_KEYVALUE_V1_ALL;
                    }
                }
            }
            return -1;
        }

        /**
         * Binder.getCallingUid names the calling process only inside a binder call such as query
         * or insert; that package then goes through the same certificate check as peers found by
         * getPIDCertificatedPkgInfos.
         */
        boolean verifyCaller() {
            String callerPkgName = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            return verifySignature(getContext(), callerPkgName);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An unverified caller gets null, the same answer as an unmatched URI.
            if (!verifyCaller()) {
                return null;
            }

            int uriMatchCode = getUriMatchCode(uri);
            if (uriMatchCode == URIMATCHCODE_KEYVALUE_V1_ALL) {
                // Column 0 holds the key and column 1 the value, the layout cursorToContentValues
                // expects on the reading side.
                MatrixCursor cursor = new MatrixCursor(PIDAuthStateShareProvider.COLUMN_NAMES_KEYVALUE_V1);
                ContentValues sharedValues = getSharedValues(getContext());
                for (String key : sharedValues.keySet()) {
                    Object value = sharedValues.get(key);
                    cursor.addRow(new Object[]{key, value});
                }
                return cursor;
            }

            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (!verifyCaller()) {
                return null;
            }

            // Unlike query, insert checks only the path and requires it to equal keyvalue_v1
            // exactly; any other path stores nothing but still triggers the resync below and
            // returns the uri.
            String subPath = uri.getPath();
            if (!TextUtils.isEmpty(subPath) && subPath.startsWith("/")) {
                subPath = subPath.substring(1);
            }

            if (subPath.equals(PIDAuthStateShareProvider.SUBPATH_KEYVALUE_V1)) {
                // newUpdateTime is false, so an __UPDATE_TIME__ entry sent with the values is
                // stored as given and the copies stay comparable in queryPrefer.
                PIDAuthStateShareProvider.setSharedValue(getContext(), values, false);
            }

            // When tryGetInstance yields null, nothing is resynced here and the stored values wait
            // to be read later.
            PinkfongID pinkfongID = PinkfongID.tryGetInstance();
            if (pinkfongID != null) {
                pinkfongID.syncFromSharedValue();
            }
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }


    /**
     * Peers declare this action on an activity, and getPIDCertificatedPkgInfos finds them by it.
     */
    private static final String ACTION_PIDASSP_SHAREDDATA = "kr.co.sysavan.action.PIDASSP";

    static final String SUBPATH_KEYVALUE_V1 = "keyvalue_v1";
    static final String[] COLUMN_NAMES_KEYVALUE_V1 = { "k", "v" }; //key, value

    /**
     * Uppercase, colon-separated MD5 fingerprints of signing certificates that verifySignature
     * accepts besides this app's own certificate.
     */
    private static final HashSet<String> gKnownSignatures;
    static {
        gKnownSignatures = new HashSet<String>();
        // 허용된 인증서 MD5 지문

        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
        addCertificatedSignatureMD5("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B");
        addCertificatedSignatureMD5("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
        addCertificatedSignatureMD5("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
    }
    /**
     * Uppercasing makes entries compare equal to the uppercase form verifySignature builds.
     */
    private static void addCertificatedSignatureMD5(String md5String) {
        gKnownSignatures.add(md5String.toUpperCase(Locale.US));
    }


    private static final String PREF_NAME = "pidauthstateshareprovider";

    /**
     * setSharedValue stamps this key with milliseconds since the epoch; queryPrefer compares it to
     * pick the newest copy.
     */
    static final String KEYNAME_UPDATETIME = "__UPDATE_TIME__";

    /**
     * Integers are widened to long and doubles narrowed to float; other types such as byte arrays,
     * booleans or nulls are skipped without notice. Keys missing from putValues keep their stored
     * values. The update time is written after the loop, so with newUpdateTime true it overrides
     * any __UPDATE_TIME__ in putValues. apply writes to disk in the background, while the
     * in-memory preferences change at once.
     */
    public static void setSharedValue(Context applicationContext, ContentValues putValues, boolean newUpdateTime) {
        synchronized (PIDAuthStateShareProvider.class) {
            SharedPreferences.Editor pref = applicationContext.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();

            for (String key : putValues.keySet()) {
                Object value = putValues.get(key);
                if (value instanceof String) {
                    pref.putString(key, (String) value);
                }
                else if (value instanceof Integer) {
                    pref.putLong(key, (Integer) value);
                } else if (value instanceof Long) {
                    pref.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    pref.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    pref.putFloat(key, (float) (double) (Double) value);
                }
            }

            if (newUpdateTime) {
                pref.putLong(KEYNAME_UPDATETIME, System.currentTimeMillis());
            }
            pref.apply();
        }
    }

    /**
     * Reads the whole preference map for one key and returns defaultValue when the key is absent.
     * The cast to T is unchecked, so asking for the wrong type fails where the caller uses the
     * value, not here. It holds the same class lock that getSharedValues then re-enters.
     */
    public synchronized static<T> T getSharedValue(Context applicationContext, String key, T defaultValue) {
        ContentValues contentValues = getSharedValues(applicationContext);
        if (contentValues.get(key) == null) {
            return defaultValue;
        } else {
            return (T)contentValues.get(key);
        }
    }

    @NonNull
    static ContentValues getSharedValues(Context applicationContext) {
        synchronized (PIDAuthStateShareProvider.class) {
            ContentValues contentValues = new ContentValues();
            SharedPreferences pref = applicationContext.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            try {
                for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                    try {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        if (value instanceof String) {
                            contentValues.put(key, (String) value);
                        } else if (value instanceof Integer) {
                            contentValues.put(key, (Long) value);
                        } else if (value instanceof Long) {
                            contentValues.put(key, (Long) value);
                        } else if (value instanceof Float) {
                            contentValues.put(key, (Float) value);
                        } else if (value instanceof Double) {
                            contentValues.put(key, (Float) value);
                        }
                    } catch(Exception e2) {
                        Log.e(TAG, "", e2);
                    }

                }
            } catch(Exception e) {
                Log.e(TAG, "", e);
            }
            return contentValues;
        }
    }




    /**
     * E.g. com.example.app gives com.example.app.pidassp.
     */
    private static String getPIDASSPAuthorityFromPkgName(String pkgName) {
        return pkgName + ".pidassp";
    }



    /**
     * Lists activities that answer the PIDASSP action. This app is skipped, compared ignoring
     * case, and so is any package whose certificate fails verifySignature.
     */
    private static List<ResolveInfo> getPIDCertificatedPkgInfos(Context applicationContext) {
        List<ResolveInfo> rtv = new ArrayList<ResolveInfo>();


        Intent intent = new Intent(ACTION_PIDASSP_SHAREDDATA);
        PackageManager pm = applicationContext.getApplicationContext().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        String selfPkgName = applicationContext.getPackageName();

        for (ResolveInfo riInfo : apps) {
            String pkgName = riInfo.activityInfo.packageName;

            // 자기자신은 등록되지 않는다.
            if (selfPkgName.equalsIgnoreCase(pkgName)) {
                continue;
            }

            if (verifySignature(applicationContext, pkgName)) {
                rtv.add(riInfo);
            } else {
                Log.e(TAG, "Not certificated unknown package : " + pkgName);
            }
        }

        return rtv;

    }

    /**
     * From Android P it reads the current signers from signingInfo, and before that the legacy
     * signatures field. A lookup failure, such as an unknown package, is logged and yields an
     * empty array.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static Signature[] getSignatures(Context applicationContext, String packageName) {
        Signature[] signatures = new Signature[0];
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
        } catch(Exception e) {
            Log.e(TAG, "", e);
        }
        return signatures;
    }


    /**
     * 서명을 검사한다. 같은 서명을 쓰거나 공식 키로 만들었거나를 검사한다.
     */
    private static boolean verifySignature(Context applicationContext, String packageName_0) {

        try {
            // The first path passes when the other package has exactly one signer and it equals
            // this app's first signer; a package with several signers can pass only through the
            // fingerprint list below.
            Signature[] sigsDst = getSignatures(applicationContext, packageName_0);
            Signature[] sigsSrc = getSignatures(applicationContext, applicationContext.getPackageName());

            if (sigsDst != null && sigsSrc != null) {
                if (sigsDst.length == 1) {
                    if (sigsDst[0].equals(sigsSrc[0])) {
                        return true;
                    }
                }
            }



            if (sigsDst != null) {
                for (Signature sig : sigsDst) {
                    // Each signer certificate is hashed on its own, and a single listed
                    // fingerprint is enough to accept the package.
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(sig.toByteArray());
                    final byte[] byteArray = messageDigest.digest();
                    String value = "";
                    // Writes the 16 digest bytes as two-digit hex joined by colons and pads a
                    // single digit with 0, e.g. bytes 0x05, 0xAB give 05:ab and, after
                    // uppercasing, 05:AB, the form kept in gKnownSignatures.
                    for (int index = 0; index < byteArray.length; index++) {
                        if (index != 0) {
                            value += ":";
                        }
                        String two = Integer.toHexString(byteArray[index] & 0xFF);
                        if (two.length() == 1) {
                            value += "0";
                        }
                        value += two;
                    }
                    String md5 = value.toUpperCase(Locale.US);

                    if (gKnownSignatures.contains(md5)) {
                        return true;
                    }
                }
            }

        } catch(Exception e) {
            Log.e(TAG, "", e);
        }


        return false;
    }


    /**
     * Reads column 0 as the key and column 1 as the value and keeps the column's storage type; a
     * null cell goes through getString and stores a null value. A later row with the same key
     * overwrites an earlier one. A null cursor gives an empty result, and closing the cursor is
     * left to the caller.
     */
    private static ContentValues cursorToContentValues(Cursor cursor) {


        ContentValues rtv = new ContentValues();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);

                int type = cursor.getType(1);
                switch (type) {

                    case Cursor.FIELD_TYPE_INTEGER: { // Long > Integer
                        rtv.put(key, cursor.getLong(1));
                    } break;
                    case Cursor.FIELD_TYPE_FLOAT: { // Float
                        rtv.put(key, cursor.getFloat(1));
                    } break;
                    case Cursor.FIELD_TYPE_BLOB: { // blob byte []
                        rtv.put(key, cursor.getBlob(1));
                    } break;
                    case Cursor.FIELD_TYPE_STRING: // String
                    default: { // null 포함
                        rtv.put(key, cursor.getString(1));
                    } break;

                }
            }
        }
        return rtv;
    }

    /**
     * toMap keeps only key and value; when items share a key, the later one in list order wins.
     */
    public static class QueryResultItemList extends ArrayList<QueryResultItem>
    {
        public Map<String, String> toMap() {
            HashMap<String, String> rtv = new HashMap<String, String>();
            for (QueryResultItem item : this) {
                rtv.put(item.key, item.value);
            }
            return rtv;
        }
    }

    public static class QueryResultItem {
        final String pkgName;
        final String key;
        final String value;

        public QueryResultItem(String pkgName, String key, String value) {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    };

    // 전체 값을 흡수해서 최신값을 가져온다.
    @Nullable
    public static ContentValues queryPrefer(Context context) {

        // Stays null when no peer returns a cursor, which is the nullable result callers must
        // handle.
        ContentValues rootContentValues = null;

        List<ResolveInfo> pkgInfos = getPIDCertificatedPkgInfos(context);
        // randomize
        Collections.shuffle(pkgInfos);


        // Caps the read at three responding providers. Peers that return null or throw don't
        // count, so more than three packages may be tried, and the shuffle above changes which
        // peers are read from call to call.
        int maxCheck = Math.min(pkgInfos.size(), 3);


        int contentProviderCount = 0;
        // Starting below zero lets the first responding copy win even when it has no update time,
        // since that counts as 0.
        long maxCookie = -1;



        for (ResolveInfo riInfo : pkgInfos) {

            String uriStr = "content://" + getPIDASSPAuthorityFromPkgName(riInfo.activityInfo.packageName) + "/" + SUBPATH_KEYVALUE_V1;
            Cursor cursor = null;
            try {

                cursor = context.getContentResolver().query(Uri.parse(uriStr), null, null, null, null);
                // query 의 결과는 NULL 이거나 result view<list> 가 반환된다.
                if (cursor != null) {
                    contentProviderCount++;

                    ContentValues aContentValues = cursorToContentValues(cursor);

                    // E.g. peers with times 100, none and 250 give cookies 100, 0 and 250, so the
                    // 250 copy is kept; with equal times the first seen stays, because the test is
                    // strictly greater.
                    long cookie = 0;
                    if (aContentValues.getAsLong(KEYNAME_UPDATETIME) != null) {
                        cookie = aContentValues.getAsLong(KEYNAME_UPDATETIME);
                    }
                    if (cookie > maxCookie) {
                        maxCookie = cookie;
                        rootContentValues = aContentValues;
                    }
                }


            }
            catch(Throwable e) {
                Log.e(TAG, "", e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // 응답한 provider 3개까지만 조회한다.
            if (contentProviderCount >= maxCheck) {
                break;
            }
        }


        return rootContentValues;
    }

    /**
     * Inserts the same values into each verified peer's provider, one at a time. A failure is
     * logged without stopping the rest, and callers can't tell which peers accepted. Peers store
     * the values without a new update time, so any __UPDATE_TIME__ the caller includes is kept as
     * sent.
     */
    static void updateToAll(Context context, ContentValues contentValues) {

        List<ResolveInfo> pkgInfos = getPIDCertificatedPkgInfos(context);

        for (ResolveInfo riInfo : pkgInfos) {

            String uriStr = "content://" + getPIDASSPAuthorityFromPkgName(riInfo.activityInfo.packageName) + "/" + SUBPATH_KEYVALUE_V1;
            try {
                context.getContentResolver().insert(Uri.parse(uriStr), contentValues);
            }
            catch(Throwable e) {
                Log.e(TAG, "", e);
            }
        }
    }


}
