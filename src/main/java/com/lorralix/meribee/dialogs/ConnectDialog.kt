package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lorralix.meribee.R

/**
 * "Connecting to <name>" (flag false) or "Adding <name>" (flag true) with a cancel button. Cancel,
 * by button or back key, tells the listener in both forms and closes the dialog.
 */
open class ConnectDialog(context: Context, private val flag: Boolean, private val name: String) :
    Dialog(context), ConnectFragmentInterface {

    interface ConnectListener {
        fun cancel() {}

        /** type: 1 for an add/bind (flag true), 0 for a plain connect. */
        fun onCancel(dialog: ConnectFragmentInterface, type: Int) {}
    }

    private var listener: ConnectListener? = null

    fun setListener(listener: ConnectListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_connect)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.content).text =
            context.getString(if (flag) R.string.frame_binding else R.string.frame_connecting, name)
        findViewById<TextView>(R.id.cancel).setOnClickListener { cancel() }
        setOnCancelListener {
            listener?.cancel()
            listener?.onCancel(this, if (flag) 1 else 0)
        }
    }
}
