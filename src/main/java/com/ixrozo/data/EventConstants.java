/*
 * Groups the string values for analytics events under three prefixes: EVENT_ for what happened,
 * TYPE_ for the kind of action and RESULT_ for its outcome. Every field in an interface is
 * implicitly public, static and final, so the modifiers written here add nothing. A class that
 * implements the interface can use the names without qualification.
 */
package com.ixrozo.data;

/**
 * 需要收集的事件类型和值的定义
 *
 */
public interface EventConstants {
    static final String EVENT_LOGIN = "login";// 登录 
    static final String EVENT_LOGOUT = "logout";// 退出 
    static final String EVENT_CALL = "call";// 呼出 
    static final String EVENT_INVITE = "invite";// 邀请 
    static final String EVENT_DRAWING = "drawing";// 抽奖 
    static final String EVENT_LUCKBET = "luckbet";// 竞猜投注 
    static final String EVENT_ADS = "ads";// 广告 
    static final String EVENT_CHARGE = "charge";// 充值 
    static final String EVENT_REBIND = "rebind";// 重新绑定 
    static final String EVENT_UPDATE = "update";// 更新 
    static final String EVENT_REGIST = "regist";// 注册
    static final String EVENT_CHECKIN = "checkin";// 签到
    static final String EVENT_PASSWORD = "password";// 修改密码
    
    
    /**
     * TYPE_RESET and TYPE_FIND carry the same comment but hold different strings, so a receiver
     * that compares values sees them as two distinct types.
     */
    static final String TYPE_EXCHANGE = "exchange";// 兑换，话费兑换
    static final String TYPE_QUERY = "query";// 查询话费
    static final String TYPE_RESET = "reset";// 找回密码
    static final String TYPE_WAP = "wap";// 充值wap
    static final String TYPE_SMS = "sms";// 充值sms
    static final String TYPE_BIND = "bind";// 绑定新手机
    
    static final String TYPE_NORMAL = "normal";// 普通邀请
    static final String TYPE_AUTO = "auto";// 自动邀请
    static final String TYPE_DEVICE = "device";// 设备邀请
    
    static final String TYPE_RECORD = "record";// 消费记录
    static final String TYPE_RULE = "rule";// 资费规则
    static final String TYPE_FIND = "find";// 找回密码
    static final String TYPE_EXIT = "exit";// 退出登录
    
    /**
     * Result codes mix words and numeric strings, so compare them with equals on String and never
     * parse them as numbers.
     */
    static final String RESULT_NULL = "404";// 其他结果
    static final String RESULT_CANCEL = "cancel";// 取消
    static final String RESULT_SUCCESS = "success";// 成功 
    static final String RESULT_TIMEOUT = "timeout";// 超时 
    static final String RESULT_JSON_EXCEPTION = "886";// JSONException
}
