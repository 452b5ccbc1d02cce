package com.bravotix.benben.entry;

public class StartTimeEntry {

    public String stat;// =-1表示失败，=1表示成功
    public String msg;// stat != 1时msg包含错误描述，=1时msg包含成功描述
    public int todaytime;// 统计时间，单位秒
    public boolean bantime;// 是否在禁止时间段内

}
