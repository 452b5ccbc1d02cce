/*
 * A shared static field that hands a user list from one screen to the next.
 */
package com.bravotix.benben.ui.main;

import com.bravotix.benben.entry.UserEntry;

import java.util.List;

/**
 * 打开 OtherSpaceActivity 前放入要翻看的用户列表, 该页读取后置空
 */
public class UserListPage {
    public static List<UserEntry> data;
}
