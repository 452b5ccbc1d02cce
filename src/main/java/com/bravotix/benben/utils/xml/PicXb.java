/*
 * Holds a picture entry's src, width and height as plain strings, unchecked.
 */
package com.bravotix.benben.utils.xml;

public class PicXb {
    public String src;
    public String width;
    public String height;
}
