/*
 * Sets up process-wide state when the application is created. It stores itself in a static
 * instance, installs the crash handler, initialises the cloud SDK, and builds the preferences
 * helper, cookie store and two HTTP clients that static getters hand to the rest of the app. Those
 * static fields stay null until onCreate runs, so the getters depend on the application having
 * started. It also keeps registered activities for exit, which finishes each one still alive and
 * then kills the process. It can also classify the active connection by its APN name.
 */
package com.dortavan.drivermate.base;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.avos.avoscloud.AVOSCloud;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.model.DriveDataReported;
import com.dortavan.drivermate.utils.APNUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseApplication extends Application {

    public static  String mSP_login="com.xxj.app.login";//登录信息
    private static  SharePreferenceUtil preferences;
    public Context mContext;
    public static String ACTION_UPDATE="com.iquyue.app.update";

    private static PersistentCookieStore myCookieStore;
    /**
     * Assigned at the start of onCreate. getInstance, setNetworkType and getAsyncHttpClient all
     * read it.
     */
    public static BaseApplication instance;
    public static String networkType;
    public static String DATEFORMAT="yyyy-MM-dd HH:mm";
    public static String DATEFORMAT_NUMBER="yyyyMMddHHmm";
    public static String DATEFORMAT_DAY="yyyy-MM-dd";



    public double mLatitude;//纬度
    public double mLongitude;//经度
    public static final String PREVOIUSLATITUDE="mLatitude";
    public static final String PREVOIUSLONGITUDE="mLongitude";

    public boolean selfPOICreated=false;
    private NotificationManager nm;
    // 定位请求,请按照您具体的ID来传递。
    public static final String strKey = "YOUR_LOCATION_KEY";
    public static final String DORTAVAN_DRIVERMATE = "DORTAVAN_DRIVERMATE";


    /**
     * Both clients are built once in onCreate and shared, and each getter call changes that same
     * instance before returning it.
     */
    private static AsyncHttpClient asyncHttpClient;
    private static SyncHttpClient syncHttpClient;
    public static PersistentCookieStore getMyCookieStore(){
        return myCookieStore;
    }

    // Weak references, so a registered activity is freed once it is destroyed.
    private List<WeakReference<Activity>> mList = new ArrayList<WeakReference<Activity>>();


    /**
     * Registers an activity so that exit will finish it if it has not yet been collected.
     */
    public void addActivity(Activity m){
        mList.add(new WeakReference<Activity>(m));
    }
    public boolean noCurrentLocationName=false;

    public List<Activity> deviceInfoList = new ArrayList<Activity>();

    public Map<String,DriveDataReported> driveDataReportedMap = new HashMap<String,DriveDataReported>();;




    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the cookie store below is built from instance's application
        // context.
        instance = this;

        CrashHandler crashHandler = CrashHandler.getInstance();

        crashHandler.init(getApplicationContext());

        AVOSCloud.initialize(this,"YOUR_APP_ID","YOUR_APP_KEY");

        // The field is static although it is written through this, so getSharePreferenceUtil
        // returns null until this line has run.
        this.preferences = new SharePreferenceUtil(getApplicationContext());
        this.nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        BaseApplication.myCookieStore = new PersistentCookieStore(instance.getApplicationContext());

        asyncHttpClient = new AsyncHttpClient();
        // The timeout is 50000 ms, that is 50 seconds, and the user agent is an empty string, the
        // same for both clients.
        asyncHttpClient.setTimeout(50000);
        asyncHttpClient.setUserAgent("");

        syncHttpClient = new SyncHttpClient();
        syncHttpClient.setTimeout(50000);
        syncHttpClient.setUserAgent("");
    }


    public int getResourceIdentifier(String picName) {
        // Resources.getIdentifier returns 0 when no drawable of that name exists in this package,
        // so 0 means not found.
        int resId = getResources().getIdentifier(picName, "drawable", getPackageName());
        return resId;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("BaseApplication", "onLowMemory");
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("BaseApplication", "onTerminate");
    }


    private void sendNotification(String avatarFrom, String msgFrom,
                                  String fromNickName, String msgBody) {
        Notification notification = new Notification(R.drawable.appicon,
                fromNickName, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
    }

    public static SharePreferenceUtil getSharePreferenceUtil(){
        return preferences;
    }

    public static BaseApplication getInstance() {
        return instance;
    }
    /**
     * Each call first clears any default proxy route left on the shared client. It then passes the
     * client to APNUtil.setProxy with the application context, so proxy settings are redone on
     * every fetch.
     */
    public static AsyncHttpClient getAsyncHttpClient() {
        asyncHttpClient.getHttpClient().getParams().removeParameter("http.route.default-proxy");
        APNUtil.setProxy(BaseApplication.getInstance().getApplicationContext(), asyncHttpClient.getHttpClient());
        return asyncHttpClient;
    }
    public static SyncHttpClient getSyncHttpClient() {
        // Only removes the default proxy route. Unlike the async getter, it does not call APNUtil.
        syncHttpClient.getHttpClient().getParams().removeParameter("http.route.default-proxy");
        return syncHttpClient;
    }

    public void exit(){

        // The finally block kills the process even if finishing an activity throws.
        try{
            for (WeakReference<Activity> ref : mList) {
                Activity mActivity = ref.get();
                if (mActivity != null) {
                    mActivity.finish();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
    //"ctwap"/"cmwap" for wap APNs, "" when no network is available, otherwise "wifi"
    static String setNetworkType() {
        // Starts as wifi, so an available connection whose extra info is null or not one of the
        // four wap names is reported as wifi.
        String networkType="wifi";

        ConnectivityManager conMan =(ConnectivityManager)instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWrokInfo=conMan.getActiveNetworkInfo();

        if(netWrokInfo==null||!netWrokInfo.isAvailable()){
            networkType="";
        }else{
            String extraInfo=netWrokInfo.getExtraInfo();
            if(extraInfo!=null){
                // The name is trimmed and lowercased before comparing. uniwap and 3gwap are folded
                // into cmwap, and only ctwap keeps its own value. For example, " 3GWAP " becomes
                // 3gwap and yields cmwap.
                if (extraInfo.trim().toLowerCase().equals("cmwap")		||
                        extraInfo.trim().toLowerCase().equals("uniwap")		||
                        extraInfo.trim().toLowerCase().equals("3gwap") 		||
                        extraInfo.trim().toLowerCase().equals("ctwap")){
                    //wap
                    if(extraInfo.trim().toLowerCase().equals("ctwap")){
                        networkType="ctwap";
                    }else{
                        networkType="cmwap";
                    }
                }
            }
        }
        return networkType;
    }

    public void setHandler(Handler mHandler){
        // getHandler returns this value, which is null until set.
        this.mHander=mHandler;
    }

    private Handler mHander;
    private Handler handler;
    public Handler getHandler(){
        return mHander;
    }
}
