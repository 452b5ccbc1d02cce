/*
 * Empty event; ChatActivity appends new rows from its presenter when it arrives.
 */
package com.bravotix.benben.socket.event;

public class NewMsgEvent {
}
