/*
 * One list entry, holding a value and its group letter.
 */
package com.bravotix.benben.widget.azlist;

/**
 * A-Z列表的一项：值和它的首字母（A-Z 或 #）
 */
public class AZItemEntity<T> {
    public T value;
    public String sortLetters;
}
