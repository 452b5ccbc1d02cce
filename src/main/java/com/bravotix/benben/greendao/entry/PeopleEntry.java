/*
 * Serializable record of one chat contact: a nullable database id, the person's numeric id, a
 * message count, the latest message time, face and nick. The full constructor fills every field,
 * while updateUser refreshes only the four display fields from another entry and keeps both ids.
 */
package com.bravotix.benben.greendao.entry;

import java.io.Serializable;

public class PeopleEntry implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized copies still load while it stays unchanged.
     */
    private static final long serialVersionUID = 7743787813850898641L;
    /**
     * Boxed Long, so unlike peopleid it may be null.
     */
    private Long id;
    private long peopleid;
    private int msgNum;
    private long newMsgTime;
    private String face;
    private String nick;

    public PeopleEntry(Long id, long peopleid, int msgNum, long newMsgTime,
            String face, String nick) {
        this.id = id;
        this.peopleid = peopleid;
        this.msgNum = msgNum;
        this.newMsgTime = newMsgTime;
        this.face = face;
        this.nick = nick;
    }

    /**
     * Leaves id, face and nick null and every numeric field zero.
     */
    public PeopleEntry() {
    }

    public long getPeopleid() {
        return peopleid;
    }

    public void setPeopleid(long peopleid) {
        this.peopleid = peopleid;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public long getNewMsgTime() {
        return newMsgTime;
    }

    public void setNewMsgTime(long newMsgTime) {
        this.newMsgTime = newMsgTime;
    }

    /**
     * Copies msgNum, newMsgTime, face and nick from entry; id and peopleid stay untouched, and a
     * null entry throws NullPointerException.
     */
    public void updateUser(PeopleEntry entry) {
        this.msgNum = entry.msgNum;
        this.newMsgTime = entry.newMsgTime;
        this.face = entry.face;
        this.nick = entry.nick;
    }

    public String getFace() {
        return this.face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNick() {
        return this.nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
