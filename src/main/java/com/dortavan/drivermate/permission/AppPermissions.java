package com.dortavan.drivermate.permission;

/**
 * A runtime permission the app asks for, with the name shown for it.
 */
public class AppPermissions {
    private final String permission;
    private final String name;

    public AppPermissions(String permission, String name) {
        this.permission = permission;
        this.name = name;
    }

    public String getPermission() {
        return permission;
    }

    public String getName() {
        return name;
    }
}
