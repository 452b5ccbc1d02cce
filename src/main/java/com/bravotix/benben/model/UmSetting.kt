/*
 * Holds the Umeng app key and channel name as fixed values.
 */
package com.bravotix.benben.model

/**
 * 友盟设置
 */
object UmSetting {
    val appkey = "YOUR_UMENG_APPKEY"

    val channel= "benben_android"
}
