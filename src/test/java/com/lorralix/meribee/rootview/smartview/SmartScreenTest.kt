/*
 * Connects the gateway before each test and lets subclasses reach SmartActivity as a user would.
 * openSmart starts RootActivity, taps an entry, takes the intent that the tap started and builds
 * SmartActivity from it. backToRoot brings the stopped main screen back once that activity
 * finishes. Screens are found through the nav host's primary navigation fragment, and views are
 * found by their shown text with find, which first lays out RecyclerViews so their rows exist.
 * openSmart sets root and smart, so neither can be read before it runs.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lorralix.meribee.AppTest
import com.lorralix.meribee.R
import com.lorralix.meribee.rootview.RootActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The main screen of a connected gateway, and the taps a user makes from it into SmartActivity. */
abstract class SmartScreenTest : AppTest() {
    lateinit var root: ActivityController<RootActivity>
    lateinit var smart: SmartActivity

    @Before
    fun connect() = connectGateway()

    /** Opens the main screen, taps the entry [id] or [text] in the list [id] (long press: home scenes), starts the editor. */
    fun openSmart(id: Int, text: String? = null, long: Boolean = false): SmartActivity {
        root = Robolectric.buildActivity(RootActivity::class.java).setup()
        if (text == null) root.get().findViewById<View>(id).performClick() else click(root.get().findViewById(id), text, long)
        // The started intent is read before the main screen is paused and stopped, and is then
        // passed unchanged to SmartActivity.
        val intent = shadowOf(root.get()).nextStartedActivity
        root.pause().stop()
        smart = Robolectric.buildActivity(SmartActivity::class.java, intent).setup().get()
        return smart
    }

    /** The editor closed: the main screen comes back. */
    fun backToRoot(): View {
        waitFor { smart.isFinishing }
        // The same controller is restarted and resumed rather than a new activity being built.
        root.restart().resume()
        return root.get().findViewById(android.R.id.content)
    }

    val top: Fragment
        get() = smart.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!

    inline fun <reified T : Fragment> screen(): T {
        // Waits until the top screen has the wanted type and a view, then casts it.
        waitFor { top is T && top.view != null }
        return top as T
    }

    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun str(id: Int) = smart.getString(id)

    fun click(where: View, text: String, long: Boolean = false) {
        waitFor { find(where, text) != null }
        var v = find(where, text)!!
        // Walks up from the matched text to the nearest view that handles the click or long click,
        // since a row's text need not carry the listener itself.
        while (!(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
        waitFor { true }
    }

    fun find(v: View, text: String): View? {
        if (v is RecyclerView) {
            // A fixed exact size of 1080 by 5000 makes the list lay out and bind its rows before
            // they are searched.
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, 1080, 5000)
        }
        // Only a shown TextView whose whole text matches counts. The search is depth first, so the
        // first match in child order wins.
        if (v is TextView && v.text.toString() == text && v.isShown) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }
}
