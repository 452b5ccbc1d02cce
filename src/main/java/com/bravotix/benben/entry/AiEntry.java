package com.bravotix.benben.entry;

public class AiEntry {
    public String note;//心声内容
    public String type;//0：文字 1：图片 2：视频
    public String pic;//type为1时 返回的图片url
    public String video;//type为2时 返回的视频url
}
