package com.bravotix.benben.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

object ScreenUtil {

    private fun res(context: Context?): Resources = context?.resources ?: Resources.getSystem()

    @JvmStatic
    fun dip2px(context: Context?, dp: Int): Int {
        return (dp * res(context).displayMetrics.density + 0.5f).toInt()
    }

    @JvmStatic
    fun getDisplayWidthPixels(context: Context?): Int = res(context).displayMetrics.widthPixels

    @JvmStatic
    fun getDisplayHeightPixels(context: Context?): Int = res(context).displayMetrics.heightPixels

    /**
     * 屏幕高度(含状态栏)
     */
    @JvmStatic
    fun getSceenHeight(activity: Activity?): Int {
        val dm = android.util.DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getRealMetrics(dm) ?: return getDisplayHeightPixels(activity)
        return dm.heightPixels
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: activity?.window?.decorView ?: return
        hideSoftKeyboard(activity, view)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?, view: View?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    @JvmStatic
    fun showInputMethod(activity: Activity?, view: View?) {
        view ?: return
        view.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideStatusBar(activity: Activity?) {
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
