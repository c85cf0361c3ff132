/*
 * Dialog fragment base whose subclasses pick a layout and store their texts and OK colour through
 * putArgs in their own init block. onCreateView reads that bundle and fills whichever of the
 * title, content and cancel views the layout has, while the ok view must exist. The listener is
 * kept only in a field, not in the bundle.
 */
package com.lorralix.commonpart.dialogFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * Shared body of the choose dialogs: texts come from the arguments (so a recreated dialog keeps
 * them), OK calls the listener and closes, cancel closes.
 */
abstract class ChooseDialogFragment(private val layoutId: Int) : DialogFragment() {

    companion object {
        const val TITLE = "title"
        const val CONTENT = "content"
        const val OK = "ok"
        const val CANCEL = "cancel"
        const val OK_COLOR = "okColor"
    }

    private var listener: DialogClickListener? = null

    /**
     * A null leaves its key out: content then shows as empty text, and the cancel text and OK
     * colour keep the layout's own.
     */
    protected fun putArgs(title: String, content: String?, ok: String, cancel: String?, okColor: Int?) {
        arguments = Bundle().apply {
            putString(TITLE, title)
            putString(OK, ok)
            content?.let { putString(CONTENT, it) }
            cancel?.let { putString(CANCEL, it) }
            okColor?.let { putInt(OK_COLOR, it) }
        }
    }

    fun setListener(listener: DialogClickListener) {
        this.listener = listener
    }

    /**
     * Stored in the arguments so that a later onCreateView applies it too; the view call changes
     * only a view that already exists.
     */
    fun setOkBtnTextColor(color: Int) {
        (arguments ?: Bundle().also { arguments = it }).putInt(OK_COLOR, color)
        view?.findViewById<TextView>(com.lorralix.meribee.R.id.ok)?.setTextColor(color)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)
        val args = arguments ?: Bundle()
        view.findViewById<TextView>(com.lorralix.meribee.R.id.title)?.text = args.getString(TITLE, "")
        view.findViewById<TextView>(com.lorralix.meribee.R.id.content)?.text = args.getString(CONTENT, "")
        val ok = view.findViewById<TextView>(com.lorralix.meribee.R.id.ok)
        // An empty or missing OK text keeps the layout's label, so ChooseDialog() with its
        // defaults shows the layout's own button text.
        args.getString(OK)?.takeIf { it.isNotEmpty() }?.let { ok.text = it }
        if (args.containsKey(OK_COLOR)) ok.setTextColor(args.getInt(OK_COLOR))
        ok.setOnClickListener {
            listener?.onOkClick()
            // Closing allowing state loss does not throw when the tap lands after the state was
            // saved.
            dismissAllowingStateLoss()
        }
        // Single-button layouts have no cancel view, so this block is skipped for them.
        view.findViewById<TextView>(com.lorralix.meribee.R.id.cancel)?.let { cancel ->
            args.getString(CANCEL)?.takeIf { it.isNotEmpty() }?.let { cancel.text = it }
            cancel.setOnClickListener { dismissAllowingStateLoss() }
        }
        return view
    }
}
