/*
 * Plain holder pairing a date string with a pop string value.
 */
package com.bravotix.benben.entry;

/**
 * 说明:热度
 */

public class HeatEntry {

    public String date;
    public String pop;

}
