package com.bravotix.benben.entry;

/**
 * 说明:聊天列表项, 同 MultEntry: itemType 决定布局
 */
public class ChatMultiEntry<T> extends MultEntry<T> {

    public ChatMultiEntry(int itemType, T bean) {
        super(itemType, bean);
    }
}
