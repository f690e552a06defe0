package com.dortavan.drivermate.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class UserPermissions {

    /**
     * Asks in one request for every permission in the list that is not granted yet; the answer
     * comes to the activity's onRequestPermissionsResult with REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
     * Returns whether anything had to be asked.
     */
    public static boolean checkIfTheUserPermissionNeeded(Activity activity, List<AppPermissions> permissions) {
        List<String> needed = new ArrayList<String>();
        for (AppPermissions p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                needed.add(p.getPermission());
            }
        }
        if (needed.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, needed.toArray(new String[needed.size()]),
                ApplicationConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        return true;
    }
}
