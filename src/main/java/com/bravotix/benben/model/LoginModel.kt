/*
 * Builds the login-flow POSTs: requesting a code for a phone number, logging in with that code
 * (optionally with coordinates), registering a profile with an optional avatar file, and logging
 * in again with a stored token. The phone always goes out as "m", the code as "v" and the token as
 * "t", and each result reaches the caller only through its callback.
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.callback.JsonCallback
import java.io.File

object LoginModel {
    fun getCode(tag:Any,phone:String,callback:JsonCallback<BaseEntry<*>>){
        OkGo.post<BaseEntry<*>>(API.GET_CODE)
                .tag(tag)
                .params("m",phone)
                .execute(callback)
    }

    fun login(tag:Any,phone:String,code:String,callback:JsonCallback<LoginEntry>){
        // This shorter overload passes empty strings for longitude and latitude, so both fields
        // are still sent, but blank.
        login(tag,phone,code,"","",callback)
    }

    fun login(tag:Any,phone:String,code:String,longitude:String,latitude:String,callback:JsonCallback<LoginEntry>){
        OkGo.post<LoginEntry>(API.LOGIN)
            .tag(tag)
            .params("m",phone)
            .params("v",code)
            .params("longitude",longitude)
            .params("latitude",latitude)
            .execute(callback)
    }

    fun regist(tag:Any,sex:String?,nick:String?,birth:String?,head:String?,callback:JsonCallback<BaseEntry<UserEntry>>){
        val request = OkGo.post<BaseEntry<UserEntry>>(API.REGIST)
            .tag(tag)
            .params("sex",sex)
            .params("nick",nick)
            .params("birth",birth)
        // The avatar is attached as a multipart file under "file[]" only when the path is
        // non-empty; a null or empty head registers without an image.
        if (head!=null&&head.isNotEmpty()){
            request.params("file[]",File(head))
        }
        request.execute(callback)
    }

    /**
     * 自动登陆
     */
    fun autoLogin(activity: BaseActivity,phone:String,token:String,jsonCallback:JsonCallback<LoginEntry>){
        // The request is tagged with the activity itself, so cancelling by that activity also
        // stops this login.
        OkGo.post<LoginEntry>(API.AUTO_LOGIN)
            .tag(activity)
            .params("m",phone)
            .params("t",token)
            .execute(jsonCallback)
    }
}
