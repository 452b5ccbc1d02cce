/*
 * Fetches the user records for the ids passed in ids, sent as one string in field "ul". The parsed
 * BaseEntry<UserEntry> goes to the callback, and the request carries the caller's tag.
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.callback.JsonCallback

/**
 * 用户空间
 */
object SpaceModel {

    /**
     * 获取用户信息
     */
    fun getUserList( tag: Any,ids: String, callback: JsonCallback<BaseEntry<UserEntry>>){
        OkGo.post<BaseEntry<UserEntry>>(API.GET_USER_LIST)
            .tag(tag)
            .params("ul", ids)
            .execute(callback)
    }
}
