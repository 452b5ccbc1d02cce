/*
 * Wraps the filter endpoints as OkGo POST requests: one uploads the filter criteria, one reads
 * them back, and one pages through the users that match them. Each request carries the caller's
 * tag, so it can be cancelled by that tag. The parsed BaseEntry<UserEntry> goes to the supplied
 * JsonCallback, and nothing is stored here.
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.callback.JsonCallback

/**
 * 过滤条件
 * */
object FilterModel {

    /**
     * Each criterion is sent as its own form field, and three are renamed on the way: obj becomes
     * "object", sexor becomes "sexorientation" and edu becomes "education".
     */
    fun setFilter(tag:Any,sex:String?,age:String?,label:String?,city:String?,obj:String?,
                  height:String?,child:String?,drink:String?,relation:String?,sexor:String?,
                  smoke:String?,constellation:String?,pet:String?,edu:String?,character:String?,
                  jsonCallback: JsonCallback<BaseEntry<UserEntry>>){
        OkGo.post<BaseEntry<UserEntry>>(API.SET_FILTER)
           .tag(tag)
           .params("sex",sex)
           .params("age",age)
           .params("label",label)
           .params("city",city)
           .params("object",obj)
           .params("height",height)
           .params("child",child)
           .params("drink",drink)
           .params("relation",relation)
           .params("sexorientation",sexor)
           .params("smoke",smoke)
           .params("constellation",constellation)
           .params("pet",pet)
           .params("education",edu)
           .params("character",character)
           .execute(jsonCallback)
    }

    fun getFilter(tag:Any,jsonCallback: JsonCallback<BaseEntry<UserEntry>>){
       OkGo.post<BaseEntry<UserEntry>>(API.GET_FILTER)
          .tag(tag)
          .execute(jsonCallback)
    }

    /**
     * Pages through the matched users; the start value is sent as field "b", the same key the
     * other paged lists use.
     */
    fun getFilterUser(tag:Any,begin:Int,jsonCallback: JsonCallback<BaseEntry<UserEntry>>){
       OkGo.post<BaseEntry<UserEntry>>(API.GET_FILTER_USER)
           .tag(tag)
           .params("b",begin)
           .execute(jsonCallback)
    }
}
