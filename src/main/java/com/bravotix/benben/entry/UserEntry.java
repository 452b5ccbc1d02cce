package com.bravotix.benben.entry;

import java.io.Serializable;
import java.util.List;

public class UserEntry implements Serializable {

    public int uid;
    public String nick;
    public String face;
    public String sex;
    public String birth;// 2015-01-01
    public String age;
    public String object;// 择偶要求权重，数字底下有"1,2"这种形式 1：相貌，2：学历，3：收入，4：身高，5：工作性质，6：户籍，拥有房车情况，7：住房条件
    public String sexorientation;// 性取向
    public String city;
    public String height;// 身高
    public String weight;// 体重 单位kg
    public String smoke;// 是否吸烟 1,2,不抽烟,经常抽,很少抽,从前抽
    public String drink;// 是否喝酒
    public String pet;// 爱好宠物 0,1,0,1,都不爱，大猫，小猫，小狗，鸟，水族
    public String character;// 性格
    public String introduction;// 自我简介
    public String label;// 0,1,2,3 有默认标签（数字代表下标），'another' 有自定义标签
    public ThinkEntry think;// 心情 说明假如没发心情则只有pic,
    public List<MediaEntry> pic;
    public boolean zhanguang;// 是否发过展光 说明 true 已发展光 nick,age等字段返回空
    public String relation;// area => 地区，lover => 恋人，exchangefriend => 影子，simlove => 同城恋，qqwechat => qq微信，friend => 真爱，undetermined=>未定 现在没有下边所有字段都置空
    public boolean loveit;//喜欢
    public boolean vip;
    public int lovercount;
    public String latitude;//纬度
    public String longitude;//经度
    public String company;
    public String school;
    public String position;
    public String constellation;//星座

    public boolean showprofile;//展示资料状态
    public boolean newprofile;//展光资料是否是新完善的
    public boolean newthink;
    public String education;//教育程度
    public boolean myzhanguang;
    public String child;//子女状况
    public String currentThink; //自定义的心声

    /**
     * Users are equal when their numeric uid matches; every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        UserEntry entry = (UserEntry) obj;
        if (entry.uid == uid) {
            return true;
        }
        return false;
    }
}
