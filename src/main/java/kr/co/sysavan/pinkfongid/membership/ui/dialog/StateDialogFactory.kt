/*
 * Shows an Android AlertDialog chosen by a State value and reports the user's button choice back
 * through an optional callback as a Case. The show method is the entry point. In test mode it
 * first toasts the raw state. A when then sends the six HTTP states to a close/retry dialog and
 * UNKNOWN_HOST and RETRY_OVER to confirm-only dialogs. DEVELOPER_ERROR gets only a toast, and
 * every other state gets a generic close/retry dialog. Each dialog is non-cancelable, so pressing
 * a button is the only way to close it.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * state 의 값에 따라 다른 안내를 보여주는 다이얼로그를 생성한다.
 */
object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {

    /**
     * Button outcome passed to the callback: Confirm comes from single-button dialogs, Cancel from
     * Close and Retry from Retry.
     */
    enum class Case {
        Confirm, Cancel, Retry
    }

    /**
     * When callback is null, the buttons still dismiss the dialog but no Case is reported.
     */
    data class Params(
        override val context: Context,
        val state: State,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params

    override fun show(params: Params) {
        // This toast comes before the when, so in test mode a dialog state shows both the toast
        // and the dialog.
        if (MembershipManager.isTest()) toast(params.context, params.state.toString())

        when (params.state) {
            State.HTTP_BAD_REQUEST, State.HTTP_UNAUTHORIZED, State.HTTP_FORBIDDEN,
            State.HTTP_NOT_FOUND, State.HTTP_REQUEST_TIMEOUT, State.HTTP_SERVER_ERROR -> {
                createServerErrorDialog(params)
            }

            State.UNKNOWN_HOST -> {
                createUnknownHostDialog(params)
            }

            State.RETRY_OVER -> {
                createRetryOverDialog(params)
            }

            // No dialog is built for DEVELOPER_ERROR, so the callback is never invoked and a
            // caller waiting for a Case gets none.
            State.DEVELOPER_ERROR -> {
                toast(
                    params.context,
                    if (MembershipManager.isTest()) "State dialog error. ${params.state}"
                    else getString(params.context, R.string.membership_http_server_error)
                )
            }
            else -> {
                createEtcErrorDialog(params)
            }
        }
    }

    /**
     * 서버 오류인 경우에 대한 다이얼로그를 생성한다.
     * 400번대와 500번대의 오류들 중 아래 열거의 에러들이 해당된다
     * 400 HTTP_BAD_REQUEST
     * 401 HTTP_UNAUTHORIZED
     * 403 HTTP_FORBIDDEN
     * 404 HTTP_NOT_FOUND
     * 408 HTTP_REQUEST_TIMEOUT
     * 500 HTTP_SERVER_ERROR
     *
     * @param params
     */
    private fun createServerErrorDialog(params: Params) {
        // Close reports Cancel and Retry reports Retry, and each invokes the callback before
        // dismissing.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { di, _ ->
                params.callback?.invoke(Case.Cancel)
                di.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { di, _ ->
                params.callback?.invoke(Case.Retry)
                di.dismiss()
            }.setCancelable(false).create()
        dialog.showAndHideSystemUI()
    }

    /**
     * 인터넷 연결안될때 다이얼로그 생성한다.
     *
     * @param params
     */
    private fun createUnknownHostDialog(params: Params) {
        // With only one button, the callback can only ever receive Confirm from this dialog.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { di, _ ->
                params.callback?.invoke(Case.Confirm)
                di.dismiss()
            }.setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * 재 시도 횟수를 모두 소진 했을때 다이얼로그 생성한다.
     *
     * @param params
     */
    private fun createRetryOverDialog(params: Params) {
        // Built like the unknown-host dialog, differing only in its message, so it also reports
        // Confirm only.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { di, _ ->
                params.callback?.invoke(Case.Confirm)
                di.dismiss()
            }.setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * 기타 오류에 대한 다이얼로그를 생성한다.
     *
     * @param params
     */
    private fun createEtcErrorDialog(params: Params) {
        // This dialog has the same buttons and outcomes as the server error dialog but uses the
        // sync error message, and it is reached for any state the when does not list.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_sync_error)
            .setNegativeButton(R.string.membership_close) { di, _ ->
                params.callback?.invoke(Case.Cancel)
                di.dismiss()
            }.setPositiveButton(R.string.membership_retry) { di, _ ->
                params.callback?.invoke(Case.Retry)
                di.dismiss()
            }.setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }
}
