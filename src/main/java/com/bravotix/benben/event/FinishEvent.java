/*
 * Event object with an optional message; the no-argument constructor leaves it null.
 */
package com.bravotix.benben.event;

public class FinishEvent {
    public String msg;

    public FinishEvent(){}
    public FinishEvent(String msg) {
        this.msg = msg;
    }
}
