/*
 * Shows five privacy switches that are stored in two places. The AI and personalization switches
 * are local and are kept in the "permissionAgreement" SharedPreferences, defaulting to on. The
 * filter, profile and location switches mirror the server: initData fetches a PermitEntry and
 * setPermitBar maps its string fields onto them. Each change of a server-backed switch is sent at
 * once through a SettingModel setter with one of two fixed strings. Those setters ignore the
 * reply, so a failed request leaves the switch showing the new state.
 */
package com.bravotix.benben.ui.setting

import android.content.SharedPreferences
import android.widget.Switch
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.PermitEntry
import com.bravotix.benben.model.SettingModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.widget.topbar.Topbar

class InvisibleActivity : BaseActivity() {

    override fun initData() {
        // sp must be set here before any local switch can change, because setAiPermit and
        // setPersonalPermit write through it.
        sp = getSharedPreferences("permissionAgreement", MODE_PRIVATE)
        val ai = sp.getBoolean("openai", true)
        val per = sp.getBoolean("personal", true)
        findViewById<Switch>(R.id.inv_ai).isChecked = ai
        findViewById<Switch>(R.id.inv_personailze).isChecked = per
        // The server-backed switches keep their layout state until this reply arrives; a null
        // permit leaves them unchanged.
        SettingModel.getPermit(activity, object : JsonCallback<BaseEntry<PermitEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<PermitEntry>>) {
                if (response.isSuccessful) {
                    val permit = response.body().permit
                    if (permit != null) {
                        setPermitBar(permit)

                    }

                }
            }

        })
    }

    private fun setPermitBar(permitEntry: PermitEntry) {
        findViewById<Switch>(R.id.inv_filter).isChecked = permitEntry.filter == "允许"
        // This switch is inverted compared with the other two: it is checked when showprofile
        // holds the "不允许" string, and setInfoPermit sends the opposite string to match.
        findViewById<Switch>(R.id.inv_info).isChecked = permitEntry.showprofile == "不允许"
        findViewById<Switch>(R.id.inv_loca).isChecked = permitEntry.site == "允许"

    }

    override fun initView() {
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.inv_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })
        findViewById<Switch>(R.id.inv_loca).setOnCheckedChangeListener { _, b ->
            setLocaPermit(b)
        }
        findViewById<Switch>(R.id.inv_filter).setOnCheckedChangeListener { _, b ->
            setFilterPermit(b)
        }
        findViewById<Switch>(R.id.inv_info).setOnCheckedChangeListener { _, b ->
            setInfoPermit(b)
        }
        findViewById<Switch>(R.id.inv_ai).setOnCheckedChangeListener { _, b ->
            setAiPermit(b)
        }
        findViewById<Switch>(R.id.inv_personailze).setOnCheckedChangeListener { _, b ->
            setPersonalPermit(b)
        }

    }

    private fun setPersonalPermit(per: Boolean) {
        val edit = sp.edit()
        edit.putBoolean("personal", per)
        // commit writes synchronously, so the preference is stored before the method returns.
        edit.commit()
    }

    private fun setAiPermit(ai: Boolean) {
        val edit = sp.edit()
        edit.putBoolean("openai", ai)
        edit.commit()
    }

    private fun setLocaPermit(b: Boolean) {
        SettingModel.setSitePermit(
            activity,
            if (b) "允许" else "不允许",
            object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                }

            }
        )
    }

    private fun setFilterPermit(b: Boolean) {
        SettingModel.setFilterPermit(
            activity,
            if (b) "允许" else "不允许",
            object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                }

            }
        )
    }

    private fun setInfoPermit(b: Boolean) {
        SettingModel.setShowPermit(
            activity,
            if (b) "不允许" else "允许",
            object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                }

            }
        )

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_invisible
    }

    /**
     * Declared lateinit and assigned in initData, so reading it earlier throws.
     */
    lateinit var sp: SharedPreferences
}
