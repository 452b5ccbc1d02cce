package com.bravotix.benben.entry;

import java.util.List;

public class QuestionEntry {
    public String id;//问题ID，答题时需要
    public String no;//问题编号
    public String question;//问题内容
    public List<String> answerlist;//答案列表
    public String selectcount;//可选答案个数，目前最大为2
}
