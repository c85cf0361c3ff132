/*
 * Builds a borderless spinner dialog and shows or hides it, always through onMain, so Dialog
 * methods run on the main thread: inline when already there, posted otherwise.
 */
package com.lorralix.meribee

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ProgressBar

/**
 * The busy indicator shared by the activity and fragment bases. show and dismiss accept a null
 * dialog (not yet initialised) and may be called from any thread.
 */
internal object ProgressDialogs {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun create(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(context))
        // A transparent window background leaves only the spinner visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun show(dialog: Dialog?) {
        dialog ?: return
        onMain {
            val owner = dialog.context.findActivity()
            // A posted call may arrive after the owning activity began finishing, so the dialog is
            // then skipped.
            if (owner != null && (owner.isFinishing || owner.isDestroyed)) return@onMain
            if (!dialog.isShowing) dialog.show()
        }
    }

    fun dismiss(dialog: Dialog?) {
        dialog ?: return
        onMain {
            if (dialog.isShowing) dialog.dismiss()
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun Context.findActivity(): Activity? {
        var c: Context? = this
        // Unwraps wrapper contexts until an Activity is found; an application context yields null,
        // and then no activity check is made.
        while (c is android.content.ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
