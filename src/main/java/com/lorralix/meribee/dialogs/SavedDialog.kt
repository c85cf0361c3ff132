/*
 * Lists the devices in errorList, one per line, under a partial-save title. It can only be closed
 * with its Done button, which closes it and then notifies the listener.
 */
package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lorralix.meribee.R
import com.lorralix.meribee.utils.DeviceNameUtils

/**
 * After a partial save: names the devices in errorList that did not take the change. Done closes
 * the dialog and calls the listener.
 */
class SavedDialog(context: Context?, private val errorList: List<*>?) : Dialog(requireNotNull(context)) {

    interface SavedDialogListener {
        fun onDoneClick()
    }

    private var listener: SavedDialogListener? = null

    fun setListener(listener: SavedDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_saved)
        // Back key and outside touches do not close it, so Done is the only way out and the
        // listener always gets the callback.
        setCancelable(false)
        findViewById<TextView>(R.id.title).setText(R.string.frame_saved_partly)
        // A null list shows empty text. Each entry is turned into a string and passed to
        // DeviceNameUtils with the dialog's context, so two entries give two lines.
        findViewById<TextView>(R.id.content).text = errorList.orEmpty()
            .joinToString("\n") { DeviceNameUtils.getDeviceName(it.toString(), context) }
        findViewById<TextView>(R.id.ok).apply {
            setText(R.string.frame_done)
            setOnClickListener {
                dismiss()
                listener?.onDoneClick()
            }
        }
    }
}
