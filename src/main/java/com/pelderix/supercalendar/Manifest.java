/*
 * Declares the push-receive permission name as a string constant.
 */
package com.pelderix.supercalendar;

public final class Manifest {

    public static final class permission {

        /**
         * 小米推送所需权限
         */
        public static final String MIPUSH_RECEIVE = "com.pelderix.supercalendar.permission.MIPUSH_RECEIVE";
    }
}
