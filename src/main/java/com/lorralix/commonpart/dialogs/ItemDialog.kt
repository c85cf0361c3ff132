/*
 * Builds its rows in code: onCreate fills the list from items, one TextView per entry, and each
 * row's click handler keeps its own position and text.
 */
package com.lorralix.commonpart.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.lorralix.meribee.R

/** A titled list of choices; a tap closes the dialog and reports the item. */
class ItemDialog(context: Context?, private val items: ArrayList<String>, private val title: String) :
    Dialog(requireNotNull(context)) {

    interface ItemDialogListener {
        fun onItemClick(position: Int, item: String)
    }

    private var listener: ItemDialogListener? = null

    fun setListener(listener: ItemDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_item)
        findViewById<TextView>(R.id.title).text = title
        val list = findViewById<LinearLayout>(R.id.itemList)
        // Rows are 48 dp tall, converted to pixels; at density 2 this gives 96 px.
        val height = (48 * context.resources.displayMetrics.density).toInt()
        items.forEachIndexed { position, item ->
            val row = TextView(context)
            row.text = item
            row.textSize = 16f
            row.gravity = Gravity.CENTER
            row.setTextColor(0xFF333333.toInt())
            row.setOnClickListener {
                // The dialog closes before the listener runs, and without a listener a tap only
                // closes it.
                dismiss()
                listener?.onItemClick(position, item)
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        }
        // Cancel only closes the dialog and reports no item.
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }
}
