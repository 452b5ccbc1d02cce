/*
 * Fieldless event class; carrying no data, only its type matters.
 */
package com.bravotix.benben.event;

public class PingEvent {
}
