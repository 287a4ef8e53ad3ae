/*
 * Small shared helpers: a lazy delegate without locking, a LiveData observe that skips nulls,
 * simple-name lookup, and toggles for view visibility, progress and snackbars.
 */
package uz.islom.zikr.ahli.backend

import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.material.snackbar.Snackbar

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

/**
 * With NONE, the first use from several threads at once may run f more than once.
 */
fun <T> lazyNotThreadSafe(f: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { f() }

fun <T> LiveData<T>.observe(lifecycleOwner: LifecycleOwner, callback: (T) -> Unit) {
    observe(lifecycleOwner, Observer {
        // Null values are dropped, so the callback never sees null.
        if (it != null)
            callback(it)
    })
}

inline fun <reified T: Any> simpleNameOf():String =
        T::class.java.simpleName

fun View.show(show: Boolean) {
    this.visibility = if (show) View.VISIBLE else View.GONE
}

fun ProgressBar.updateProgress(value: Int, animate: Boolean = true) {
    // The animated overload exists only from API 24; older versions jump straight to the value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        setProgress(value, animate)
    } else {
        progress = value
    }
}

fun Snackbar.showSnackbar(show: Boolean) {
    if (show) {
        // The isShown check keeps a visible snackbar from being shown again.
        if (!isShown) {
            show()
        }
    } else {
        dismiss()
    }
}

fun ProgressBar.setProgressBarColorRes(@ColorRes colorRes: Int) {
    // SRC_IN keeps the drawable's shape and paints it in the resolved colour.
    progressDrawable.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}
