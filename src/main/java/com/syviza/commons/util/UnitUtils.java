/*
 * Converts milliseconds or nanoseconds to whole minutes by chained integer division, truncating
 * toward zero.
 */
package com.syviza.commons.util;

public class UnitUtils {

    /**
     * 毫秒转分钟(向下取整)
     * 1000 * 60
     * @return 返回0到2147483647分钟，不建议使用超过2147483647分钟的
     */
    public static int convertMilliSecondToMinute(long milliSecond){
        // For example, 119999 ms gives 1 minute; a result above the int range wraps through the
        // cast.
        return (int) (milliSecond
                / 1000
                / 60);
    }

    /**
     * 纳秒转分钟(向下取整)
     * 1000 * 1000 * 1000 * 60
     * @return 返回0到2147483647分钟，不建议使用超过2147483647分钟的
     */
    public static int convertNanoSecondToMinute(long nanoSecond){
        return (int) (nanoSecond
                / 1000
                / 1000
                / 1000
                / 60);
    }

}
