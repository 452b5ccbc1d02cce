/*
 * Plain data holder of six strings, including two prices, plus an integer pid.
 */
package com.bravotix.benben.entry;

public class BuyHeatEntry {
    public String ad;
    public String title;
    public String price;
    public String orgprice;
    public String subtitle;
    public String note;
    public int pid;
}
