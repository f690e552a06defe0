/*
 * Holds constants shared across the app: string names used as keys for stored settings, integer
 * command codes, and fixed tuning values. Nothing here has state or behaviour, and other classes
 * read these values by name.
 */
package com.dortavan.drivermate;

public class MConfig {

    public static final String DEVICEVERSION = "DEVICEVERSION";
    public final static String AUTOCONN = "AUTOCONN";

    public final static String LOGINED = "LOGINED";

    public final static String sensitivitytype = "sensitivitytype";
    public final static String soundtype = "soundtype";
    public final static String vibratetype = "vibratetype";
    public final static String alarmtype = "alarmtype";
    public final static String gpsalarm = "gpsalarm";

    public final static  int retryTimes  =  20;
    public final static String TAG="proto";

    public final static String recvpro="recvpro";

    /**
     * The command codes run from 1 to 23 with no gaps or repeats, so code that switches on them
     * can tell each one apart. A new command should take an unused number, such as 24.
     */
    public final static int CMDINT_CONN = 1;
    public final static int CMDINT_DISCONN = 2;
    public final static int CMDINT_SEND_ALERT_OPEN_WAYS = 3;
    public final static int CMDINT_SEND_ALERT_ACCORDINTTO_GPS = 4;
    public final static int CMDINT_SEND_INCREASESENSITIVE = 5;
    public final static int CMDINT_ALERT_TO_BAND = 6;
    public final static int CMDINT_LIST_DEVICE = 7;
    public final static int CMDINT_STOP_LIST_DEVICE = 8;
    public final static int CMDINT_CONN_SPECIFY_DEVICE = 9;
    public final static int CMDINT_LIST_BAND = 10;
    public final static int CMDINT_STOP_LIST_BAND = 11;
    public final static int CMDINT_CONN_BAND = 12;
    public final static int CMDINT_DISCONN_BAND = 13;
    public final static int CMDINT_CONN_SPECIFY_BAND = 14;
    public final static int CMDINT_SEND_CAPTURE_IMG = 15;
    public final static int CMDINT_SEND_GETNEXT_IMG = 16;
    public final static int CMDINT_SEND_GETLAST_IMG = 17;
    public final static int CMDINT_SEND_CAPTURE_IMG2 = 18;
    public final static int CMDINT_GET_HARDWARE_VERSION = 19;
    public final static int CMDINT_SEND_POSITIONTYPE = 20;
    
    public final static int CMDINT_POSITION_UPDATED = 21;
    public final static int CMDINT_SEND_CMDSTR = 22;
    public final static int CMDINT_SEND_ALERT_CLOSE_AWAYS = 23;
    public final static  String x1="x1";
    public final static String y1="y1";
    public final static String x2="x2";
    public final static String y2="y2";
    


    public final static String SHOWIMAGECAPTER = "SHOWIMAGECAPTER";
    public final static String ALERT2BAND="ALERT2BAND";
    public final static String POSITIONTYPE="positiontype";

    public final static String DEFAULTDEVICE = "DEFAULTDEVICE";
    public final static String DEFAULTBAND = "DEFAULTBAND";
    public final static String CMDINT = "CMDINT";

    public final static String realtimefaceposition = "realtimefaceposition";

    public final static String realtimefacepath = "realtimefacepath";

    public final static String INCREASESENSTIVE = "INCREASESENSTIVE";

    public final static  String WHEELTYPE="wheeltype";

    /**
     * minSpeed is below maxSpeed, which gives a band from 4.8 to 5.6 in whatever unit the callers
     * use.
     */
    public final static double minSpeed=4.8;
    public final static double maxSpeed=5.6;
    /**
     * debugmode and closeLocating are static final primitives, so their value false is inlined
     * wherever they are read. Switching one requires recompiling every class that uses it.
     */
    public final static boolean debugmode=false;
    public final static boolean closeLocating=false;
    /**
     * MainActivity.initConfig writes false under this key whenever the key is absent. Changing the
     * string, rather than the field name, would lose a value already saved under the old text.
     */
    public final static String OpenAlertUnderStatic="OpenAlertUnderStatic";
}
