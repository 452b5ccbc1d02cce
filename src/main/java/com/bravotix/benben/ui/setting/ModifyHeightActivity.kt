/*
 * Lets the user pick a height in centimetres on a seek bar, starting from the cached user entry,
 * and sends the chosen value to the server through SetInfoModel. initView reads the stored height,
 * initData reads the step name and the step list from the intent, and initEvent wires the back
 * action, the confirm button and the bar. Releasing the slider saves at once and keeps the screen
 * open. Confirm may first open SelectInfoActivity for the next step in emptyList, then either
 * saves and closes or just closes. A saved value with stat "ok" updates both cached user objects
 * and posts RefreshInfoEvent.
 */
package com.bravotix.benben.ui.setting

import android.content.Intent
import android.widget.SeekBar
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_modify_height.*
import org.greenrobot.eventbus.EventBus

/**
 * 更改身高
 */
class ModifyHeightActivity : BaseActivity() {

    /**
     * Shown when the user has no stored height; afterwards it holds the value where the slider was
     * last released.
     */
    var height = 180
    var firstFrom = ""
    var emptyList: ArrayList<String> = ArrayList()
    /**
     * Becomes false only when the cached user's height is null or empty, and then confirm has to
     * save before closing.
     */
    var hasSetHeight = true

    override fun getLayoutId(): Int = R.layout.activity_modify_height

    override fun initView() {
        val userEntry = application.userEntry
        if (userEntry != null) {
            val userHeight = userEntry.height
            if (userHeight != null && userHeight.isNotEmpty()) {
                height = userHeight.toInt()
            } else {
                hasSetHeight = false
            }
        }
        // The bar's progress is the height itself, so a stored "170" puts the thumb at 170 and the
        // label reads "170cm".
        modify_height_seekbar.progress = height
        modify_height_txt.text = "${height}cm"
    }

    override fun initData() {
        val stringExtra = intent.getStringExtra("firstFrom")
        // Falls back to "height" when no step name was passed, so the comparison with emptyList[1]
        // always has a value.
        firstFrom = if (stringExtra.isNullOrEmpty()) {
            "height"
        } else {
            stringExtra
        }

        emptyList = intent.getSerializableExtra("emptyList") as java.util.ArrayList<String>

        // Example: with emptyList ["height", "weight"] and firstFrom "height", index 1 differs, so
        // the button reads 继续 and confirm leads on to the weight step.
        if (emptyList.size > 1 && emptyList[1] != firstFrom) {
            modify_height_sure.text = "继续"
        }
    }

    override fun initEvent() {
        modify_height_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })

        modify_height_sure.setOnClickListener {
            if (emptyList.size > 1 && emptyList[1] != firstFrom) {
                // Passes the same firstFrom and list on, so the next screen can run the same
                // check.
                startActivity(Intent(mContext, SelectInfoActivity::class.java).putExtra("from", emptyList[1]).putExtra("firstFrom", firstFrom).putExtra("emptyList", emptyList))
                overridePendingTransition(R.anim.start_anim_enter2, R.anim.start_anim_exit)
            }

            // When a height was already stored, any slider change has already been sent from
            // onStopTrackingTouch, so confirm only closes; otherwise it saves and closes once the
            // server answers "ok".
            if (!hasSetHeight) {
                modifyHeight(true)
            } else {
                finish()
            }
        }

        modify_height_seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Updates only the label while dragging; no request is sent until the thumb is
                // released.
                modify_height_txt.text = "${progress}cm"
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                height = seekBar!!.progress
                // false keeps the screen open after a save made from the slider.
                modifyHeight(false)
            }
        })
    }


    /**
     * 修改身高
     */
    private fun modifyHeight(isFinish: Boolean) {
        // 提交数据
        SetInfoModel.setInfo(activity, "height", height.toString(), object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    TipsUtil.showToast(mContext, response.body().msg!!)
                    // Any other stat still shows the server's message, but the caches stay
                    // unchanged and the screen stays open.
                    if (response.body().stat == "ok") {
                        // Both the login entry and the standalone user entry are replaced, so
                        // later readers of either see the new height.
                        application.loginEntry?.userinfor = response.body().userinfor
                        application.userEntry = response.body().userinfor
                        EventBus.getDefault().post(RefreshInfoEvent())
                        if (isFinish) {
                            finish()
                        }
                    }
                }
            }
        })
    }
}
