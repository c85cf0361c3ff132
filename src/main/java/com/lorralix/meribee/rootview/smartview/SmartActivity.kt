package com.lorralix.meribee.rootview.smartview

import androidx.navigation.fragment.NavHostFragment
import com.lorralix.meribee.BaseActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.databinding.ActivityNavBinding

/**
 * Host of the repeater, automation and Zigbee scene editors (graph nav_smart).
 * Extras: "isAdd" (Boolean), "type" (Int: 0 repeater, 1 automation, 2 Zigbee scene) and, when editing, "scene"
 * (the Scene as Gson JSON). The fragments read them through SmartViewModel.ModelFactory.
 */
class SmartActivity : BaseActivity() {

    lateinit var binding: ActivityNavBinding

    override fun initRootView() {
        super.initRootView()
        binding = ActivityNavBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navGraph = host.navController.navInflater.inflate(R.navigation.nav_smart)
        // Zigbee scenes have their own editor; repeaters and automations share sceneAdd.
        navGraph.setStartDestination(if (intent.getIntExtra("type", 0) == 2) R.id.zigbeeSceneAdd else R.id.sceneAdd)
        host.navController.graph = navGraph
    }
}
