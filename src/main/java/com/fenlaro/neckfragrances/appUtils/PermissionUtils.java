/*
 * Reports whether every permission in a list is granted to a context.
 */
package com.fenlaro.neckfragrances.appUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {


    public static boolean hasPermissions(Context context, String... permissions) {

        // Below API 23, or with a null context or list, this returns true without checking, and an
        // empty list is also true. Otherwise the first denied permission returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
