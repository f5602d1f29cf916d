/*
 * Turns a start and end timestamp into a duration string rounded down to 100 ms and capped with
 * the label ">5000".
 */
package com.mimeren.eshore.util;

/**
 * 计算耗时的工具类
 */
public class TrackTimeUtil {
    public static final String MAX_TIME_STRING = ">5000";
    public static final long MAX_TIME_LIMITED = 5000;
    public static final long TIME_RANGE = 100;   
    /**
     * 计算消耗的时间，按100毫秒取整
     * 
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 用时
     */
    public static String getTrackTimeString(long startTime, long endTime) {
        String timeString = "";
        if(endTime > startTime ){
            // Integer division rounds down: 1000 to 1250 gives 250/100*100 = 200.
            int timeInterval = (int)((endTime - startTime)/TIME_RANGE*TIME_RANGE);
            // 5050 ms rounds to 5000 and stays "5000"; 5100 or more returns ">5000".
            if(timeInterval  > MAX_TIME_LIMITED){
                timeString =  MAX_TIME_STRING;
            }else{
                timeString = String.valueOf(timeInterval);
            }
        }
        // "" when endTime is not after startTime.
        return timeString;
    }
}
