/*
 * Event object wrapping one message string given at construction.
 */
package com.bravotix.benben.event;

public class SocketMsgEvent {
    public String msg;

    public SocketMsgEvent(String msg) {
        this.msg = msg;
    }
}
