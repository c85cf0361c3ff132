/*
 * Shows a four-column grid of twelve trigger icons, highlights the one whose position came in the
 * "index" extra, and returns the tapped position to the caller. Tapping an icon moves the
 * highlight and immediately finishes with RESULT_OK and that index. Leaving by back sets no
 * result, so the caller gets the default cancelled result.
 */
package com.lorralix.meribee.rootview.smartview

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.SmartIconAdapter
import com.lorralix.meribee.databinding.ActivityRoomBgBinding
import com.lorralix.meribee.gone

class SmartIconActivity : BaseToolBarActivity() {
    var isAdd = false
    lateinit var binding: ActivityRoomBgBinding
    var roomId = ""
    override fun initRootView() {
        super.initRootView()
        binding = ActivityRoomBgBinding.inflate(layoutInflater)
        setContentView(binding.root)

    }

    var currentIndex = 0
    override fun initData() {
        super.initData()
        // Defaults to 0, the first icon, when the caller passes no index.
        currentIndex = intent.getIntExtra("index", 0)

        for (i in 0 until 12) {
            // Relies on trigger0 and the next eleven drawables having consecutive resource ids, so
            // the list position equals the icon number.
            data.add(R.drawable.trigger0 + i)
        }

    }

    val data = ArrayList<Int>()
    lateinit var adapter: SmartIconAdapter
    override fun initView() {
        super.initView()
        binding.headView.title.text = getString(R.string.icon)
        binding.headView.done.setText(R.string.save)
        initToolbar(binding.headView.toolBar)
        // The done button is hidden; a choice is returned by tapping an icon.
        gone(binding.headView.done)
        binding.rcv.layoutManager = GridLayoutManager(this@SmartIconActivity, 4)
        adapter = SmartIconAdapter(R.layout.item_roombg, data, currentIndex)
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, view, position ->
            val last = currentIndex
            adapter.setCurrentIndex(position)
            currentIndex = position
            // Both the new and old positions are refreshed, so the new highlight shows and the old
            // one clears.
            adapter.notifyItemChanged(currentIndex)
            adapter.notifyItemChanged(last)
            back()
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onNavigationOnClick() {
        super.onNavigationOnClick()
    }


    fun back() {
        var intent = Intent()
        // The caller reads the chosen position from the "index" extra, the same key used to pass
        // it in.
        intent.putExtra("index", currentIndex)
        this.setResult(Activity.RESULT_OK, intent)
        this.finish()
    }


}
