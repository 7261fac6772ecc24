/*
 * Wraps one private SharedPreferences file in typed getters and setters. Each setter writes
 * asynchronously with apply, and each getter returns a fixed default when the key is absent.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

internal class Pref(
    private val context: Context
) {
    /**
     * Exposed so the cache layer can reuse this Gson instance for its JSON values.
     */
    val gson = Gson()

    /**
     * Uses the application context so that holding this object does not keep an activity alive.
     */
    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun setString(key: String, value: String?) {
        pref.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? {
        return pref.getString(key, null)
    }

    fun setInt(key: String, value: Int) {
        pref.edit().putInt(key, value).apply()
    }

    fun getInt(key: String?): Int {
        // Returns -1 when the key is missing, so a stored -1 cannot be told apart from no value.
        return pref.getInt(key, -1)
    }

    fun setBoolean(key: String, value: Boolean) {
        pref.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String): Boolean {
        return pref.getBoolean(key, false)
    }

    fun setLong(key: String?, value: Long) {
        pref.edit().putLong(key, value).apply()
    }

    fun getLong(key: String): Long {
        return pref.getLong(key, -1)
    }

    fun remove(key: String) {
        pref.edit().remove(key).apply()
    }

    /**
     * Removes the key when the receiver is null, and otherwise runs onNotNull.
     */
    fun Any?.removeIfNull(key: String, onNotNull: () -> Unit) {
        if (this == null) {
            remove(key)
        } else {
            onNotNull()
        }
    }

    companion object {
        private const val NAME = "kr.co.sysavan.android_membership"
    }
}
