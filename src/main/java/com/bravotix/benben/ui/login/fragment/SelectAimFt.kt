/*
 * Lets the user pick one of three goals during sign-up and sends that choice to the server.
 * Tapping a card stores its label in aim, and setAim swaps the check icons. The next button passes
 * aim to SetInfoModel. On success it caches the returned user on the application and in storage,
 * then hands control back to the hosting LoginActivity.
 */
package com.bravotix.benben.ui.login.fragment

import android.widget.FrameLayout
import android.widget.ImageView
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView

class SelectAimFt : BaseFragment(){
    override fun initView() {
    }

    override fun initData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.ft_sel_aim
    }

    /**
     * Every handler casts activity to LoginActivity, so this fragment only works when hosted
     * there; the return button goes back through setInfor.
     */
    override fun initEvent() {

        view!!.findViewById<ImageView>(R.id.ft_aim_return).setOnClickListener {
            (activity as LoginActivity).setInfor()
        }

        view!!.findViewById<QzTextView>(R.id.ft_aim_next).setOnClickListener {
            selAim()
        }

        // Each card pairs a label for aim with the index setAim uses to mark it, so the two must
        // stay in step when a choice is added.
        view!!.findViewById<FrameLayout>(R.id.ft_aim_liaotian).setOnClickListener {
            aim = "想聊天"
            setAim(0)
        }

        view!!.findViewById<FrameLayout>(R.id.ft_aim_qinmi).setOnClickListener {
            aim = "寻找一段长期关系"
            setAim(1)
        }

        view!!.findViewById<FrameLayout>(R.id.ft_aim_yuehui).setOnClickListener {
            aim = "想约会"
            setAim(2)
        }
    }

    /**
     * Empty until a card is tapped; selAim refuses to submit while it is still empty.
     */
    var aim = ""

    /**
     * Puts the select icon on exactly one marker and the unselect icon on the other two, so only
     * one card looks chosen; for example, 1 marks ft_aim_qinmi_sel. Values outside 0 to 2 leave
     * all icons as they were.
     */
    private fun setAim(type: Int) {
        when(type){
            0 -> {
                view!!.findViewById<ImageView>(R.id.ft_aim_yuehui_sel).setImageResource(R.mipmap.ic_aim_unselect)
                view!!.findViewById<ImageView>(R.id.ft_aim_liaotian_sel).setImageResource(R.mipmap.ic_aim_select)
                view!!.findViewById<ImageView>(R.id.ft_aim_qinmi_sel).setImageResource(R.mipmap.ic_aim_unselect)
            }
            1 -> {
                view!!.findViewById<ImageView>(R.id.ft_aim_yuehui_sel).setImageResource(R.mipmap.ic_aim_unselect)
                view!!.findViewById<ImageView>(R.id.ft_aim_liaotian_sel).setImageResource(R.mipmap.ic_aim_unselect)
                view!!.findViewById<ImageView>(R.id.ft_aim_qinmi_sel).setImageResource(R.mipmap.ic_aim_select)
            }
            2 -> {
                view!!.findViewById<ImageView>(R.id.ft_aim_yuehui_sel).setImageResource(R.mipmap.ic_aim_select)
                view!!.findViewById<ImageView>(R.id.ft_aim_liaotian_sel).setImageResource(R.mipmap.ic_aim_unselect)
                view!!.findViewById<ImageView>(R.id.ft_aim_qinmi_sel).setImageResource(R.mipmap.ic_aim_unselect)
            }
        }
    }

    private fun selAim() {
        if (aim.isEmpty()){
            TipsUtil.showToast(mContext,"请选择一个目的")
            return
        }
        // Sends the label as the value of the object field.
        SetInfoModel.setInfo(this,"object",aim,object: JsonCallback<BaseEntry<UserEntry>>(){
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                // Any other stat leaves all state untouched, and the user stays on this screen.
                if (response!!.isSuccessful && response.body().stat == "ok") {
                    val userInfo = response.body().userinfor!!
                    // Keeps the login record and the standalone user entry pointing at the same
                    // refreshed user.
                    if (application.loginEntry != null) {
                        application.loginEntry!!.userinfor = userInfo
                    }
                    application.userEntry = userInfo
                    val map = HashMap<String, Any>()
                    map["object"] = userInfo.`object`
                    // Saves a map holding only the object value under the userEntry key.
                    StorageUtil.SPSave(context, "userEntry", map)
                    (activity as LoginActivity).loginSuccess()
                }
            }
        })
    }
}
