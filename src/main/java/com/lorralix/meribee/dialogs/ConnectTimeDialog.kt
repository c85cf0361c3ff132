package com.lorralix.meribee.dialogs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.lorralix.meribee.R
import com.lorralix.meribee.visible

/** The connect dialog for slower first binds: it also shows the seconds spent so far. */
class ConnectTimeDialog(context: Context, flag: Boolean, name: String) :
    ConnectDialog(context, flag, name) {

    companion object {
        private const val MAX_SECONDS = 180
    }

    private val ticker = Handler(Looper.getMainLooper())
    private var seconds = 0

    private val tick = object : Runnable {
        override fun run() {
            findViewById<TextView>(R.id.time)?.text = context.getString(R.string.frame_elapsed, seconds)
            seconds++
            // Stops counting after MAX_SECONDS so a forgotten dialog does not tick for ever.
            if (seconds <= MAX_SECONDS) ticker.postDelayed(this, 1000)
        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<TextView>(R.id.time)?.visible()
        seconds = 0
        ticker.removeCallbacks(tick)
        tick.run()
    }

    override fun onStop() {
        ticker.removeCallbacks(tick)
        super.onStop()
    }
}
