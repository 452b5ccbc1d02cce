/*
 * Carries one type string in a public field set at construction.
 */
package com.bravotix.benben.socket.event;

public class FriendListEvent {
    public String type;

    public FriendListEvent(String type) {
        this.type = type;
    }
}
