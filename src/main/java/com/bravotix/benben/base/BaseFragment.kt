/*
 * Ties subclass setup and EventBus registration to the fragment's view lifecycle. Everything
 * starts in onViewCreated, once the view exists, and registration is undone in onDestroyView. A
 * view rebuilt from the back stack therefore registers again without being registered twice.
 * Subclasses supply only the layout id and the three init steps.
 */
package com.bravotix.benben.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravotix.benben.QzApplication
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * fragment的基类，与BaseActivity相同：布局、mContext、application，再依次 initView/initData/initEvent
 */
abstract class BaseFragment : Fragment() {

    var mContext: Context? = null

    lateinit var application: QzApplication

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireActivity() throws when the fragment is not attached; setting both fields here
        // makes them ready before initView runs.
        mContext = requireActivity()
        application = QzApplication.get()
        // MineFt and DiscoverFt receive their events through @Subscribe methods; EventBus refuses a
        // class without any, so only those register.
        if (javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) } && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initView()
        initData()
        initEvent()
    }

    override fun onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    protected abstract fun initEvent()
}
