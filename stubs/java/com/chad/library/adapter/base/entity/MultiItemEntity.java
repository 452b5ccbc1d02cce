// Stands in for BRVAH 2.x MultiItemEntity (com.chad.library.adapter.base.entity): an item's view type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
