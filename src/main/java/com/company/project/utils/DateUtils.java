/*
 * Returns the current system time as a new Date.
 */
package com.company.project.utils;

import java.util.Date;

public class DateUtils {

    public static Date getNowTime() {
        return new Date();
    }
}
