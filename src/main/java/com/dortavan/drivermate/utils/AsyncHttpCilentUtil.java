/*
 * Keeps one lazily built AsyncHttpClient in static state, with a persistent cookie store, and
 * offers ways to cancel its requests. getInstance builds the client on its first call.
 * setClientNull clears cookies and cancels requests but keeps the client object, so hasClient
 * still returns true afterwards and getInstance returns the same client.
 */
package com.dortavan.drivermate.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

public class AsyncHttpCilentUtil {
	private static AsyncHttpClient client = null;

	private static PersistentCookieStore myCookieStore;

	public static AsyncHttpClient getInstance(Context context) {
		if (AsyncHttpCilentUtil.client == null) {
			// The cookie store is built from the Context of the first call only. Contexts passed
			// later are ignored.
			myCookieStore = new PersistentCookieStore(context);

			client = new AsyncHttpClient();
			// 11000 ms timeout. setMaxRetriesAndTimeout(2, 1000) allows up to two retries with
			// 1000 ms between them.
			client.setTimeout(11000);
			client.setCookieStore(myCookieStore);
			client.setMaxRetriesAndTimeout(2, 1000);
		}

		return AsyncHttpCilentUtil.client;
	}

	public static void setClientNull(Context context) {
		if (AsyncHttpCilentUtil.client != null) {
			myCookieStore.clear();
			try {
				// Each cancel call has its own try, so a failure cancelling the context's requests
				// does not skip cancelAllRequests. The true argument allows running requests to be
				// interrupted.
				client.cancelRequests(context, true);
			} catch (Exception ex) {
				LogUtil.log("client cancel exception:" + ex.toString());
			}

			try {
				client.cancelAllRequests(true);
			} catch (Exception ex) {
				LogUtil.log("client cancel exception:" + ex.toString());
			}
		}
	}
	
	public static boolean hasClient() {
		if (AsyncHttpCilentUtil.client != null) {
			return true;
		}else
			return false;
	}

	/**
	 * Same cancellation as setClientNull, but stored cookies are kept.
	 */
	public static void cancelAll(Context context) {
		if (AsyncHttpCilentUtil.client != null) {
			try {
				client.cancelRequests(context, true);
			} catch (Exception ex) {
				LogUtil.log("client cancel exception:" + ex.toString());
			}

			try {
				client.cancelAllRequests(true);
			} catch (Exception ex) {
				LogUtil.log("client cancel exception:" + ex.toString());
			}
		}
	}
}
