/*
 * Serializable mood post with its author, text, read and new-post flags, creation time and media
 * list; equality looks only at uid, so two posts by one user match.
 */
package com.bravotix.benben.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class ThinkEntry implements Serializable{

    public int id;
    public String uid;
    public String think;
    public String note;
    public Boolean read;
    public long created;
    public Boolean newpub;

    public UserEntry userinfor;
    public List<MediaEntry> media;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        ThinkEntry entry = (ThinkEntry) obj;
        // An argument with a null or empty uid is never equal, even to itself.
        if (entry.uid == null || entry.uid.isEmpty()) {
            return false;
        }
        return TextUtils.equals(entry.uid, uid);
    }
}
