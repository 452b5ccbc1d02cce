/*
 * Runs the first-launch guide: five full-screen images in a ViewPager, with the enter button shown
 * once the last page is selected and the skip control firing that same button. The button records
 * the installed versionCode, then reads the phone and token saved under "userEntry" and auto-logs
 * in. A login whose stat is "ok" stores the entry in QzApplication and saves the user's fields. It
 * then opens MainActivity when the required profile fields are filled, otherwise LoginActivity.
 * Any other stat returns to LoginActivity, and a network error retries after 2000 ms.
 */
package com.bravotix.benben.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.model.LoginModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : BaseActivity() {
    override fun initView() {
        val pager = GuidePager()
        guide_vp.setAdapter(pager)
    }

    override fun initEvent() {
        guide_vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Index 4 is the fifth and last image in GuidePager.imgs, so this constant must
                // change if that array does.
                if (position == 4) {
                    guide_btn.setVisibility(View.VISIBLE)
                }
            }
        })
        guide_skip.setOnClickListener({
            // callOnClick runs the button's listener even while the button is still hidden, so
            // skipping performs the same version save and login.
            guide_btn.callOnClick()
        })
        guide_btn.setOnClickListener({
            //如果版本号是第一次进入，则保存版本号
            val packageManager: PackageManager? = packageManager
            val packageInfo: PackageInfo? = packageManager?.getPackageInfo(packageName, 0)
            val versionCode = packageInfo?.versionCode
            val agreementPrefs = getSharedPreferences("permissionAgreement", Context.MODE_PRIVATE)
            val edit = agreementPrefs.edit()
            // Stored under "vscode" in "permissionAgreement" with commit, which writes
            // synchronously before the login starts.
            edit.putInt("vscode", versionCode!!)
            edit.commit()

            //登录本地用信息到api
            val sharedPreferences = getSharedPreferences("userEntry", Context.MODE_PRIVATE)
            // Missing keys read as empty strings, so a first run sends an empty phone and token to
            // autoLogin.
            val token = sharedPreferences.getString("token", "")
            val phone = sharedPreferences.getString("phone", "")
            autoLogin(phone!!, token!!)
        })
    }

    // The outcome depends on both the HTTP result and the body's stat. An unsuccessful HTTP
    // response only toasts its status code and stays on this screen. A stat other than "ok" goes
    // to LoginActivity, and "ok" leads to one of the two screens below.
    private fun autoLogin(phone: String, token: String) {
        LoginModel.autoLogin(this, phone, token, object : JsonCallback<LoginEntry>() {
            override fun onSuccess(resp: Response<LoginEntry>?) {
                if (resp!!.isSuccessful) {
                    val entry = resp.body()
                    QzApplication.get().loginEntry = entry
                    // Built before the stat check, so both branches save interest and objectList,
                    // each serialized to a JSON string by Gson.
                    val userInfo = HashMap<String?, Any?>()
                    val gson = Gson()
                    val interest = gson.toJson(entry.interest)
                    val objectList = gson.toJson(entry.objectlist)
                    userInfo.put("objectList", objectList)
                    userInfo.put("interest", interest)
                    if (TextUtils.equals(entry.stat, "ok")) {//登录成功
                        QzApplication.get().userEntry = entry.userinfor
                        QzApplication.get().isLogin = true
                        val userBean = entry.userinfor
                        // The token saved here is the one the server just returned. It goes into
                        // the same "userEntry" store the button reads phone and token from.
                        userInfo.put("token", entry.token)
                        userInfo.put("phone", phone)

                        userInfo.put("intro", entry.userinfor.introduction)
                        userInfo.put("object", entry.userinfor.`object`)
                        userInfo.put("label", entry.userinfor.label)
                        userInfo.put("nick", entry.userinfor.nick)
                        userInfo.put("birth", entry.userinfor.birth)
                        userInfo.put("sex", entry.userinfor.sex)
                        userInfo.put("face", entry.userinfor.face)
                        userInfo.put("uid", entry.userinfor.uid)
                        userInfo.put("city", entry.userinfor.city)
                        userInfo.put("edu", entry.userinfor.education)
                        userInfo.put("weight", entry.userinfor.weight)
                        userInfo.put("height", entry.userinfor.height)
                        userInfo.put("xz", entry.userinfor.constellation)
                        userInfo.put("latitude", entry.userinfor.latitude)
                        userInfo.put("longitude", entry.userinfor.longitude)
                        userInfo.put("pic", gson.toJson(entry.userinfor.pic))
                        StorageUtil.SPSave(mContext, "userEntry", userInfo)
                        // All four of sex, birth, nick and object must be non-empty. Any empty one
                        // sends the user to LoginActivity with the user bean and a "from" extra of
                        // "wel".
                        if (userBean.sex.isNotEmpty() &&
                                userBean.birth.isNotEmpty() &&
                                userBean.nick.isNotEmpty() &&
                                userBean.`object`.isNotEmpty()
                        ) {//判断必填项是否有值，有则直接进入app(不跳转至LoginActivity)
                            startActivity(Intent(mContext, MainActivity::class.java))
                        } else {
                            val intent = Intent(mContext, LoginActivity::class.java)
                            intent.putExtra("from", "wel")
                            intent.putExtra("bean", entry.userinfor)
                            startActivity(intent)
                        }
                        finish()
                    } else {
                        var e_msg = entry.msg
                        // The toast appears only for that exact message; other failure messages
                        // are not shown.
                        if (e_msg != null && e_msg == "你被封号了") {
                            TipsUtil.showToast(mContext, e_msg)
                        }
                        // In this branch the map holds only objectList and interest, so no token
                        // or phone is put into it.
                        StorageUtil.SPSave(mContext, "userEntry", userInfo)
                        removeCookies()
                        val intent = Intent(mContext, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    val error = resp.code().toString()
                    TipsUtil.showToast(mContext, error)
                }
            }

            // Shows the error code, then retries with the same phone and token 2000 ms later
            // through the button's handler on the main thread. Each further error schedules
            // another retry, with no cap on attempts.
            override fun onError(response: Response<LoginEntry>?) {
                super.onError(response)
                TipsUtil.showToast(mContext, "error ${response?.code()}")
                val btn = findViewById<Button>(R.id.guide_btn)
                btn.postDelayed({
                    autoLogin(phone, token)
                }, 2000)
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_guide

    override fun initData() {

    }

    // Creates one ImageView per page from imgs. instantiateItem returns the view itself as the
    // page key, so isViewFromObject is an identity check and destroyItem removes that same view.
    // getCount follows imgs.size, which gives five pages.
    inner class GuidePager : PagerAdapter() {
        var imgs = intArrayOf(R.mipmap.guide1, R.mipmap.guide2, R.mipmap.guide3, R.mipmap.guide4, R.mipmap.guide5)
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = ImageView(mContext)
            iv.setImageResource(imgs[position])
            iv.scaleType = ImageView.ScaleType.FIT_XY
            iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            container.addView(iv)
            return iv
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun getCount(): Int = imgs.size
    }
}
