/*
 * Wraps the settings-screen requests: reading the user's permission settings, changing three kinds
 * of permission, and the account, version-check and feedback calls. Every request is a POST tagged
 * with the caller's tag. Apart from getPermit, which reads a PermitEntry, results are parsed as an
 * untyped BaseEntry<*>, leaving the caller to interpret the payload.
 */
package com.bravotix.benben.model

import com.lzy.okgo.OkGo
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.PermitEntry
import com.bravotix.benben.model.callback.JsonCallback
import java.io.File

object SettingModel {
   fun getPermit(tag:Any,callback:JsonCallback<BaseEntry<PermitEntry>>){
      OkGo.post<BaseEntry<PermitEntry>>(API.GET_USER_PERMIT)
          .tag(tag)
          .execute(callback)
   }

   /**
    * The three permission setters differ only in endpoint; each sends its new value as the single
    * field "d".
    */
   fun setFilterPermit(tag:Any,set:String,callback:JsonCallback<BaseEntry<*>>){
      OkGo.post<BaseEntry<*>>(API.SET_FILTER_PERMIT)
          .tag(tag)
          .params("d",set)
          .execute(callback)
   }

   fun setShowPermit(tag:Any,set:String,callback:JsonCallback<BaseEntry<*>>){
      OkGo.post<BaseEntry<*>>(API.SET_SHOW_PERMIT)
          .tag(tag)
          .params("d",set)
          .execute(callback)
   }

   fun setSitePermit(tag:Any,set:String,callback:JsonCallback<BaseEntry<*>>){
      OkGo.post<BaseEntry<*>>(API.SET_SITE_PERMIT)
          .tag(tag)
          .params("d",set)
          .execute(callback)
   }

   /**
    * Carries no form fields, only the caller's tag.
    */
   fun disUser(tag:Any,callback:JsonCallback<BaseEntry<*>>){
      OkGo.post<BaseEntry<*>>(API.DIS_USER)
          .tag(tag)
          .execute(callback)
   }

   fun checkVer(tag:Any,callback:JsonCallback<BaseEntry<*>>){
      // The platform is fixed to "android" in field "d", so the check always asks about the
      // Android client.
      OkGo.post<BaseEntry<*>>(API.CHECK_VER)
          .tag(tag)
          .params("d","android")
          .execute(callback)
   }

   fun pubBack(tag:Any,txt:String,callback:JsonCallback<BaseEntry<*>>){
      OkGo.post<BaseEntry<*>>(API.PUB_BACK)
          .tag(tag)
          .params("t",txt)
          .execute(callback)
   }

   fun pubHelp(tag:Any,txt:String,media:String?,callback:JsonCallback<BaseEntry<*>>){
       val request = OkGo.post<BaseEntry<*>>(API.PUB_HELP)
           .tag(tag)
           .params("t",txt)
       // The optional media is attached under "file[]" only for a non-empty path, in the same way
       // as the avatar in registration.
       if (media!=null&&media.isNotEmpty()){
           request.params("file[]",File(media))
       }
           request.execute(callback)
   }
}
