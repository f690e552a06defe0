/*
 * Runs APNUtil against a test telephony provider whose only row is a wap APN on port 80, with the
 * mobile network reported as connected. The same HTTP client is configured twice. With an empty
 * proxy column it must gain no default proxy. After the column is filled, it must route through
 * that host on the row's port.
 */
package com.dortavan.drivermate;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.dortavan.drivermate.utils.APNUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The proxy of a wap APN, read from the preferred APN as the telephony provider gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApnProxyTest {
    public static class Carriers extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test changes the
         * row's proxy column through this field between calls.
         */
        static String proxy;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection and selection are ignored, so every query, whatever it asks,
            // gets this one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "apn", "type", "proxy", "port", "user", "password"});
            cursor.addRow(new Object[]{1, "cmwap", "default", proxy, "80", "", ""});
            return cursor;
        }

        /**
         * Setup always succeeds; the write and type methods below do nothing, since the test only
         * reads.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void wapApnWithoutAProxyConnectsDirectly() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under the telephony authority, where the platform's APN table is
        // looked up.
        Robolectric.setupContentProvider(Carriers.class, "telephony");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED));
        DefaultHttpClient client = new DefaultHttpClient();

        Carriers.proxy = "";
        APNUtil.setProxy(app, client);
        // Only required to finish without throwing when the proxy is empty.
        APNUtil.setProxyForWebView(app, new WebView(app));
        assertNull(client.getParams().getParameter("http.route.default-proxy"));

        Carriers.proxy = "proxy.example";
        APNUtil.setProxy(app, client);
        // The expected port 80 matches the row's port column.
        assertEquals(new HttpHost("proxy.example", 80), client.getParams().getParameter("http.route.default-proxy"));
    }
}
