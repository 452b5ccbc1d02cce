/*
 * Holds a sound entry's src and dura as plain strings, unchecked.
 */
package com.bravotix.benben.utils.xml;

public class SoundXb {
    public String src;
    public String dura;
}
