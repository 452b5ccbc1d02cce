/*
 * Serializable holder of a title with its list of string items.
 */
package com.bravotix.benben.entry;

import java.io.Serializable;
import java.util.List;

public class InterestEntry implements Serializable{
    public String title;
    public List<String> list;
}
