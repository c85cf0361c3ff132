package com.lorralix.meribee

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows dialog fragments in the activity's fragment manager. Callers reach it from EventBus
 * subscribers, so a call may come off the main thread (it is moved there) or while the activity is
 * stopped (the dialog is then added allowing state loss).
 */
class DialogFragmentPresenter(private val activity: FragmentActivity) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(dialog: DialogFragment, tag: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { show(dialog, tag) }
            return
        }
        if (activity.isFinishing || activity.isDestroyed) return
        val fm = activity.supportFragmentManager
        // A dismiss() just before this call is still queued; run it so the dialog can be re-added.
        if (!fm.isStateSaved) {
            try {
                fm.executePendingTransactions()
            } catch (e: IllegalStateException) {
                // Already inside a transaction; the add below is queued after it.
            }
        }
        if (dialog.isAdded) return
        if (fm.isStateSaved) {
            fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
        } else {
            dialog.show(fm, tag)
        }
    }
}
