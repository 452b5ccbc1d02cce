/*
 * Row for the adapter library's multi-layout lists: getItemType returns the type fixed at
 * construction, and bean carries the row's data.
 */
package com.bravotix.benben.entry;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 说明:多布局列表项, itemType 决定布局
 */
public class MultEntry<T> implements MultiItemEntity {
    private int itemType;
    public T bean;

    public MultEntry(int itemType, T bean) {
        this.itemType = itemType;
        this.bean = bean;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
