/*
 * Groups one media item with a kiss count and user list.
 */
package com.bravotix.benben.entry;

import java.util.List;

public class KissListEntry {
    public MediaEntry picinfor;
    public int kisscount;
    public List<UserEntry> kisslist;
}
