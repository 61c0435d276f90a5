/*
 * Holds shared log tag strings as static fields on an enum with no constants, so no instance can
 * be made.
 */
package com.fenlaro.neckfragrances.appUtils;

enum LogTags {
    ;
    public static String volleyTag = "VolleyHelper";

    public static String dbTag = "DBHelper";
}
