/*
 * Holds string labels used to tag tracking events; it has constants only and no behavior.
 */
package com.mimeren.eshore.util;

public final class TrackUtil {
    
    /** 统计标签，标识聚合底板显示 */
    public static final String TAG_BELUGA = "beluga_show";
    /** 统计标签，更新自己 */
    public static final String UPDATE_CLIENT = "update_client";
    /** 统计标签，标识事项详情加载的时间*/
    public static final String DETAIL_LOAD_TIME = "detail_load_time";

}
