/*
 * Reply to publishing a mood: status, message and new mood id.
 */
package com.bravotix.benben.entry;

public class MyThinkEntry {
    public String stat;// =-1：失败，=1成功，=-2用户正在使用新人限免，不能发新人限免
    public String msg;
    public String think;// 发布心情ID，用于添加图片时关联（添加图片时忽略user和t参数）
}
