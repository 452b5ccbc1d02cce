/*
 * Serializable pairing of one user profile with one media item.
 */
package com.bravotix.benben.entry;

import java.io.Serializable;

public class KissUserEntry implements Serializable{
    public UserEntry userinfor;
    public MediaEntry picinfor;
}
