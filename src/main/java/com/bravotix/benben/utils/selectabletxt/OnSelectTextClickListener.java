/*
 * Callbacks for selectable text: a delete action and a multi-select action carrying text.
 */
package com.bravotix.benben.utils.selectabletxt;

public interface OnSelectTextClickListener {

    /**
     * 点击了删除按钮
     */
    public void onDelClick();

    /**
     * @param selectedStr 要选中的字符串
     */
    public void onMultSelectClick(CharSequence selectedStr);


}
