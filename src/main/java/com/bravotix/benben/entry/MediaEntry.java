package com.bravotix.benben.entry;

import java.io.Serializable;

public class MediaEntry implements Serializable{

    public String type;//图片：01，视频：02
    public String thum;// type=01时表示大图，type=02时表示封面小图
    public String org;// type=02才有，视频链接
    public String id;


    /**
     * Two entries are equal when the argument's id is non-empty and matches this entry's id;
     * otherwise only the same instance can match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        MediaEntry entry = (MediaEntry) obj;
        // An argument with a null or empty id is equal only when it is this same object.
        if (entry.id == null || entry.id.isEmpty()) {
            return entry == this;
        }
        if (entry.id.equals(id)) {
            return true;
        }
        // Reached only when the ids differ, so this falls back to reference identity.
        return super.equals(obj);
    }

    /** Entries with equal ids hash alike, as equals asks. */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
