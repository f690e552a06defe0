/*
 * Declares a single request code for asking for several permissions at once.
 */
package com.dortavan.drivermate.permission;

public interface ApplicationConstants {
    final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
}
