/*
 * Models a Gson-mapped notice entry whose status defaults to live.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kr.co.sysavan.pinkfongid.membership.R

data class Notice(
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("description") val description: String,
    @Expose @SerializedName("latest_update_date") val latestUpdate: String,
    @Expose @SerializedName("seq") val sequence: Int,
    @Expose @SerializedName("status") val status: String = "live"
) {
    companion object {
        /**
         * Uses the Context only to resolve two string resources. The returned list always holds
         * exactly one notice, with an empty update date and sequence 0.
         */
        fun makeDefault(context: Context): List<Notice> = listOf(
            Notice(
                title = context.getString(R.string.default_notice_title_1_for_interactive),
                description = context.getString(R.string.default_notice_desc_1_for_interactive),
                latestUpdate = "",
                sequence = 0
            )
        )
    }
}
