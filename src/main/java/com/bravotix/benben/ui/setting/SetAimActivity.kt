/*
 * Lets the user pick one of three aims for their profile, highlights it, and saves it as the
 * "object" field. initView reads the cached aim and highlights its option. Each option click
 * changes both the stored label and the highlight. Confirm sends the label and, on an "ok" reply,
 * updates the cached user, posts RefreshInfoEvent and closes.
 */
package com.bravotix.benben.ui.setting

import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_setaim.*
import org.greenrobot.eventbus.EventBus

class SetAimActivity : BaseActivity() {

    /**
     * Label sent on confirm; it stays empty when no user is cached and nothing is clicked.
     */
    var aim = ""
    override fun getLayoutId(): Int = R.layout.activity_setaim

    override fun initView() {
        application.userEntry?.let {
            aim = it.`object`
        }
        // Two phrasings map to each option, but clicks always store one fixed phrase per option;
        // an unrecognised value highlights nothing and is sent back unchanged on confirm.
        when (aim) {
            "想约会" -> {
                setAim(2)
            }
            "约会" -> {
                setAim(2)
            }
            "想聊天" -> {
                setAim(0)
            }
            "聊天" -> {
                setAim(0)
            }
            "寻找一段亲密关系" -> {
                setAim(1)
            }
            "寻找一段长期关系" -> {
                setAim(1)
            }
        }
    }

    override fun initData() {
    }

    override fun initEvent() {
        // Tapping the background closes without saving.
        setaim_bg.setOnClickListener {
            finish()
        }
        setaim_yuehui.setOnClickListener {
            aim = "想约会"
            setAim(2)
        }
        setaim_liaotian.setOnClickListener {
            aim = "想聊天"
            setAim(0)
        }
        setaim_qinmi.setOnClickListener {
            aim = "寻找一段长期关系"
            setAim(1)
        }

        setaim_sure.setOnClickListener {
            selAim()
        }
    }

    private fun selAim() {
        // Only the "ok" branch finishes the screen; for any other stat the toast shows and the
        // screen stays open.
        SetInfoModel.setInfo(this, "object", aim, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    TipsUtil.showToast(mContext, response.body().msg)
                    when (response.body().stat) {
                        "ok" -> {
                            application.loginEntry?.userinfor = response.body().userinfor
                            application.userEntry = response.body().userinfor
                            EventBus.getDefault().post(RefreshInfoEvent())
                            finish()
                        }
                    }
                }
            }
        })
    }


    /**
     * Index 0 is chat, 1 is relationship and 2 is dating. The parameter shadows the aim field, so
     * this changes only the icons, never the saved label, and values outside 0..2 change nothing.
     */
    private fun setAim(aim: Int) {
        when (aim) {
            0 -> {
                setaim_yuehui_sel.setImageResource(R.mipmap.ic_aim_unselect)
                setaim_liaotian_sel.setImageResource(R.mipmap.ic_aim_select)
                setaim_qinmi_sel.setImageResource(R.mipmap.ic_aim_unselect)
            }
            1 -> {
                setaim_yuehui_sel.setImageResource(R.mipmap.ic_aim_unselect)
                setaim_liaotian_sel.setImageResource(R.mipmap.ic_aim_unselect)
                setaim_qinmi_sel.setImageResource(R.mipmap.ic_aim_select)
            }
            2 -> {
                setaim_yuehui_sel.setImageResource(R.mipmap.ic_aim_select)
                setaim_liaotian_sel.setImageResource(R.mipmap.ic_aim_unselect)
                setaim_qinmi_sel.setImageResource(R.mipmap.ic_aim_unselect)
            }
        }
    }

    /**
     * Every close, including a background tap and a successful save, gets this exit animation,
     * which is applied right after super.finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }
}
