/*
 * Small Android helpers for toasts, sizes, strings, view-model owners, coroutines and the
 * clipboard. Several are extension functions paired with a plain top-level function that Java can
 * call. Each pair needs its own JVM name, because an extension and a top-level function with the
 * same receiver and parameters compile to the same static method.
 */
package kr.co.sysavan.pinkfongid.membership.util

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.os.PersistableBundle
import android.view.View
import android.widget.Toast

import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Context
//---------------------------------------------------------------------------------------------(s)
fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/**
 * Takes a string resource id rather than a string, so the overload is picked by the argument type.
 */
fun Context.toast(@StringRes res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

/**
 * Without this name the function would have the same JVM signature as Context.toast(String) above,
 * and the file would not compile.
 */
@JvmName("toastTo")
fun toast(context: Context, msg: String) = context.toast(msg)
//---------------------------------------------------------------------------------------------(e)

// View
//---------------------------------------------------------------------------------------------(s)
fun View.toDp(value: Int): Int {
    // Truncates toward zero: with density 2.75 and value 3, 8.25 becomes 8.
    val density = this.resources.displayMetrics.density
    return (density * value).toInt()
}

fun View.getDimens(@DimenRes dimenResId: Int): Float {

    val resources: Resources = this.resources
    // Returns the dimension already converted to pixels for the current display, as a float that
    // is not rounded.
    return resources.getDimension(dimenResId)
}

/**
 * Gets a distinct JVM name because it has the same static signature as View.getDimens.
 */
@JvmName("getDimensOf")
fun getDimens(view: View, @DimenRes dimenResId: Int): Float = view.getDimens(dimenResId)
//---------------------------------------------------------------------------------------------(e)

// context
//---------------------------------------------------------------------------------------------(s)
fun Context.getString(@StringRes strResId: Int): String = this.getString(strResId)

/**
 * Gets a distinct JVM name because it has the same static signature as the Context.getString
 * extension.
 */
@JvmName("getStringOf")
fun getString(context: Context, @StringRes strResId: Int): String = context.getString(strResId)
//---------------------------------------------------------------------------------------------(e)


// Fragment
//---------------------------------------------------------------------------------------------(s)
internal fun Fragment.getViewModelStoreOwner(): ViewModelStoreOwner {
    // While the fragment is attached, the owner is its activity, so view models are shared across
    // that activity.
    return try {
        this.requireActivity()
    } catch (e: Exception) {
        // requireActivity throws when the fragment is not attached; the fragment then becomes the
        // owner, and view models are scoped to it alone.
        this
    }
}

/**
 * Gets a distinct JVM name because it has the same static signature as the extension above.
 */
@JvmName("getViewModelStoreOwnerOf")
internal fun getViewModelStoreOwner(fragment: Fragment): ViewModelStoreOwner = fragment.getViewModelStoreOwner()
//---------------------------------------------------------------------------------------------(e)

// CoroutineScope, Job
//---------------------------------------------------------------------------------------------(s)
/**
 *
 * launch(Dispatchers.Main) {
 *      doSomethings()
 * }
 */
internal fun CoroutineScope.runOnMain(doSomething: () -> Unit) {

    // Returns at once without waiting; the block runs later on the main dispatcher, and cancelling
    // the receiver scope cancels it.
    launch(Dispatchers.Main) {

        doSomething.invoke()
    }
}

internal fun Job.anyChildActive(): Boolean {

    // Looks only at direct children, not at their children.
    for (child in this.children) {
        if (child.isActive) {
            return true
        }
    }

    // A job with no children, or with none active, gives false.
    return false
}
//---------------------------------------------------------------------------------------------(e)

// ClipboardManager
//---------------------------------------------------------------------------------------------(s)
/** Copies a plain-text clip that the system marks sensitive, so its preview hides the text. */
internal fun ClipboardManager.setSensitivePrimaryClip(label: String, text: String?) =
    setPrimaryClip(ClipData.newPlainText(label, text)
        .apply { description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) } })
//---------------------------------------------------------------------------------------------(e)
