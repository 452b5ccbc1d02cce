/*
 * Logout event with an optional message; the empty constructor leaves it null.
 */
package com.bravotix.benben.event;

public class LogoutEvent {
    public String msg;

    public LogoutEvent(){}

    public LogoutEvent(String msg) {
        this.msg = msg;
    }
}
