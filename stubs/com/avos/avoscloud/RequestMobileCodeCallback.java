/*
 * Stand-in for the AVOSCloud SDK's RequestMobileCodeCallback (see AVOSCloud.java): told once the
 * SMS request is answered, with null on success.
 */
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
