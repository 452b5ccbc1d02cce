/*
 * Plain holder of three string settings: site, showprofile and filter.
 */
package com.bravotix.benben.entry;

public class PermitEntry {
    public String site;
    public String showprofile;
    public String filter;
}
