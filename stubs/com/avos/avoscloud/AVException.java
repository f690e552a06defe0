/*
 * Stand-in for the AVOSCloud SDK's AVException (see AVOSCloud.java): why a request failed.
 */
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
