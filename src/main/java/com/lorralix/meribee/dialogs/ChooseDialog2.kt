/*
 * Shows a two-button question in a plain Dialog with caller-supplied texts and a colour for the OK
 * label. OK closes the dialog and then calls the listener. Cancel only closes it.
 */
package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lorralix.commonpart.dialogFragments.DialogClickListener
import com.lorralix.meribee.R

/** A plain-Dialog question with OK (in okColor) and cancel; OK calls the listener, then closes. */
class ChooseDialog2(
    context: Context,
    private val title: String,
    private val ok: String,
    private val cancel: String,
    private val okColor: Int
) : Dialog(context) {

    /**
     * Stays null until setListener is called; until then, OK just closes the dialog.
     */
    private var listener: DialogClickListener? = null

    fun setListener(listener: DialogClickListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_choose)
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.ok).apply {
            text = ok
            setTextColor(okColor)
            setOnClickListener {
                // The dialog is dismissed first, so onOkClick runs after the dialog has already
                // started closing.
                dismiss()
                listener?.onOkClick()
            }
        }
        findViewById<TextView>(R.id.cancel).apply {
            text = cancel
            setOnClickListener { dismiss() }
        }
    }
}
