/*
 * Holds one mood type: title, content, three icon strings and integer probability.
 */
package com.bravotix.benben.entry;

public class ThinkTypeEntry {
    public String title;
    public String content;
    public String icon;
    public String icon_black;
    public String icon_grey;
    public int probability;
}
