/*
 * Sends the profile-editing and kiss-list requests, each as a tagged OkGo POST whose parsed result
 * goes to the caller's JsonCallback. Profile fields are written as key/value pairs. A single field
 * uses "k"/"v", the avatar is a file keyed "face" on the same endpoint, and work details are three
 * numbered pairs on a separate endpoint. The list calls page with "b".
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.KissListEntry
import com.bravotix.benben.entry.MyKissListEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.callback.JsonCallback
import java.io.File

/**
 * 信息设置
 * */
object SetInfoModel {

    /**
     * Generic single-field update: key names the field and value its new content. For example, key
     * "nick" with value "Ann" sends k=nick and v=Ann.
     */
    fun setInfo(tag:Any,key: String, value: String, callback: JsonCallback<BaseEntry<UserEntry>>) {
        OkGo.post<BaseEntry<UserEntry>>(API.SET_INFO)
            .tag(tag)
            .params("k", key)
            .params("v", value)
            .execute(callback)
    }

    /**
     * Reuses the SET_INFO endpoint with k fixed to "face". The image from local path face is
     * attached under "file[]" in place of a v field.
     */
    fun modifyFace(tag:Any,face:String,callback:JsonCallback<BaseEntry<UserEntry>>){
        OkGo.post<BaseEntry<UserEntry>>(API.SET_INFO)
           .tag(tag)
           .params("k", "face")
           .params("file[]", File(face))
           .execute(callback)
    }

    /**
     * The pairs go out as position in k1/v1, company in k2/v2 and school in k3/v3, whatever the
     * parameter order (company, position, school).
     */
    fun setWrok(tag: Any,company: String, position: String, school: String, callback: JsonCallback<BaseEntry<UserEntry>>) {
        OkGo.post<BaseEntry<UserEntry>>(API.MODIFY_SET)
            .tag(tag)
            .params("k1", "position")
            .params("v1", position)
            .params("k2", "company")
            .params("v2", company)
            .params("k3", "school")
            .params("v3", school)
            .execute(callback)
    }


    /**
     * The media id is sent as field "d".
     */
    fun delMedia(tag: Any,id: String, callback: JsonCallback<BaseEntry<UserEntry>>) {
        OkGo.post<BaseEntry<UserEntry>>(API.DEL_MEDIA)
            .tag(tag)
            .params("d", id)
            .execute(callback)
    }


    /**
     * begin is sent as "b", like the other paged lists.
     */
    fun getKissUser(tag: Any,id: String, begin: Int, callback: JsonCallback<BaseEntry<KissListEntry>>) {
        OkGo.post<BaseEntry<KissListEntry>>(API.GET_KISS_LIST)
            .tag(tag)
            .params("id", id)
            .params("b", begin)
            .execute(callback)
    }

    /**
     *  获取亲吻的图片
     */
    fun kissPic(tag:Any,id: String, callback: JsonCallback<BaseEntry<KissListEntry>>) {
        // Parses into the same KissListEntry as getKissUser, but sends only the id, with no paging
        // field.
        OkGo.post<BaseEntry<KissListEntry>>(API.GET_KISS_PIC)
           .tag(tag)
           .params("id", id)
           .execute(callback)
    }

    fun getKissmeList(tag:Any,begin:Int,callback: JsonCallback<BaseEntry<MyKissListEntry>>){
       OkGo.post<BaseEntry<MyKissListEntry>>(API.GET_KISS_ME_LIST)
           .tag(tag)
           .params("b",begin)
           .execute(callback)
    }
}
