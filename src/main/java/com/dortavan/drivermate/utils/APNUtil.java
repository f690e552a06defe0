/*
 * Reads the preferred APN row from the telephony content provider and, when a mobile connection is
 * up on a WAP-type APN, applies that row's proxy to HTTP clients or a WebView.
 * getCurrentUsedAPNType classifies the APN name through APNMatchTools.matchAPN. getProxy reads
 * proxy host, port and credentials from the same row. The remaining methods share one gate: the
 * mobile network is CONNECTED and the classified type contains "wap". Only then do they call
 * getProxy.
 */
package com.dortavan.drivermate.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.webkit.WebView;

import cz.msebera.android.httpclient.client.HttpClient;

import cz.msebera.android.httpclient.HttpHost;

public class APNUtil {
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	
	/**
	 * 获取当前正在使用的APN类型
	 */
	public static String getCurrentUsedAPNType(Context context){
		String apnType = APNMatchTools.APNNet.UNKNOW;
		
		try{
			ContentResolver resolver = context.getContentResolver();
			// The projection order fixes the column indexes used below: 0 is _id, 1 is apn, 2 is
			// type.
			Cursor cursor = resolver.query(PREFERRED_APN_URI, new String[]{"_id", "apn", "type"}, null, null, null);
			cursor.moveToFirst();
			// After moveToFirst, isAfterLast is true only when the query returned no rows, so no
			// preferred APN gives UNKNOW.
			if (cursor.isAfterLast()) {
				cursor.close();
				return apnType;
			} else {
			    String name = cursor.getString(1);
			    String type = cursor.getString(2);
			    android.util.Log.i("sinova",  name);
			    android.util.Log.i("sinova", type);
			    
			    // Only the APN name decides the result. The type column read above is just logged.
			    apnType = APNMatchTools.matchAPN(name);
			    cursor.close();
			}
		}catch(Exception ex){
			android.util.Log.e("getCurrentUsedAPNType", String.valueOf(ex.getMessage()));
		}
		
	   return apnType;
	}
	
	/**
	 * 获取当前APN代理
	 */
	public static Proxy getProxy(Context context){
		ContentResolver resolver = context.getContentResolver();
		// A null projection returns every column, so proxy, port, user and password can be looked
		// up by name.
		Cursor cursor = resolver.query(PREFERRED_APN_URI, null, null, null, null);
		cursor.moveToFirst();
		
		String host = cursor.getString(cursor.getColumnIndex("proxy"));
		
		Proxy proxy = null;
		
		// An empty or null proxy host means the APN has no proxy, and the method returns null.
		if(!"".equals(host) && host != null){
			proxy = new Proxy();
			proxy.setHost(cursor.getString(cursor.getColumnIndex("proxy")));
			// The port is kept as a string here. setProxy parses it, so a value such as "80"
			// becomes the int 80.
			proxy.setPort(cursor.getString(cursor.getColumnIndex("port")));
			proxy.setUsername(cursor.getString(cursor.getColumnIndex("user")));
			proxy.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			
			android.util.Log.i("sinva", proxy.toString());
		}
		
		cursor.close();
		
		return proxy;
	}
	
	/**
	 * 获取适用于WebService联网方式的代理
	 */
	public static Proxy getProxyForHttpTransportSE(Context context){
		Proxy proxy = null;
		
		ConnectivityManager manager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a CONNECTED mobile network qualifies. On other networks, or when mobile is down,
		// the result stays null.
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
	            .getState() == State.CONNECTED) {
			// "wap" matches cmwap, 3gwap, uniwap and ctwap. The "net" types and UNKNOW get no
			// proxy.
			if(getCurrentUsedAPNType(context).toLowerCase().contains("wap")){
				proxy = getProxy(context);
			}
		}
		
		return proxy;
	}
	
	/**
	 * 获取适用于URLConnection联网方式的代理
	 */
	public static Proxy getProxyForURLConnection(Context context){
		// Same gate and result as getProxyForHttpTransportSE.
		Proxy proxy = null;
		
		ConnectivityManager manager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
	            .getState() == State.CONNECTED) {
			if(getCurrentUsedAPNType(context).toLowerCase().contains("wap")){
				proxy = getProxy(context);
			}
		}
		
		return proxy;
	}

	
	
	
	/**
	 * 适用于HttpClient,Apache Httpclient和Android自带的httpclient
	 */
	public static void setProxy(Context context, HttpClient httpClient){
		ConnectivityManager manager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
	            .getState() == State.CONNECTED) {
			if(getCurrentUsedAPNType(context).toLowerCase().contains("wap")){
				Proxy proxy = getProxy(context);
				// A wap APN may have no proxy set; the client then connects directly.
				if (proxy != null) {
					// Integer.valueOf throws NumberFormatException if the stored port is not
					// numeric. The host set under "http.route.default-proxy" becomes the client's
					// default proxy route.
					HttpHost localHttpHost = new HttpHost(proxy.getHost(), Integer.valueOf(proxy.getPort()).intValue());
					httpClient.getParams().setParameter("http.route.default-proxy",localHttpHost );
				}
			}
		}
	}
	
	/**
	 * 适用于WebView访问
	 */
	public static void setProxyForWebView(Context context, WebView webView){
		ConnectivityManager manager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
	            .getState() == State.CONNECTED) {
			if(getCurrentUsedAPNType(context).toLowerCase().contains("wap")){
				Proxy proxy = getProxy(context);
				// Stores the APN user and password on the WebView, keyed by the proxy host, with
				// the port string passed in the realm position.
				if (proxy != null)
					webView.setHttpAuthUsernamePassword(proxy.getHost(), proxy.getPort(), proxy.getUsername(), proxy.getPassword());
				

		}
		}
	}

	
}
