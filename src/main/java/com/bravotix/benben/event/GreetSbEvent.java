/*
 * Serializable greeting record between two integer user ids, with action, type, creation time, id
 * and sender profile; equality depends on class and id alone.
 */
package com.bravotix.benben.event;

import com.bravotix.benben.entry.UserEntry;

import java.io.Serializable;

public class GreetSbEvent implements Serializable{
    public int from;
    public int to;
    public String act;
    public String type; //3表示请求加好友 1~6表示打招呼, id 系统加右下角power键创建
    public long created;//actreply返回时才有这个字段，表示被动方回复时间的时间截


    public String id;
    public UserEntry from_userinfor;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never matches.
        if (getClass() != obj.getClass())
            return false;
        GreetSbEvent greetSbEvent = (GreetSbEvent) obj;
        // Two events whose ids are both null count as equal; otherwise the ids must match.
        if (id != null ? !id.equals(greetSbEvent.id) : greetSbEvent.id != null) return false;
        return true;
    }
}
