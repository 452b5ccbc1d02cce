/*
 * Checks which of the requested runtime permissions are still denied, fires the callback once if
 * any are, and returns an RxPermissions request observable for the whole set. All three overloads
 * follow the same steps: collect the denied permissions with checkSelfPermission, log for each
 * whether a rationale should be shown, call call(0) synchronously if the list is non-empty, then
 * build the request. The callback fires before anything is subscribed, so it runs ahead of any
 * system dialog. RxPermissions shows the dialog only once the returned observable is subscribed,
 * and it emits true only when every permission is granted.
 */
package com.bravotix.benben.utils

import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable

object RxPsermissionsUtils {
    /*判断应用是否获取权限*/
    fun request(activity: FragmentActivity, permissionsToCheck: Array<String>, call: (type: Int) -> Unit): Observable<Boolean> {

        var permissionList: MutableList<String?> = java.util.ArrayList()  //拒绝的权限集合
        for (onePer in permissionsToCheck) {
            val perCheck = ContextCompat.checkSelfPermission(activity, onePer) //判断是否拥有权限
            if (perCheck == PackageManager.PERMISSION_DENIED) {  //拒绝
                permissionList.add(onePer)
            }
        }
        if (!permissionList.isEmpty()) {
            Log.i("RxPsermissUtils", "--------------1")
            for (p in permissionList) {
                // A rationale is due when the user has denied this permission before without
                // blocking further prompts; it is false on the first ask or after a permanent
                // denial. Both branches only log, so the result does not change.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p!!)) {
                    Log.i("RxPsermissUtils", "--------------2")
                } else {
                    Log.i("RxPsermissUtils", "--------------3")
                }
            }
        }
        // Fires once with 0 however many permissions are denied; when all are already granted the
        // callback is not called at all.
        if (permissionList.size!=0) { call(0) }
        return RxPermissions(activity).request(*permissionsToCheck)
    }


    /*判断应用是否获取权限*/
    fun request(fragment: Fragment, permissionsToCheck: Array<String>, call: (type: Int) -> Unit): Observable<Boolean> {

        var permissionList: MutableList<String?> = java.util.ArrayList()  //拒绝的权限集合
        for (onePer in permissionsToCheck) {
            // requireActivity throws IllegalStateException if the fragment is not attached, so
            // this overload must be called after attachment.
            val perCheck = ContextCompat.checkSelfPermission(fragment.requireActivity(), onePer) //判断是否拥有权限
            if (perCheck == PackageManager.PERMISSION_DENIED) {  //拒绝
                permissionList.add(onePer)
            }
        }
        if (!permissionList.isEmpty()) {
            Log.i("RxPsermissUtils", "--------------1")
            for (p in permissionList) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), p!!)) {
                    Log.i("RxPsermissUtils", "--------------2")
                } else {
                    Log.i("RxPsermissUtils", "--------------3")
                }
            }
        }

        if (permissionList.size!=0) { call(0) }
        // Built on the fragment rather than its activity, so the request runs through that
        // fragment.
        return RxPermissions(fragment).request(*permissionsToCheck)
    }



    fun request(activity: FragmentActivity, writeExternalStorage: String, audio: String, call: (type: Int) -> Unit): Observable<Boolean> {
       val permissionsToCheck =  arrayListOf(writeExternalStorage,audio)
        var permissionList: MutableList<String?> = java.util.ArrayList()  //拒绝的权限集合
        for (onePer in permissionsToCheck) {
            val perCheck = ContextCompat.checkSelfPermission(activity, onePer) //判断是否拥有权限
            if (perCheck == PackageManager.PERMISSION_DENIED) {  //拒绝
                permissionList.add(onePer)
            }
        }
        if (!permissionList.isEmpty()) {
            Log.i("RxPsermissUtils", "--------------1")
            for (p in permissionList) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p!!)) {
                    Log.i("RxPsermissUtils", "--------------2")
                } else {
                    Log.i("RxPsermissUtils", "--------------3")
                }
            }
        }
        if (permissionList.size!=0) { call(0) }
        // The same flow fixed to exactly two permissions, passed as separate strings rather than
        // an array.
        return RxPermissions(activity).request(writeExternalStorage,audio)
    }

}
