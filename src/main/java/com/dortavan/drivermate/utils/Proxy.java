/*
 * Plain holder for an APN's proxy settings, filled field by field through setters. Every field
 * starts null, and the port stays text, so parsing it is left to the caller.
 */
package com.dortavan.drivermate.utils;

/**
 * The proxy of an APN: host, port as text, and the credentials.
 */
public class Proxy {
    private String host;
    private String port;
    private String username;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is left out, so printing or logging this object does not show it.
        return "Proxy[host=" + host + ", port=" + port + ", username=" + username + "]";
    }
}
