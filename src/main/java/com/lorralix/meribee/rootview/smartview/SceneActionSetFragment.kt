/*
 * Edits the single "fire this scene" action of a scene: add mode builds a new Action, while edit
 * mode works on the Action already held in the companion object. Because that Action lives in the
 * companion, it outlives this fragment and the delay screen this fragment navigates to. The
 * current delay goes out as the "delay" argument and comes back through the "delay" fragment
 * result, which writes into the same Action and refreshes the label. Saving or removing posts an
 * ActionEvent tagged ActionAdd, ActionEdit or ActionDelete and then pops back to the sceneAdd
 * destination, leaving that destination on the stack.
 */
package com.lorralix.meribee.rootview.smartview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.databinding.FragmentActionBinding
import com.lorralix.meribee.event.ActionEvent
import com.lorralix.meribee.gone
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus

class SceneActionSetFragment : BaseFragment() {

    companion object{
        /**
         * Shared by all instances of this fragment. While it is null, the delay result is dropped
         * and the delay label is left unchanged.
         */
        var action: Action?= null
    }


    lateinit var binding : FragmentActionBinding
    var isAdd = false
    var sceneId = ""

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentActionBinding.inflate(inflater)
        return binding.root
    }


    override fun initCreate() {
        super.initCreate()

        // Missing arguments fall back to edit mode with an empty sceneId.
        isAdd = arguments?.getBoolean("isAdd", false) ?: false
        sceneId = arguments?.getString("sceneId", "") ?:""
    }

    override fun initData() {
        super.initData()

        setFragmentResultListener("delay"){
            requestKey, bundle ->
            println("requestKey =${requestKey} bundle delay =${bundle.getInt("delay")}  action$action")
            // A bundle without the key yields a delay of 0, which setDelayText shows as the
            // no-delay text.
            val delay = bundle.getInt("delay",0)
            action?.delay = delay

            setDelayText()
        }
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        binding.name.text = SceneManager.getScene(sceneId)?.scenesName?:sceneId
        if (isAdd) {
            binding.headView.title.setText(R.string.add_action)
            action = Action(
                "scenes", null, null, null, null, null, null, sceneId, 0, null,
                "fire"
            )
        } else {
            binding.headView.title.setText(R.string.edit_action)
            binding.remove.visible()
            // In edit mode, the toolbar's done button is hidden and the remove button is shown
            // instead.
            binding.headView.done.gone()
        }

        val scene = SceneManager.getScene(sceneId)
        val img = scene?.config?.img

        // An unknown scene gets a placeholder icon, and a scene with no img gets the first scene
        // icon.
        if (scene == null) {
            binding.icon.setImageResource(R.mipmap.unknown)
        } else if (img.isNullOrEmpty()) {
            binding.icon.setImageResource(R.mipmap.scene_icon_01)
        } else {
            // The text after the first colon is parsed as the icon offset, so "x:3" picks the
            // fourth icon. A missing colon or a non-number falls back to 0, which is the base
            // icon.
            val index = try{
                img.split(":")[1].toInt()
            }catch (e:Exception){
                e.printStackTrace()
                0
            }
            // offset from the base scene icon mipmap resource id
            binding.icon.setImageResource(R.mipmap.scene_icon_01 + index)
        }

        binding.name.text =  SceneManager.getScene(sceneId)?.scenesName?:sceneId

        binding.state.text = getString(R.string.execute_scene,SceneManager.getScene(sceneId)?.scenesName?:sceneId)

        binding.headView.done.setOnClickListener {
            doSave()
        }

        binding.remove.setOnClickListener {
            // The current action, which may be null, is posted for deletion before leaving.
            EventBus.getDefault().post(ActionEvent(action, null, "ActionDelete"))
            findNavController().popBackStack(R.id.sceneAdd, false)
        }
        binding.rlDelay.visible()
        binding.rlDelay.setOnClickListener {
            // Passes the current delay so the delay screen can start from it; with no action, 0 is
            // sent.
            val b = bundleOf(Pair("delay",action?.delay?:0))
            findNavController().navigate(R.id.sceneDelayDest,b)
        }

        setDelayText()


    }
    private fun setDelayText(){
        action?.let {
            // Splits a delay given in milliseconds into hours, minutes, seconds and milliseconds.
            // For example, 3723456 gives 1 h, 2 min, 3 s and 456 ms and uses delay_format, while
            // 65000 gives 1 min 5 s 0 ms. The largest non-zero unit decides the format, and
            // smaller units are printed even when they are zero.
            var value = it.delay
            val milliSecond = value % 1000
            value = value / 1000
            val second = value % 60
            value = value / 60

            val minute = value % 60
            value = value / 60

            val hour = value

            if(hour != 0){
                binding.delayTime.text = getString(R.string.delay_format,hour,minute,second,milliSecond)
            }else if(minute !=0){
                binding.delayTime.text = minute.toString()+ getString(R.string.minute_abb)+" "+ second.toString()+getString(R.string.second_abb)+" " + milliSecond.toString()+getString(R.string.millisecond_abb)
            }else if(second !=0){
                binding.delayTime.text = second.toString()+ getString(R.string.second_abb)+" "+ milliSecond.toString()+getString(
                    R.string.millisecond_abb)
            }else if(milliSecond !=0){
                binding.delayTime.text = milliSecond.toString()+getString(R.string.millisecond_abb)
            }else{
                // A delay of exactly 0 shows the no-delay string.
                binding.delayTime.text = getString(R.string.no)
            }
        }

    }
    private fun doSave() {
        // The tag follows the mode read from the arguments, and the same shared Action object is
        // posted in either case.
        if (isAdd)
            EventBus.getDefault().post(ActionEvent(action, null, "ActionAdd"))
        else
            EventBus.getDefault().post(ActionEvent(action, null, "ActionEdit"))
        // Returns to sceneAdd and keeps it (inclusive is false), removing this fragment and
        // everything above sceneAdd.
        findNavController().popBackStack(R.id.sceneAdd, false)
    }


    override fun onNavigationOnClick(v: View) {
        // Toolbar navigation goes through the activity's back handling instead of popping the nav
        // controller directly.
        activity?.onBackPressed()
    }


}
