/*
 * Stand-in for the AVOSCloud (LeanCloud) SDK, which no package registry serves: only the members
 * the app calls. requestSMSCodeInBackground posts the SMS request as JSON (phone number, template
 * name and the template's values; app id and key as headers) to <server>/1.1/requestSmsCode,
 * where <server> is the system property "avoscloud.server" (such as http://127.0.0.1:8000). It
 * runs off the main thread and answers on the main thread: done(null) for a 2xx answer,
 * done(AVException) for any other answer, no answer or no server set.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AVOSCloud {
    public static final String SERVER_PROPERTY = "avoscloud.server";

    private static String applicationId;
    private static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        AVOSCloud.applicationId = applicationId;
        AVOSCloud.clientKey = clientKey;
    }

    public static void requestSMSCodeInBackground(final String phone, final String templateName,
                                                  final Map<String, Object> values,
                                                  final RequestMobileCodeCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            AVException error;
            try {
                error = post(phone, templateName, values);
            } catch (Exception e) {
                error = new AVException("no answer: " + e);
            }
            final AVException result = error;
            main.post(() -> callback.done(result));
        }).start();
    }

    private static AVException post(String phone, String templateName, Map<String, Object> values) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null) {
            return new AVException(SERVER_PROPERTY + " is not set");
        }
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            body.put(e.getKey(), e.getValue());
        }
        body.put("mobilePhoneNumber", phone);
        body.put("template", templateName);
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/1.1/requestSmsCode").openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-LC-Id", applicationId);
            conn.setRequestProperty("X-LC-Key", clientKey);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            return code / 100 == 2 ? null : new AVException("answer " + code + " " + conn.getResponseMessage());
        } finally {
            conn.disconnect();
        }
    }
}
