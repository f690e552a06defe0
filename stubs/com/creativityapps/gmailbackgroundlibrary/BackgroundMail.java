/*
 * Stand-in for the gmailbackgroundlibrary's BackgroundMail, which no package registry serves: the
 * builder members the app calls. send() sends a plain text mail with JavaMail
 * (com.sun.mail:android-mail) over SMTP to the host and port set in the system properties
 * "mail.smtp.host" and "mail.smtp.port" (default 25), from and logged in as the user name, off the
 * main thread; then it calls the success or the fail callback on the main thread. With no host
 * set, the send fails.
 */
package com.creativityapps.gmailbackgroundlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Chained setters store the mail fields and both callbacks on one instance, and newBuilder ignores
 * its Context. Transmit reads those fields only when send's worker thread runs, building an
 * authenticated session from them. A failed send is logged, and a callback left null means that
 * outcome reaches no one.
 */
public class BackgroundMail {
    public interface OnSuccessCallback {
        void onSuccess();
    }

    public interface OnFailCallback {
        void onFail();
    }

    private String username;
    private String password;
    private String mailto;
    private String subject;
    private String body;
    private OnSuccessCallback onSuccessCallback;
    private OnFailCallback onFailCallback;

    public static BackgroundMail newBuilder(Context context) {
        return new BackgroundMail();
    }

    public BackgroundMail withUsername(String username) {
        this.username = username;
        return this;
    }

    public BackgroundMail withPassword(String password) {
        this.password = password;
        return this;
    }

    public BackgroundMail withMailto(String mailto) {
        this.mailto = mailto;
        return this;
    }

    public BackgroundMail withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public BackgroundMail withBody(String body) {
        this.body = body;
        return this;
    }

    public BackgroundMail withOnSuccessCallback(OnSuccessCallback onSuccessCallback) {
        this.onSuccessCallback = onSuccessCallback;
        return this;
    }

    public BackgroundMail withOnFailCallback(OnFailCallback onFailCallback) {
        this.onFailCallback = onFailCallback;
        return this;
    }

    public void send() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean sent;
            try {
                transmit();
                sent = true;
            } catch (Exception e) {
                Log.e("BackgroundMail", "send failed", e);
                sent = false;
            }
            final boolean ok = sent;
            main.post(() -> {
                if (ok && onSuccessCallback != null) {
                    onSuccessCallback.onSuccess();
                } else if (!ok && onFailCallback != null) {
                    onFailCallback.onFail();
                }
            });
        }).start();
    }

    private void transmit() throws Exception {
        String host = System.getProperty("mail.smtp.host");
        if (host == null) {
            throw new IllegalStateException("mail.smtp.host is not set");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(username));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailto));
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
