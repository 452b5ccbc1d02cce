/*
 * Serializable login reply with a status code, error message, token and user profile, plus mood
 * items of unspecified element type, interests, partner requirements and a first-open-today marker
 * string.
 */
package com.bravotix.benben.entry;

import java.io.Serializable;
import java.util.List;

public class LoginEntry implements Serializable {
    public String stat;// =1表示登陆成功，-1参数非法，-2用户名不存在，-3密码错误，-4未知错误
    public String msg;// 当stat!=1时，服务器返回错误消息
    public String token;// 登陆成功的用户令牌
    public UserEntry userinfor;// 用户个人资料，格式同取用户信息（profilefields为null或空时，表示本次登陆为首次完善个人信息的用户，找回密码和登录成功页面分流代码放在这里）
    public List<?> think;// 用户心情，格式同取用户心情，没有心情时为空数组
    public List<InterestEntry> interest;// 兴趣爱好列表，格式同取兴趣爱好人
    public List<String> objectlist;// 取择偶要求
    public String todayfirst;// 今天是否第一次打开app，空字符串表示今天已经进入过app，”first”表示今天第一次打开app
}
