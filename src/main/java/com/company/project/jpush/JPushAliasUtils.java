/*
 * Push token registration hook; its single method has an empty body.
 */
package com.company.project.jpush;

import android.content.Context;

public class JPushAliasUtils {



    public static void jPushRegisterToken( Context context,final String token) {

    }
}
