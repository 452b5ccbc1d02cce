/*
 * When the user lookup succeeds and returns at least one UserEntry, copies the list into the
 * static UserListPage.data and opens OtherSpaceActivity with extra "p" set to 0 and a custom
 * enter/exit animation.
 */
package com.bravotix.benben.presenter

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.main.UserListPage

class OtherSpaceCallback(private val activity:AppCompatActivity) : JsonCallback<BaseEntry<UserEntry>>(){
        override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
            if(response!!.isSuccessful){
            var   list=response.body().list
                if(list!=null&&list.size>0){
                    // The list is set on the static field before startActivity, so the new screen
                    // finds it already in place; a null or empty list opens nothing.
                    UserListPage.data= ArrayList(list)
                    activity.startActivity(Intent(activity, OtherSpaceActivity::class.java)
                        .putExtra("p",0))
                    activity.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                }
            }
        }

    }
