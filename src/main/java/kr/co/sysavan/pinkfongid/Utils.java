/*
 * Static helpers used across the sign-in code. They read a UTF-8 stream into a string, close
 * streams while ignoring errors, and decode a base64url JWT section into JSON. Others post work to
 * the main thread, clear web view cookies in the way each API level needs, and derive UTM source
 * and medium labels from a package-style string. A nested activity finishes as soon as it opens.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    private static final int INITIAL_READ_BUFFER_SIZE = 1024;

    private Utils() {
        throw new IllegalStateException("This type is not intended to be instantiated");
    }

    public static String readInputStream(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("Input stream must not be null");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

        char[] readBuffer = new char[INITIAL_READ_BUFFER_SIZE];
        StringBuilder result = new StringBuilder();
        int readCount;
        // Reads in chunks until the end of the stream, appending only the characters actually read
        // each time.
        while ((readCount = reader.read(readBuffer)) != -1) {
            result.append(readBuffer, 0, readCount);
        }
        return result.toString();
    }

    public static void closeQuietly(InputStream toClose) {
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static JSONObject parseJwtSection(String section) throws JSONException {
        // URL_SAFE decodes the - and _ alphabet that JWT sections use. The bytes become a string
        // in the platform default charset.
        byte[] sectionAsBytes = Base64.decode(section, Base64.URL_SAFE);
        String sectionAsString = new String(sectionAsBytes);
        return new JSONObject(sectionAsString);
    }

    public static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Runnables are queued on the main looper and run later in posting order, never
            // inline.
            handler.post(runnable);
        }
    }

    /**
     * Finishes as soon as it is created and reports RESULT_CANCELED to whoever started it.
     */
    public static class TemoFailAcitivty extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public static void clearCookies(Activity context, String url) {
        Uri uri = Uri.parse(url);
        String cookieString = uri.getScheme() + "://" + uri.getHost();

        CookieSyncManager cookieSyncMngr = null;
        // Before Lollipop, cookie changes go through CookieSyncManager, which must be created and
        // started before the removals and synced after them. Newer versions remove cookies
        // asynchronously and flush them to storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        } else {
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeExpiredCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Strips the first matching prefix, then cuts the string at _android. For example,
     * kr.co.sysavan.foo_android_free becomes foo. A string with no matching prefix keeps its
     * beginning.
     */
    public static String getUTMSource(String str) {
        String[] prefixes = new String[] {
                "books.example",
                "com.ssbooks.",
                "studio.example",
                "kr.co.sysavan.",
                "kr.co.smartsudy.",
        };
        for (String prefix: prefixes) {
            if (str.startsWith(prefix)) {
                str = str.substring(prefix.length());
                break;
            }
        }
        int i = str.indexOf("_android");
        if (i != -1) {
            str = str.substring(0, i);
        }
        return str;
    }

    /**
     * The googlemarket and googleplay check runs before the amazon check, so a string containing
     * both gives app_googleplay. A string matching neither gives app_androidUnknown.
     */
    public static String getUTMMedium(String str) {
        String utm_medium;
        if (str.contains("googlemarket") || str.contains("googleplay")) {
            utm_medium = "googleplay";
        }
        else if (str.contains("amazon")) {
            utm_medium = "amazon";
        }
        else {
            utm_medium = "androidUnknown";
        }
        return "app_" + utm_medium;
    }
}
