/*
 * Lets the user edit job title, school and company, prefilled from the application's cached user
 * entry, and submits all three through SetInfoModel when the top bar text is tapped. Prefilled
 * text fields are locked read-only and show a delete icon; the icon listeners clear and unlock
 * them. The school comes from SelLocaActivity and returns through onActivityResult. When the
 * reply's stat is "ok", the returned user info replaces the cached copies, a RefreshInfoEvent is
 * posted and the screen closes.
 */
package com.bravotix.benben.ui.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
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
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar
import org.greenrobot.eventbus.EventBus

class RefineWorkInfoActivity : BaseActivity() {

    /**
     * Request code that onActivityResult checks to recognize the school picker's result.
     */
    val REQUEST_SEL_SCHOOL = 100

    override fun getLayoutId() = R.layout.activity_refine_work

    override fun initView() {

        // A field is prefilled only when the stored value is non-null and non-empty; otherwise it
        // stays blank and editable.
        application.userEntry?.position?.let {

            if (it.isNotEmpty()) {

                findViewById<QzEdittext>(R.id.refine_work_job).setText(it)
                // Shows the ic_close_del icon; the icon listener registered in initEvent undoes
                // this lock.
                findViewById<QzEdittext>(R.id.refine_work_job).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_close_del, 0)
                setEditTextEditable(findViewById(R.id.refine_work_job), false)

            }
        }

        application.userEntry?.school?.let {

            if (it.isNotEmpty()) {
                findViewById<QzTextView>(R.id.refine_work_school).setText(it)
            }
        }

        application.userEntry?.company?.let {

            if (it.isNotEmpty()) {

                findViewById<QzEdittext>(R.id.refine_work_firm).setText(it)
                findViewById<QzEdittext>(R.id.refine_work_firm).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_close_del, 0)
                setEditTextEditable(findViewById(R.id.refine_work_firm), false)
            }
        }
    }

    override fun initData() {

    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.refine_work_bar).setTbListener(object : TopBarListener {

            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                // Values are trimmed and sent as they are, so empty fields go to the server as
                // empty strings.
                val job = findViewById<QzEdittext>(R.id.refine_work_job).text.toString().trim()
                val school = findViewById<QzTextView>(R.id.refine_work_school).text.toString().trim()
                val firm = findViewById<QzEdittext>(R.id.refine_work_firm).text.toString().trim()
                SetInfoModel.setWrok(activity, firm, job, school, object : JsonCallback<BaseEntry<UserEntry>>() {
                    override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                        if (response!!.isSuccessful) {
                            // The server message is shown for any successful HTTP reply, but the
                            // cache is only updated when stat is "ok".
                            TipsUtil.showToast(mContext, response.body().msg!!)
                            if (response.body().stat == "ok") {
                                // loginEntry is updated only if it exists, while userEntry is
                                // always replaced, so later screens read the new values.
                                application.loginEntry?.userinfor = response.body().userinfor
                                application.userEntry = response.body().userinfor
                                // Subscribers are told to reload the profile before this screen
                                // finishes.
                                EventBus.getDefault().post(RefreshInfoEvent())
                                finish()
                            }
                        }
                    }
                })
            }
        })

        findViewById<QzEdittext>(R.id.refine_work_firm).setOnIconClickListener(object : QzEdittext.OnIconClickListener {
            override fun onIconClickListener(view: QzEdittext, iconType: Int) {
                findViewById<QzEdittext>(R.id.refine_work_firm).setText("")
                // Unlocking requests focus and opens the keyboard, so the user can type a new
                // company at once.
                setEditTextEditable(findViewById(R.id.refine_work_firm), true)
                // Removing the icon leaves nothing to click until the screen is reopened with a
                // saved value.
                findViewById<QzEdittext>(R.id.refine_work_firm).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        })

        findViewById<QzEdittext>(R.id.refine_work_job).setOnIconClickListener(object : QzEdittext.OnIconClickListener {
            override fun onIconClickListener(view: QzEdittext, iconType: Int) {
                findViewById<QzEdittext>(R.id.refine_work_job).setText("")
                setEditTextEditable(findViewById(R.id.refine_work_job), true)
                findViewById<QzEdittext>(R.id.refine_work_job).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        })

        findViewById<QzTextView>(R.id.refine_work_school).setOnClickListener {
            // The "from" extra set to "school" is passed to the picker; its answer comes back with
            // REQUEST_SEL_SCHOOL.
            startActivityForResult(Intent(mContext, SelLocaActivity::class.java).putExtra("from", "school"), REQUEST_SEL_SCHOOL)
        }
    }

    //设置EditText是否可编辑
    fun setEditTextEditable(editText: EditText?, value: Boolean) {
        // A null view is ignored.
        if (editText == null) return
        if (value) {
            // Allowing focus in touch mode lets taps place the cursor again.
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            val inputManager = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.showSoftInput(editText, 0)
        } else {
            // Without touch-mode focus and with focus cleared, taps no longer start editing.
            editText.isFocusableInTouchMode = false
            editText.clearFocus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a missing "data" extra leaves the current school text unchanged.
        if (requestCode == REQUEST_SEL_SCHOOL && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("data")?.let {
                findViewById<QzTextView>(R.id.refine_work_school).setText(it)
            }
        }
    }
}
