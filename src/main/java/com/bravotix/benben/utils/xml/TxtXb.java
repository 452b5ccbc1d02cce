/*
 * Holds one text entry's txt value as a plain string, unchecked.
 */
package com.bravotix.benben.utils.xml;

public class TxtXb {
    public String txt;
}
