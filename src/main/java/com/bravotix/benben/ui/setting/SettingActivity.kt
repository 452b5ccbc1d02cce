/*
 * Drives the settings screen: it shows the phone number saved on the device, sends each row tap to
 * its own screen, and runs the account actions. The BaseActivity hooks divide the work. initView
 * builds the removal confirmation dialog, initData fills the phone label, and initEvent wires
 * every click. Logout runs clearUser directly. Account removal first needs the dialog's confirm
 * tap, then the server call in desUer, and reaches clearUser only when the server reports success.
 */
package com.bravotix.benben.ui.setting

import android.content.Intent
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.event.FinishEvent
import com.bravotix.benben.event.LogoutEvent
import com.bravotix.benben.model.SettingModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.ui.setting.dialog.DisUserDialog
import com.bravotix.benben.ui.setting.young.SetYoungActivity
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_setting.*
import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity() {


    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    /**
     * Assigned only in initView, so the destroy row's click relies on initView having run first;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var disuserDlg: DisUserDialog

    override fun initView() {
        // Only the confirm button id is passed in, and the listener below still checks that id
        // before acting.
        disuserDlg = DisUserDialog(mContext, intArrayOf(R.id.dlg_dis_user_sure))
        disuserDlg.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dlg_dis_user_sure) {
                desUer()
            }
        }
    }


    override fun initData() {
        setData()
    }

    private fun setData() {
        // Reads the private "userEntry" preferences file; when no "phone" key exists the label is
        // left blank.
        val sp = getSharedPreferences("userEntry", MODE_PRIVATE)
        setting_ph.text = sp.getString("phone", "")
    }

    override fun initEvent() {
        setting_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                super.onReturn()
                // Finishes only after the bar's default return handling has run.
                this@SettingActivity.finish()
            }
        })

        setting_phone.setOnClickListener {
            startActivity(Intent(mContext, ModifyPhoneActivity::class.java))
            // This is the only navigation here that applies a custom enter/exit animation.
            overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }

        setting_info.setOnClickListener {
            startActivity(Intent(mContext, PersionalDataActivity::class.java))
        }

        setting_invisible.setOnClickListener {
            startActivity(Intent(mContext, InvisibleActivity::class.java))
        }

        setting_blacklist.setOnClickListener {
            startActivity(Intent(mContext, BlackListActivity::class.java))
        }

        setting_about.setOnClickListener {
            startActivity(Intent(mContext, AboutUsActivity::class.java))
        }

        setting_help.setOnClickListener {
            startActivity(Intent(mContext, HelpActivity::class.java))
        }

        setting_feedback.setOnClickListener {
            // Opens the same screen as the help row; only the "from" extra set to "feedback" tells
            // them apart.
            startActivity(Intent(mContext, HelpActivity::class.java).putExtra("from", "feedback"))
        }

        setting_new_vers.setOnClickListener {
            checkVers()
        }

        setting_protocol.setOnClickListener {
            // The protocol and privacy rows share AgreementActivity and differ only in the "from"
            // extra.
            startActivity(Intent(mContext, AgreementActivity::class.java).putExtra("from", "agreement"))
        }

        setting_privacy.setOnClickListener {
            startActivity(Intent(mContext, AgreementActivity::class.java).putExtra("from", "privacy"))
        }

        setting_destroy.setOnClickListener {
            // Nothing is sent to the server from this tap; desUer runs only from the dialog's
            // confirm button.
            disuserDlg.show()
        }

        setting_logout.setOnClickListener {
            // Logout makes no server call; it is just the local clearUser sequence.
            clearUser()
        }

        setting_call.setOnClickListener {
            startActivity(Intent(mContext, ContactUsActivity::class.java))
        }

        setting_young.setOnClickListener {
            startActivity(Intent(mContext, SetYoungActivity::class.java))
        }
    }

    private fun desUer() {
        // The toast shows the server's msg whatever the outcome, but clearUser runs only when stat
        // equals "ok". A null response throws at the !! check.
        SettingModel.disUser(activity, object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>?) {
                if (response!!.isSuccessful) {
                    TipsUtil.showToast(mContext, response.body().msg.toString())
                    if (response.body().stat == "ok") {
                        clearUser()
                    }
                }
            }
        })
    }

    private fun checkVers() {
        SettingModel.checkVer(activity, object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>?) {
                if (response!!.isSuccessful) {
                    // Shows the ver field as returned; this method does no comparison with the
                    // installed version.
                    TipsUtil.showToast(mContext, response.body().ver.toString())
                }
            }
        })
    }

    private fun clearUser() {
        // Posts LogoutEvent and then FinishEvent on the default bus before opening the login
        // screen with "from" set to "logout"; this method does not call finish() on the settings
        // screen.
        EventBus.getDefault().post(LogoutEvent())
        EventBus.getDefault().post(FinishEvent())
        mContext.startActivity(Intent(mContext, LoginActivity::class.java).putExtra("from", "logout"))
    }

}
