/*
 * Gson model of the WeChat order response. The JSON key package maps to packageX because package
 * is a Java keyword, and tradeno is kept for the later result query.
 */
package com.bravotix.benben.entry;

import com.google.gson.annotations.SerializedName;

/**
 * 说明:微信下单返回
 */
public class WxPayEntry {
    public String stat;
    public String msg;
    public OrderBean order;

    public static class OrderBean {
        public String appid;
        public String partnerid;
        public String prepayid;
        @SerializedName("package")
        public String packageX;
        public String noncestr;
        public long timestamp;
        public String sign;
        public String tradeno;//订单号,查询支付结果时使用
    }
}
