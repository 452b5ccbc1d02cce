package com.bravotix.benben.event;

/**
 * 说明: 顶号情况
 */

public class ResetAppEvent {
}
