package com.lorralix.meribee.rootview.roomview

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.lorralix.meribee.BaseActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.databinding.ActivityNavBinding

/**
 * Hosts nav_room. Extras: "isAdd" (Boolean) and "groupId" (String, the room in edit mode). Add mode
 * starts on the room editor, edit mode on the room's device list.
 */
class RoomActivity : BaseActivity() {
    lateinit var binding: ActivityNavBinding
    lateinit var viewModel: RoomViewModel

    override fun initRootView() {
        super.initRootView()
        binding = ActivityNavBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun initData() {
        super.initData()
        // Filled before the graph is set, so the start fragment finds the mode and the room.
        viewModel = ViewModelProvider(this)[RoomViewModel::class.java]
        val isAdd = intent.getBooleanExtra("isAdd", false)
        viewModel.isAdd.value = isAdd
        viewModel.groupId.value = intent.getStringExtra("groupId")
        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navGraph = host.navController.navInflater.inflate(R.navigation.nav_room)
        navGraph.setStartDestination(if (isAdd) R.id.roomAdd else R.id.roomDevices)
        host.navController.graph = navGraph
    }
}
