/*
 * Gives every screen a shared startup and teardown sequence, and reacts app-wide to session and
 * mode events through EventBus. onCreate hides the status bar, optionally styles the system bars,
 * sets the subclass layout and registers with EventBus. It then calls the subclass hooks in a
 * fixed order: initView, initView(savedInstanceState), initData, initEvent. Logout, forced-logout,
 * finish and youth-mode events reach every live registered activity. onDestroy cancels this
 * activity's OkGo requests and unregisters it.
 */
package com.bravotix.benben.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bravotix.benben.socket.event.OtherLoginEvnet
import com.lzy.okgo.OkGo
import com.bravotix.benben.QzApplication
import com.bravotix.benben.event.FinishEvent
import com.bravotix.benben.event.LogoutEvent
import com.bravotix.benben.event.YoungModelEvent
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.utils.NotifycationUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.umeng.message.PushAgent

import me.leolin.shortcutbadger.ShortcutBadger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * activity的基类
 */

abstract class BaseActivity : AppCompatActivity() {

    /**
     * activity and mContext both point to this instance and are assigned in onCreate, so reading
     * them earlier throws.
     */
    lateinit var activity: AppCompatActivity
        protected set

    lateinit var mContext: Context
        protected set

    /**
     * Decides whether resetYoungModel closes this screen (false) or asks it to reload through
     * resetYoungData (true).
     */
    protected var mainAct: Boolean = false
    /**
     * Built in onCreate with no listened item ids; subclasses call show(model) on it to explain a
     * permission request.
     */
    lateinit var permissionDialog: BasePermissionDialog

    lateinit var application: QzApplication
        protected set

    /**
     * A subclass must change this before super.onCreate runs, for example in a property
     * initializer, or the bar styling is already applied.
     */
    protected var isUseBaseUi = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = this
        activity = this
        application = QzApplication.get()
        ScreenUtil.hideStatusBar(this)
        if(isUseBaseUi){
            initSystemUi()
        }
        // The layout is set before the init hooks so initView can look up views.
        setContentView(getLayoutId())
        // The guard avoids EventBus throwing on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().register(activity)
        }
        initDialog()
        initView()
        initView(savedInstanceState)
        initData()
        initEvent()
    }

    private fun initDialog() {
        permissionDialog = BasePermissionDialog(mContext, null)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+, content extends under the status bar and the bar uses dark icons.
            this.getWindow().decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21–22, the status bar takes the theme's colorBackground, or 0xD8D8D8 when the
            // attribute is absent.
            val styledAttrs = theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground, android.R.attr.textColorPrimary))
            val color: Int = styledAttrs.getColor(0, 0xD8D8D8)
            styledAttrs.recycle()
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.getWindow().statusBarColor = color
        }
    }

    protected abstract fun initData()

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected open fun initView(savedInstanceState: Bundle?) {}

    protected abstract fun initEvent()

    fun removeCookies() {
        OkGo.getInstance().cookieJar.cookieStore.removeAllCookie()
    }

    /**
     * Each registered activity receives this event, so the cleanup below runs once per live
     * screen; each step only clears state, so repeating it is harmless.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun logout(event: LogoutEvent) {
        val mPushAgent = PushAgent.getInstance(mContext)
        // If no user is stored, uid.toString() yields the text "null" as the alias.
        mPushAgent.deleteAlias(application.userEntry?.uid.toString(), "benben") { isSuccess, message -> Log.i("PushHelper", "deleteAlias $isSuccess msg:$message") }
        //清除缓存
        application.isLogin = false
        application.isWebLogin = false
        application.loginEntry = null
        application.userEntry = null
        val edit = mContext.getSharedPreferences("userEntry", Context.MODE_PRIVATE).edit()
        edit.remove("nick")
        edit.remove("birth")
        edit.remove("sex")
        edit.remove("face")
        edit.remove("uid")
        edit.remove("city")
        edit.remove("edu")
        edit.remove("height")
        edit.remove("xz")
        edit.remove("pic")
        edit.remove("token")
        edit.remove("phone")
        edit.remove("newMsgNumb")
        // commit writes synchronously, so the next screen to read "userEntry" finds the keys
        // already gone.
        edit.commit()
        //清除cookie
        removeCookies()
        //清除通知
        NotifycationUtils.getInstance(mContext).cancelNotify(1)
        ShortcutBadger.removeCount(mContext)
        // A toast appears only when the event carries a message.
        if (event.msg != null)
            TipsUtil.showToast(mContext, event.msg!!)
    }

    /**
     * Session state is cleared first through LogoutEvent. The dialog is built once, kept in
     * logoutdialog and reused. It cannot be cancelled, so only the button closes it. The button
     * opens LoginActivity tagged "otherLogin" and posts FinishEvent to every registered screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOtherLogin(event: OtherLoginEvnet) {
        //清除缓存
        EventBus.getDefault().post(LogoutEvent())
        if (logoutdialog == null) {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage("此帐号在其他设备登录！").setCancelable(false).setPositiveButton("确定"
            ) { _, _ ->
                startActivity(Intent(mContext, LoginActivity::class.java).putExtra("tag", "otherLogin"))
                EventBus.getDefault().post(FinishEvent("otherLogin"))

            }
            logoutdialog = builder.create()
        }
        logoutdialog!!.show()

    }

    protected var logoutdialog: Dialog? = null


    /**
     * 清理activity
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun finishAllActivity(event: FinishEvent) {
        activity.finish()
    }

    /**
     * 开启青少年模式重置，如果 是除mainact则直接关闭，如果是  main则重新资质,由主界面重置数据
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun resetYoungModel(event: YoungModelEvent) {
        // Screens other than the main one close. The main one keeps running and reloads through
        // resetYoungData with the event's startModel flag.
        if (!mainAct) {
            activity.finish()
        } else {
            resetYoungData(event.startModel)
        }
    }

    /**
     * 重置数据
     */
    protected open fun resetYoungData(startModel: Boolean) {

    }

    override fun onDestroy() {
        // Requests sent with this activity as their OkGo tag are cancelled so their callbacks do
        // not reach a destroyed screen.
        OkGo.getInstance().cancelTag(activity)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(activity)
        }
        super.onDestroy()
    }

    /**
     * Forces fontScale back to 1 so the system font size setting never changes text sizes. The
     * configuration is updated only when the scale differs.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        if (res != null) {
            val config = res.configuration
            if (config != null && config.fontScale != 1f) {
                config.fontScale = 1f
                res.updateConfiguration(config, res.displayMetrics)
            }
        }
        return res
    }


    /**
     * Restarts the app from its launch intent with CLEAR_TOP, then kills the current process so
     * in-memory state such as application's login fields is dropped.
     */
    protected fun resetApp() {
        val intent = packageManager
                .getLaunchIntentForPackage(application.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        Process.killProcess(Process.myPid())
        System.exit(0)
    }
}
