/*
 * Builds HTTP request header maps from a shared default set plus an optional per-instance bearer
 * token. fillDefault must run before any Headers is created, because each instance copies the
 * defaults when it is constructed, and later refills leave existing maps unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

data class Headers(
  val accessToken: String? = null
) {

  companion object {
    const val AUTHORIZATION = "Authorization"

    const val APP_VER = "pfm-app_ver"
    const val PKG_NAME = "pfm-app_pkg_name"
    const val LANG = "pfm-lang"
    const val COUNTRY = "pfm-country"
    const val TIMEZONE = "pfm-timezone"
    const val OS = "pfm-os"
    const val OS_VER = "pfm-os_ver"

    private val defaultHeaders: MutableMap<String, String> = mutableMapOf()

    fun fillDefault(pkgInfo: PackageInfo) {
      defaultHeaders.clear()
      // The app version keeps the first two dotted parts as a float, so "2.10.3" becomes "2.1". A
      // versionName that is not numeric makes toFloat throw.
      defaultHeaders.putAll(mapOf(
        APP_VER to pkgInfo.versionName.split('.').take(2).joinToString(".").toFloat().toString(),
        PKG_NAME to pkgInfo.packageName,
        LANG to Locale.getDefault().language,
        COUNTRY to Locale.getDefault().country,
        TIMEZONE to timeZoneOffset.toString(),
        OS to "android",
        OS_VER to Build.VERSION.SDK_INT.toFloat().toString()
      ))
    }

    private val timeZoneOffset: Int
      get() {
        val timeZone = TimeZone.getDefault()
        val cal = GregorianCalendar.getInstance(timeZone)
        val offsetMillis = timeZone.getOffset(cal.timeInMillis)
        // Integer division drops partial hours, so an offset of +5:30 yields 5.
        return offsetMillis / (60 * 60 * 1000)
      }
  }

  val headerMap: Map<String, String>

  init {
    val map = HashMap(defaultHeaders)
    if (accessToken != null) {
      map[AUTHORIZATION] = "Bearer $accessToken"
    }
    this.headerMap = map
  }
}
