/*
 * A notice whose title, tip and Done text all come from string resources. The caller sets a
 * SavedDialogListener, and Done dismisses the dialog first and then notifies it.
 */
package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lorralix.meribee.R

/** The room could not be saved. Done closes the dialog and calls the listener. */
class UnfinishedDialog(context: Context?) : Dialog(requireNotNull(context)) {

    abstract class SavedDialogListener {
        abstract fun onDoneClick()
    }

    private var listener: SavedDialogListener? = null

    fun setListener(listener: SavedDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_unfinished)
        // Back presses and outside touches are ignored, so Done, and with it onDoneClick, is the
        // only way to close the dialog.
        setCancelable(false)
        findViewById<TextView>(R.id.title).setText(R.string.frame_unfinished_title)
        findViewById<TextView>(R.id.content).setText(R.string.frame_unfinished_tip)
        findViewById<TextView>(R.id.ok).apply {
            setText(R.string.frame_done)
            setOnClickListener {
                dismiss()
                // With no listener set, Done only closes the dialog.
                listener?.onDoneClick()
            }
        }
    }
}
