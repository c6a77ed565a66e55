package com.telrarex.vkapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Access to the device's accounts, which account selection lists.
 */
public class AuthHelper {

    static final int REQUEST_ACCOUNTS_PERMISSION = 20180312;

    /**
     * True when the app may read the device's accounts; otherwise asks for it and returns false.
     */
    public static boolean checkAccess(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS_PERMISSION);
        return false;
    }
}
