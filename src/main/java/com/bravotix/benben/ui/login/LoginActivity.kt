/*
 * Hosts the login flow in the R.id.login_ft container and shows one of three fragments at a time:
 * login, profile entry or goal selection. initView picks the first one, and the fragments later
 * call setLogin, setInfor, setAim or loginSuccess to move on. currentFragment tracks what is
 * attached.
 */
package com.bravotix.benben.ui.login

import android.content.Intent
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.ui.login.fragment.LoginFt2
import com.bravotix.benben.ui.login.fragment.RegisterFt
import com.bravotix.benben.ui.login.fragment.SelectAimFt
import com.bravotix.benben.ui.main.MainActivity

/**
 * 登录界面
 */

class LoginActivity : BaseActivity() {

    //登录fragment
    val loginFragment = LoginFt2()

    //填资料 fragment
    val setinfoFragment = RegisterFt()

    //选择目标
    val selAimFragment = SelectAimFt()

    //当前fragment
    private var currentFragment: BaseFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        // Arriving with from = "wel" requires application.userEntry, read with !!. If nick, sex or
        // birth is empty, setInfor runs. If all three are set but object is empty, setAim runs.
        // Any other caller starts at login.
        if (intent.getStringExtra("from") == "wel") {
            if (!application.userEntry!!.nick.isEmpty() && !application.userEntry!!.sex.isEmpty() && !application.userEntry!!.birth.isEmpty()) {
                if (application.userEntry!!.`object`.isEmpty()) {
                    setAim()
                }
            } else {
                setInfor()
            }
        } else {
            setLogin()
        }
    }

    override fun initData() {

    }

    override fun initEvent() {

    }

    //页面跳转
    fun setLogin() {
        // The old fragment is removed and the new one added in two separate commits. With nothing
        // attached yet, only the add runs. setAim and setInfor follow the same steps.
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().remove(currentFragment!!).commit()
            currentFragment = loginFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        } else {
            currentFragment = loginFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        }
    }

    fun setAim() {
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().remove(currentFragment!!).commit()
            currentFragment = selAimFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        } else {
            currentFragment = selAimFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        }
    }

    fun setInfor() {
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().remove(currentFragment!!).commit()
            currentFragment = setinfoFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        } else {
            currentFragment = setinfoFragment
            supportFragmentManager.beginTransaction()
                .add(R.id.login_ft, currentFragment!!)
                .commit()
        }
    }

    fun loginSuccess() {
        // Finishing after the start means back from MainActivity does not return here.
        startActivity(Intent(mContext, MainActivity::class.java))
        finish()
    }
}
