/*
 * Plain mutable holder for a selection's start, end and text.
 */
package com.bravotix.benben.utils.selectabletxt;

public class SelectionInfo {
    public int mStart;
    public int mEnd;
    public String mSelectionContent;
}
