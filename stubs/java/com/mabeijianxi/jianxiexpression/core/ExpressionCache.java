// Stands in for jianxiexpression's fork (com.mabeijianxi.jianxiexpression.core.ExpressionCache): emoji pages, kept as Unicode text (no art here).
package com.mabeijianxi.jianxiexpression.core;

public class ExpressionCache {

    public static final String[] page_6 = range(0x1F600, 20);
    public static final String[] page_7 = range(0x1F614, 20);
    public static final String[] page_8 = range(0x1F628, 20);
    public static final String[] page_9 = range(0x1F63C, 20);
    public static final String[] page_10 = range(0x1F330, 20);
    public static final String[] page_11 = range(0x1F344, 20);
    public static final String[] page_12 = range(0x1F358, 20);

    private static final String[] pageTitle = {"最近", "表情", "美食"};

    public static String[] getPageTitle() {
        return pageTitle;
    }

    private static String[] range(int first, int count) {
        String[] page = new String[count];
        for (int i = 0; i < count; i++) page[i] = new String(Character.toChars(first + i));
        return page;
    }
}
