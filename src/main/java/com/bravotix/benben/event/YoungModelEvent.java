/*
 * Event object carrying one boolean, startModel, set at construction.
 */
package com.bravotix.benben.event;

public class YoungModelEvent {
    public boolean startModel;

    public YoungModelEvent(boolean startModel) {
        this.startModel = startModel;
    }
}
