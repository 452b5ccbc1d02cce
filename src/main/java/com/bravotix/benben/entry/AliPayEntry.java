/*
 * Gson model with stat, msg and the order string nested under order.
 */
package com.bravotix.benben.entry;

/**
 * 说明:支付宝下单返回
 */
public class AliPayEntry {
    public String stat;
    public String msg;
    public OrderBean order;

    public static class OrderBean {
        public String orderstring;//调起支付宝的订单串
    }
}
