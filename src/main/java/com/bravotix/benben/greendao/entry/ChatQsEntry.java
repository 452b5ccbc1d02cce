package com.bravotix.benben.greendao.entry;

import java.util.ArrayList;
import java.util.List;

public class ChatQsEntry {
    public String id;//问题ID，答题时需要
    public String no;//问题编号
    public String question;//问题内容
    /**
     * Starts as an empty list rather than null.
     */
    public List<String> answerlist = new ArrayList<>();//答案列表
    public String selectcount;//可选答案个数，目前最大为2
    //原始选项
    public String customAnswer;//如果此题未做直接为空,如果做了就记录答案
    //二次处理的选项
    public String selectAnswer;//可选答案 mutigleChat answer 经过customAnswer处理 和 原始选项处理的最后结果
    //最终传给后台的的答案
    public String answer;//允许有最终答案
}
