package com.lorralix.meribee

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/**
 * Fragment frame. initCreate runs once per instance (onCreate); initRootView builds the view on
 * every view creation, followed by initData, initView and onEnterAnimationEnd. The base does not
 * register with EventBus: fragments that subscribe register themselves.
 */
abstract class BaseFragment : Fragment(), Animation.AnimationListener {

    /** Busy dialog, created by initProgressBar. Also reachable as getProgressbarDialog(). */
    @JvmField
    var progressbarDialog: Dialog? = null

    fun getProgressbarDialog(): Dialog? = progressbarDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = initRootView(inflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
        onEnterAnimationEnd()
    }

    abstract fun initRootView(inflater: LayoutInflater): View?

    open fun initCreate() {}

    open fun initData() {}

    open fun initView() {}

    /** Runs after initView, once the screen's views and adapters exist. */
    open fun onEnterAnimationEnd() {}

    /** An enter transition from the navigation graph reports its end here. */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (!enter || nextAnim == 0) return super.onCreateAnimation(transit, enter, nextAnim)
        return try {
            AnimationUtils.loadAnimation(requireContext(), nextAnim).also { it.setAnimationListener(this) }
        } catch (e: RuntimeException) {
            // An animator resource, not a view animation: leave it to the fragment manager.
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}

    fun initToolbar(toolBar: Toolbar) {
        toolBar.setNavigationIcon(R.mipmap.back)
        toolBar.setNavigationOnClickListener { onNavigationOnClick(it) }
    }

    /** Toolbar navigation click; goes back. */
    open fun onNavigationOnClick(view: View) {
        activity?.onBackPressed()
    }

    /** Needs only a context, so it may run in initCreate before any view exists. */
    fun initProgressBar() {
        if (progressbarDialog == null) progressbarDialog = ProgressDialogs.create(requireContext())
    }

    /** Does nothing before initProgressBar; any thread. */
    fun showProgress() {
        ProgressDialogs.show(progressbarDialog)
    }

    /** Safe before initProgressBar and from any thread. */
    fun dismissProgress() {
        ProgressDialogs.dismiss(progressbarDialog)
    }

    override fun onDestroy() {
        progressbarDialog?.let { if (it.isShowing) it.dismiss() }
        super.onDestroy()
    }
}
