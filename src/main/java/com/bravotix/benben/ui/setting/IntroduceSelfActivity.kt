/*
 * Edits the user's self-introduction. A TextWatcher keeps a "count/500" label in step with the
 * input. The bar's text button trims trailing whitespace and rejects empty input. Otherwise it
 * saves the text as the "introduction" field through SetInfoModel.setInfo. On an "ok" reply the
 * returned user info replaces both cached copies on the application, a RefreshInfoEvent tells
 * other screens to reload, and the screen closes.
 */
package com.bravotix.benben.ui.setting

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.bravotix.benben.widget.topbar.TopBarListener
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar
import org.greenrobot.eventbus.EventBus

class IntroduceSelfActivity : BaseActivity() {

    override fun onDestroy() {
        // Detaches the watcher so it stops updating the label while the activity is destroyed;
        // textWacther is set in initEvent, which must have run before this.
        findViewById<EditText>(R.id.introduce_edit)
            ?.removeTextChangedListener(textWacther)
        super.onDestroy()
    }

    override fun initData() {
    }

    override fun initView() {
    }

    /**
     * Set in initEvent and kept as a field so onDestroy can remove the same instance.
     */
    private lateinit var textWacther: TextWatcher
    override fun initEvent() {
        textWacther = object : TextWatcher {
            override fun onTextChanged(str: CharSequence?, start: Int, before: Int, count: Int) {
                // Counts the whole current text, so typing "hello" sets the label to "5/500"; the
                // label is only updated on changes, not on open.
                val size = str.toString().length
                findViewById<QzTextView>(R.id.introduce_size)?.text = "${size}/500"

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }
        findViewById<EditText>(R.id.introduce_edit).addTextChangedListener(textWacther)
        findViewById<Topbar>(R.id.introduce_bar).setTbListener(object : TopBarListener {
            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                val content =
                    findViewById<EditText>(R.id.introduce_edit).text.toString().trimEnd()
                if (content.isEmpty()) {
                    TipsUtil.showToast(mContext, "请先填写自我介绍")
                } else {
                    SetInfoModel.setInfo(
                        activity,
                        "introduction",
                        content,
                        object : JsonCallback<BaseEntry<UserEntry>>() {
                            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                                if (response.isSuccessful) {
                                    TipsUtil.showToast(mContext, response.body().msg!!)
                                    if (response.body().stat == "ok") {
                                        // The login cache is updated only if a login entry exists,
                                        // but userEntry is always replaced, so both stay in sync
                                        // with the server's copy.
                                        application.loginEntry?.userinfor =
                                            response.body().userinfor
                                        application.userEntry = response.body().userinfor
                                        // Posted before finish so subscribers refresh with the new
                                        // introduction.
                                        EventBus.getDefault().post(RefreshInfoEvent())
                                        finish()
                                    }
                                }
                            }


                        })
                }
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_introduce
    }
}
