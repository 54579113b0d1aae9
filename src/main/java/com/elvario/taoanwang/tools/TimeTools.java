/*
 * Formats a millisecond duration as zero-padded hours:minutes:seconds.
 */
package com.elvario.taoanwang.tools;

public class TimeTools {


    public static String getCountTimeByLong(long millis) {
        // Fractional seconds are dropped, e.g. 3,725,999 ms gives 3725 s, which splits into 1 h, 2
        // min and 5 s and prints "01:02:05".
        int totalTime = (int) (millis / 1000);//秒
        int hour = 0, minute = 0, second = 0;
        if (3600 <= totalTime) {
            hour = totalTime / 3600;
            totalTime = totalTime - 3600 * hour;
        }
        if (60 <= totalTime) {
            minute = totalTime / 60;
            totalTime = totalTime - 60 * minute;
        }
        if (0 <= totalTime) {
            second = totalTime;

        }
        StringBuilder sb = new StringBuilder();
        // Hours are padded to two digits but not capped, so 100 or more hours print three or more
        // digits; negative input leaves every part 0 and prints "00:00:00".
        if (hour < 10) {
            sb.append("0").append(hour).append(":");
        } else {
            sb.append(hour).append(":");
        }
        if (minute < 10) {
            sb.append("0").append(minute).append(":");
        } else {
            sb.append(minute).append(":");
        }
        if (second < 10) {
            sb.append("0").append(second);
        } else {
            sb.append(second);
        }
        return sb.toString();
    }
}
