/*
 * Lets the user pick one of fourteen room wallpapers from a list and returns the chosen index to
 * the caller as the activity result. A Handler on the main looper turns four message codes into
 * progress and toast UI, so messages sent from any thread are handled on the UI thread. Tapping an
 * item moves the selection, redraws the old and new rows, and finishes at once. getEvent offers a
 * second route: it finishes only after a ConfigEvent with a matching msgId reports success, and it
 * first broadcasts a RoomEvent for this room.
 */
package com.lorralix.meribee.rootview.roomview

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.lorralix.meribee.BaseToolBarActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RoomBgAdapter
import com.lorralix.meribee.databinding.ActivityRoomBgBinding
import com.lorralix.meribee.event.ConfigEvent
import com.lorralix.meribee.event.RoomEvent
import com.lorralix.meribee.utils.ToastUtil
import com.lorralix.meribee.gone
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RoomBgActivity : BaseToolBarActivity() {
    private val TIMEOUT = 0b100000001

    private val ShowProgress = 0b100000010

    private val DismissProgress = 0b100000011

    private val Fail = 0b100000100

    /**
     * Every message, whether or not its code is listed, is reported as handled by returning true.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        when (it.what) {
            TIMEOUT -> {
                dismissProgress()
                ToastUtil.showToast(R.string.gw_timeout)
            }

            ShowProgress -> {

                showProgress()
            }

            DismissProgress -> {
                dismissProgress()
            }

            Fail -> {
                ToastUtil.showToast(R.string.update_fail)
            }
        }
        true
    }
    val data = ArrayList<Int>()
    var currentIndex = 0
    var roomId = ""
    var isAdd = false
    lateinit var adapter: RoomBgAdapter
    lateinit var binding: ActivityRoomBgBinding
    override fun initRootView() {
        super.initRootView()
        binding = ActivityRoomBgBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        initProgressBar()
        // When extras are missing, the index defaults to 0, roomId to an empty string and add mode
        // to on.
        currentIndex = intent.getIntExtra("index",0)
        roomId = intent.getStringExtra("roomId")?:""
        isAdd = intent.getBooleanExtra("isAdd",true)
        for(i in 0..13){
            // 14 consecutive wallpaper mipmap resource ids
            data.add(R.mipmap.room_01+i)
        }

    }

    override fun initView() {
        super.initView()
        binding.headView.title.text = getString(R.string.wallpaper)
        initToolbar(binding.headView.toolBar)
        binding.headView.done.gone()
        adapter = RoomBgAdapter(R.layout.item_roombg,data,currentIndex)
        binding.rcv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val last = currentIndex
            adapter.setCurrentIndex(position)
            currentIndex = position
            adapter.notifyItemChanged(position)
            adapter.notifyItemChanged(last)
                back(position)

        }

    }

    private fun back(pos:Int){
        val i = Intent()
        // currentIndex already holds the tapped position, so the caller receives the new
        // selection.
        i.putExtra("index",currentIndex)
        setResult(Activity.RESULT_OK,i)
        finish()
    }

    private var tempPosition = -1

    private var msgId = ""
    @Subscribe
    fun getEvent(event: ConfigEvent) {



        // Only a reply whose msgId matches the stored one is acted on. The timeout is cancelled
        // first so it cannot dismiss the progress and show a timeout toast after the reply has
        // arrived.
        if(msgId == event.msgId){
            handler.removeMessages(TIMEOUT)
            handler.sendEmptyMessage(DismissProgress)
            if(!event.success){
                handler.sendEmptyMessage(Fail)
            }else{
                // On success, listeners are told the room changed before the result is set and the
                // screen closes.
                var event = RoomEvent(roomId,"RoomUpdate")
                EventBus.getDefault().post(event)
                val i = Intent()
                i.putExtra("index",currentIndex)
                setResult(Activity.RESULT_OK,i)
                finish()
            }

        }
    }

}
