/*
 * Serializable group of mood posts under one think and icon, with two Boolean flags and a firstsum
 * count.
 */
package com.bravotix.benben.entry;

import java.io.Serializable;
import java.util.List;

public class ThinkWrapsEntry implements Serializable {

    public String think;
    public String icon;
    public Boolean hasMore;
    public int firstsum;
    public Boolean more;
    public List<ThinkEntry> userlist;
}
