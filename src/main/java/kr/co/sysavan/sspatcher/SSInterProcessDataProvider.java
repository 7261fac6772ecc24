/*
 * Shares string key-value pairs and registered files between packages through content providers.
 * Values written by setSharedValue go into a private preference file and are served by the nested
 * SSContentProviderImpl at the authority <package>.ssipdp, which also opens files that
 * setSharedFile recorded in a second preference file. On the reading side,
 * getSSIPCSupportedPkgInfos finds other packages with an activity for a given action and keeps
 * those whose signing-certificate MD5 fingerprint is in the static gSignatures set. queryAll,
 * queryByKey and queryTestMode then query each kept package's provider through queryRaw and read
 * its k and v columns. The static methods that touch shared values all lock on the class object.
 */
package kr.co.sysavan.sspatcher;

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
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SSInterProcessDataProvider {
	private static final String TAG = "sspacther_ssipdp";
	
	
	
	/**
	 * Opened through the application context by every shared-value method, so they all see one
	 * store whichever Context the caller passes.
	 */
	private static final String PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider";

	/**
	 * apply() updates the in-memory map at once and writes to disk in the background, so this
	 * returns before persistence finishes; a null value removes the key rather than storing null.
	 */
	public synchronized static void setSharedValue(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public synchronized static String getSharedValue(Context context, String key) {
		return getSharedValue(context, key, null);
	}
	
	public synchronized static String getSharedValue(Context context, String key, String defaultValue) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}
	
	/**
	 * Builds a fresh copy of every stored pair for the provider's query. It holds the same class
	 * lock as the synchronized static methods, so it does not run while they hold it in this
	 * process; a failure outside the per-entry step returns whatever was copied so far.
	 */
	static Map<String, String> getSharedValues(Context context) {
		synchronized(SSInterProcessDataProvider.class) {
			Map<String, String> retval = new HashMap<String, String>();
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE);
			try {
				Map<String, ?> all = sp.getAll();
				for (Map.Entry<String, ?> entry : all.entrySet()) {
					try {
						// The cast throws ClassCastException for a non-String value such as an
						// Integer, and only that entry is dropped.
						retval.put(entry.getKey(), (String)entry.getValue());
					} catch(Exception e) {
						Log.e(TAG, "", e);
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "", e);
			}
			return retval;	
		}
	}
	
	public final static class FilterActivity extends Activity {
	}

	/**
	 * Serves this app's shared values at <package>.ssipdp/ss_keyvalue_v1[/key] and the files
	 * registered by setSharedFile at <package>.ssipdp/ss_sharedfile_v1/<path>.
	 */
	public static final class SSContentProviderImpl extends ContentProvider {

		private static final int URIMATCHCODE_KEYVALUE_V1_ALL = 1;
		private static final int URIMATCHCODE_KEYVALUE_V1_KEY = 2;
		private static final int URIMATCHCODE_SHAREDFILE_V1 = 3;

		private int getUriMatchCode(Uri uri) {
			if (getSSIPDPSharedDataAuthority(getContext().getPackageName()).equalsIgnoreCase(uri.getAuthority())) {
				List<String> segments = uri.getPathSegments();
				if (segments.size() == 1 && SUBPATH_KEYVALUE_V1.equals(segments.get(0))) {
					return URIMATCHCODE_KEYVALUE_V1_ALL;
				}
				if (segments.size() == 2 && SUBPATH_KEYVALUE_V1.equals(segments.get(0))) {
					return URIMATCHCODE_KEYVALUE_V1_KEY;
				}
				if (segments.size() > 1 && SUBPATH_SHAREDFILE_V1.equals(segments.get(0))) {
					return URIMATCHCODE_SHAREDFILE_V1;
				}
			}
			return -1;
		}

		/**
		 * Nothing to set up, since every call reads SharedPreferences afresh.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection and sortOrder are ignored and the cursor always has columns k and
		 * v; unmatched URIs, shared-file ones included, return null. Rows follow HashMap order,
		 * not insertion order.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			int uriMatchCode = getUriMatchCode(uri);
			if (uriMatchCode == URIMATCHCODE_KEYVALUE_V1_ALL || uriMatchCode == URIMATCHCODE_KEYVALUE_V1_KEY) {
				MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);
				Map<String, String> sharedValues = getSharedValues(getContext());
				// getLastPathSegment returns the decoded segment, so a key sent as a%20b is
				// compared as "a b"; map keys are unique, so this case yields one row, or an empty
				// cursor when the key is absent.
				String onlyKey = uriMatchCode == URIMATCHCODE_KEYVALUE_V1_KEY ? uri.getLastPathSegment() : null;
				for (Map.Entry<String, String> entry : sharedValues.entrySet()) {
					if (onlyKey == null || onlyKey.equals(entry.getKey())) {
						cursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
					}
				}
				return cursor;
			}
			return null;
		}

		/**
		 * Ignores mode and always opens read-only, and only for paths that setSharedFile
		 * registered; the stored JSON is not read, the key's presence is the whole check.
		 */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (getUriMatchCode(uri) == URIMATCHCODE_SHAREDFILE_V1) {
				// getPath() is decoded and starts with a slash, so dropping the 17 characters of
				// "/ss_sharedfile_v1" turns "/ss_sharedfile_v1/data/x.txt" into "/data/x.txt", the
				// canonical path setSharedFile used as the key.
				String canonicalPath = uri.getPath().substring(SUBPATH_SHAREDFILE_V1.length() + 1);
				SharedPreferences sp = getContext().getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE);
				if (sp.contains(canonicalPath)) {
					return ParcelFileDescriptor.open(new File(canonicalPath), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
			throw new FileNotFoundException(uri.toString());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Through this interface the provider is read-only: insert returns null and delete and
		 * update report zero rows, so data changes only via setSharedValue and setSharedFile.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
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

	// SharedFile stuff
	private static final String PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile";
	
	public synchronized static Uri setSharedFile(Context context, File file) {
		Uri retval = null;
		if (file.exists() && file.isDirectory() == false) {
			try {
				
				// Resolving .. and symbolic links gives one key per real file, the same string
				// openFile later recovers from the URI.
				String canonicalPath = file.getCanonicalPath();
				SharedPreferences.Editor edit = context.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE).edit();
				JSONObject joItem = new JSONObject();
				joItem.put("reg_time", System.currentTimeMillis());
				edit.putString(canonicalPath, joItem.toString());
				
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("content");
				builder.authority(getSSIPDPSharedDataAuthority(context.getPackageName()));
				builder.appendPath(SUBPATH_SHAREDFILE_V1);
				canonicalPath = Uri.encode(canonicalPath, "/");
				// appendEncodedPath adds its own separator after ss_sharedfile_v1, so a leading
				// slash kept here would make openFile recover "//data/x.txt", which matches no
				// stored key.
				if (canonicalPath.startsWith("/")) {
					canonicalPath = canonicalPath.substring(1);
				}
				builder.appendEncodedPath(canonicalPath);
				
				retval = builder.build();
				
				// Committed only after the URI is built, so a failure above leaves no
				// registration; commit() writes synchronously, so the entry is persisted before
				// the URI is returned.
				edit.commit();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return retval;
	}
	

	/**
	 * Allow-set of uppercase colon-separated MD5 fingerprints in the format
	 * getPackageSignatureFingerPrint produces; filled only by the static block below and only read
	 * afterwards.
	 */
	private final static HashSet<String> gSignatures = new HashSet<String>();
	
	static {
		// Must stay below the gSignatures declaration: static initializers run in textual order,
		// and the set would still be null here otherwise.
		addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
		addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
		addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
		addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
		addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
		addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
		addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
		addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
		addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
		
		
	}

	/**
	 * Locale.US keeps the uppercasing independent of the device locale, so entries match computed
	 * fingerprints.
	 */
	private static void addCertificatedSignatureMD5(String colonHex) {
		gSignatures.add(colonHex.toUpperCase(Locale.US));
	}
	
	
	
	/**
	 * Action for general key-value discovery; the test-mode action below is used only by
	 * queryTestMode.
	 */
	private static final String ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP";
	private static final String ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE";
	
	/**
	 * Used both by the provider's matching and by the client URIs, so every package on both sides
	 * must use the same values.
	 */
	static final String SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1";
	static final String SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1";
	
	

	static String getSSIPDPSharedDataAuthority(String packageName) {
		return packageName + ".ssipdp";
	}

	static List<ResolveInfo> getSSIPCSupportedPkgInfos(Context context) {
		return getSSIPCSupportedPkgInfos(context, ACTION_SSIPDP_SHAREDDATA);
	}

	/**
	 * Resolves every activity handling the action, skips this app's own package (compared ignoring
	 * case) and keeps only entries whose package fingerprint is in gSignatures, logging the rest.
	 * Callers use only activityInfo.packageName from the results.
	 */
	static List<ResolveInfo> getSSIPCSupportedPkgInfos(Context context, String action) {
		List<ResolveInfo> retval = new ArrayList<ResolveInfo>();
		
		Intent intent = new Intent(action);
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		
		final boolean checkSignature = true;
		Log.i(TAG, "Use check signature : " + checkSignature);
		String myPackagePkg = context.getPackageName();
		
		for(ResolveInfo resolveInfo : resolveInfos) {
			String curPkg = resolveInfo.activityInfo.packageName;
			
			if (myPackagePkg.equalsIgnoreCase(curPkg)) {
				// Skip self.
				continue;
			}
			
			// An unknown package or any lookup error yields an empty fingerprint, which matches no
			// entry.
			String sigFingerPrint = getPackageSignatureFingerPrint(context, curPkg);
			if (gSignatures.contains(sigFingerPrint)) {
				retval.add(resolveInfo);
			} else {
				Log.e(TAG, "Not certificated unknown package : " + curPkg + " " + sigFingerPrint);
			}
		}
		
		return retval;
	}
	
	private static Cursor queryRaw(Context context, String pkg, String path, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		String authority = SSInterProcessDataProvider.getSSIPDPSharedDataAuthority(pkg);
		if (TextUtils.isEmpty(path)) {
			path = "";
		} else {
			path = "/" + path;
		}
		String uriStr = "content://" + authority + path;
		
		Uri uri = Uri.parse(uriStr);
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);
	}
	
	
	
	/**
	 * Hashes the first signing certificate's bytes with MD5, writes the 16 digest bytes as
	 * two-digit hex pairs joined by colons and uppercases the result, e.g. bytes 0x0A, 0xFF begin
	 * 0A:FF; a full fingerprint has 47 characters. Any exception returns the empty string.
	 */
	static String getPackageSignatureFingerPrint(Context context, String pkgName) {
		String retval = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			Signature sig = packageInfo.signatures[0];
			byte[] cert = sig.toByteArray();

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(cert);
			byte[] digest = md.digest();

			for (int i = 0; i < digest.length; i++) {
				if (i != 0)
					retval += ":";
				// Masking turns a negative byte such as -1 into 255, so toHexString gives ff
				// rather than ffffffff; the check below pads 0x0A from a to 0a.
				int b = digest[i] & 0xff;
				String hex = Integer.toHexString(b);
				
				if (hex.length() == 1)
					retval += "0";
				retval += hex;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return retval.toUpperCase(Locale.US);
	}
	
	/**
	 * Column order is part of the contract: readers take the key at index 0 and the value at index
	 * 1.
	 */
	final static String[] COLUMN_NAMES_KEYVALUE_V1 = new String[] { "k", "v" };
	
	/**
	 * Appends one item per row tagged with its source package, then closes the cursor; a null
	 * cursor, as ContentResolver returns for an unknown provider, adds nothing.
	 */
	private static void _CursorToItemList(Cursor cursor, String packageName, QueryResultItemList retvalList) {
		if (cursor != null) {
			while(cursor.moveToNext()) {
				int index = 0;
				// Arguments are evaluated left to right, so the two index++ reads take column 0 as
				// key and column 1 as value.
				retvalList.add(
						new QueryResultItem(packageName, cursor.getString(index++), cursor.getString(index++)));
			}
			cursor.close();
		}
	}
	
	public static class QueryResultItem {
		public final String pkgName;
		public final String key;
		public final String value;

		public QueryResultItem(String pkgName, String key, String value) {
			this.pkgName = pkgName;
			this.key = key;
			this.value = value;
		}
	}

	public static class QueryResultItemList extends ArrayList<QueryResultItem> {
		/**
		 * Package names are dropped; when two packages return the same key the later item wins,
		 * e.g. a=1 from p1 then a=2 from p2 gives {a=2}.
		 */
		public Map<String, String> toMap() {
			Map<String, String> map = new HashMap<String, String>();
			for(QueryResultItem item : this) {
				map.put(item.key, item.value);
			}
			return map;
		}
	}

	/**
	 * Collects every pair from each allowed package other than this one, in resolution order.
	 */
	public
	static QueryResultItemList queryAll(Context context) {
		List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
		
		QueryResultItemList retvalList = new QueryResultItemList();
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkg = resolveInfo.activityInfo.packageName;
			Cursor cursor = queryRaw(context, pkg, SUBPATH_KEYVALUE_V1, null, null, null, null);
			_CursorToItemList(cursor, pkg, retvalList);
		}
		return retvalList;
	}
	
	
	/**
	 * The key goes unencoded into the URI path, so it must not contain slashes or other
	 * URI-reserved characters, or the provider sees a different path.
	 */
	public
	static QueryResultItemList queryByKey(Context context, String key) {
		List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
		
		QueryResultItemList retvalList = new QueryResultItemList();
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkg = resolveInfo.activityInfo.packageName;
			Cursor cursor = queryRaw(context, pkg, SUBPATH_KEYVALUE_V1+"/"+key, null, null, null, null);
			_CursorToItemList(cursor, pkg, retvalList);
		}
		
		return retvalList;
	}
	
	/**
	 * Returns false when no package found through the test-mode action reports the key.
	 */
	static boolean queryTestMode(Context context) {
		boolean retval = false;
		
		try {
			String key = SSTestMode.SHAREDDATA_KEY_TEST_MODE;
			
			List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context, ACTION_SSTESTMODE_SHAREDDATA);
			
			for (ResolveInfo resolveInfo : resolveInfos) {
				String pkg = resolveInfo.activityInfo.packageName;
				Cursor cursor = queryRaw(context, pkg, SUBPATH_KEYVALUE_V1+"/"+key, null, null, null, null);
				
				if (cursor != null) {
					while(cursor.moveToNext()) {
						String key_ = cursor.getString(0);
						// parseBoolean is true only for "true" in any letter case; null or other
						// text is false.
						boolean value_ = Boolean.parseBoolean(cursor.getString(1));
						
						if (SSTestMode.SHAREDDATA_KEY_TEST_MODE.equals(key_) ) {
							retval = value_;
							// The break ends only this cursor's scan; later packages are still
							// queried and can overwrite retval, so the last package reporting the
							// key decides.
							break;
						}
					}
					cursor.close();
				}
			}
			
		} catch(Exception e) {
			// An exception ends the whole scan and returns whatever retval held at that point.
			Log.e(TAG, "", e);
		}
		
		return retval;
	}
}
