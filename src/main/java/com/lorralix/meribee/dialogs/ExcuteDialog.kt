/*
 * Shows a short text with an icon and closes itself about a second after it becomes visible.
 * onStart schedules the dismiss on a main-thread Handler, and onStop removes anything still
 * pending.
 */
package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.lorralix.meribee.R

/** A short result note ("Saved", "Failed", ...) with an icon; it closes itself after a second. */
class ExcuteDialog(context: Context?, private val text: String, private val iconRes: Int = R.mipmap.compelet) :
    Dialog(requireNotNull(context)) {

    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_excute)
        findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        findViewById<TextView>(R.id.content).text = text
    }

    override fun onStart() {
        super.onStart()
        // This is posted again on each onStart, so showing the dialog again gives it another full
        // second.
        handler.postDelayed({
            try {
                // isShowing skips the dismiss if the dialog was closed by other means before the
                // delay ran out.
                if (isShowing) dismiss()
            } catch (e: IllegalArgumentException) {
                // The window went away with its activity.
            }
        }, 1000)
    }

    override fun onStop() {
        // Clears the pending dismiss so it cannot fire after the dialog has stopped.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }
}
