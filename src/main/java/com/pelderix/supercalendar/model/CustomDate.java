/*
 * Holds one calendar day as plain year, month and day fields. It formats the day either with
 * dashes for display or as the compact digit string used as a database key.
 */
package com.pelderix.supercalendar.model;

/**
 * 日历上的一天，month 为 1-12
 */
public class CustomDate {
    public int year;
    public int month;
    public int day;

    public CustomDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Pads to two digits only: 7 becomes 07 and 12 stays 12. The year is never padded.
     */
    private static String pad(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    // yyyy-MM-dd
    @Override
    public String toString() {
        return year + "-" + pad(month) + "-" + pad(day);
    }

    // yyyyMMdd，数据库中的日期格式
    public String toComString() {
        return year + pad(month) + pad(day);
    }
}
