package com.bravotix.benben.entry;

import java.util.List;

public class MyKissListEntry {
    public int kisscount;//我的kiss 次数 没用
    public List<KissUserEntry> kisslist;//Kiss我的 列表
}
