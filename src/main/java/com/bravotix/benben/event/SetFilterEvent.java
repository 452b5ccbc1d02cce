/*
 * Fieldless event class; only the type itself carries any meaning.
 */
package com.bravotix.benben.event;

public class SetFilterEvent {

    //第一次进入用户心声界面提示在发心声之前设置过滤条件,启用后，心声将由符合过滤条件的人介绍给你
}
