// Stand-in for KProgressHUD, which no registry here serves: a small progress dialog.
package io.github.rupinderjeet.kprogresshud

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    enum class Style { SPIN_INDETERMINATE }

    private val dialog = Dialog(context).apply { setContentView(ProgressBar(context)) }

    /**
     * Ignores the style; the dialog always shows a plain ProgressBar.
     */
    fun setStyle(style: Style) = this

    fun setCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
