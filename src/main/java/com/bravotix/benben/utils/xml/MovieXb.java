/*
 * Holds a movie entry's src, width, height, poster and dura as plain strings.
 */
package com.bravotix.benben.utils.xml;

public class MovieXb {
    public String src;
    public String width;
    public String height;
    public String poster;
    public String dura;
}
