/*
 * Carries one analytics event: its id, a duration, type, result and extra text, plus begin and end
 * timestamps. toMap turns the string attributes into a parameter map.
 */
package com.ixrozo.data;

import java.util.HashMap;

public class UmengEvent {
    public String eventId;
    public String duration;
    /** 事件动作的类型 **/
    public String type;
    /** 事件动作的结果 **/
    public String result;
    /** 其他信息 **/
    public String other;
    /** 事件动作的开始时间 **/
    public long beginTime;
    /** 事件动作的结束时间 **/
    public long endTime;
    
    /**
     * Puts only the non-null type, duration, result and other, so an unset field is absent from
     * the map rather than mapped to null. eventId, beginTime and endTime never enter the map.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        if(type!=null){
            map.put("type", type);
        }
        if(duration!=null){
            map.put("duration", duration);
        }
        if(result!=null){
            map.put("result", result);
        }
        if(other!=null){
            map.put("other", other);
        }
        return map;
    }
}
