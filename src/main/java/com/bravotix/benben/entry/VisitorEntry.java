/*
 * Records one visitor: the user profile and visit time as text.
 */
package com.bravotix.benben.entry;

public class VisitorEntry {
    public UserEntry user;
    public String time;
}
