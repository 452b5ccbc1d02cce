package com.bravotix.benben.event;

/**
 * 说明: 初始化完+注册完 才能进行设置别名 此post标记
 */

public class SetUPushAliasEvent {

    //友盟推送设置别名
}
