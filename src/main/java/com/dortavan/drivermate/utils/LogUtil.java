/*
 * Writes debug messages to the Android log and appends each one, with a fixed version string and a
 * timestamp, to a log file on external storage. Both log overloads and logErr build the line and
 * hand it to saveToSDCard, which creates the file and its directories as needed. clearLog deletes
 * that same file. When external storage is not mounted, nothing is written to or removed from the
 * file.
 */
package com.dortavan.drivermate.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Log工具，输出log并把输出内容保存到文件
 */  
public class LogUtil {  
  
    public static final boolean isDebug = true;
    
    private static final String APK_VERSION="2.10";
    
  
    private static final String TAG = "jdoe";  
      
 
      
    /**
     * msg.toString() is called directly, so a null msg throws NullPointerException before anything
     * is logged.
     */
    public static void log(Object msg){  
        android.util.Log.d(TAG, msg.toString());
        
        saveToSDCard(TAG + ":app version:"+APK_VERSION+"  :"+ getDate() + "  :"+  msg.toString());
    }
    
    
    private static String getDate()
    {
    	 // Month-day and time to the millisecond, with no year. A new formatter is made on each
    	 // call.
    	 SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm:ss.SSS");
		 String dateString = formatter.format(new Date());
		 return dateString;
    }
    
    public static void log(String tag , Object msg){  
    	android.util.Log.d(tag, msg.toString());
    	saveToSDCard(tag + ":app version:"+APK_VERSION+"  :"+ getDate() + "  :"+ msg.toString());
    }  
    
    /**
     * The stack trace is printed into a StringWriter, so the whole trace is logged and saved as
     * one string.
     */
    public static void logErr(Exception ex){  
        Writer writer = new StringWriter();  
        PrintWriter printWriter = new PrintWriter(writer);  
        ex.printStackTrace(printWriter);  
        
        android.util.Log.d(TAG, writer.toString());
        
        saveToSDCard(TAG + ":app version:"+APK_VERSION+"  :" + writer.toString());
        printWriter.close();
    }  
    
    
    private static void saveToSDCard(String content) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Built again in clearLog; both paths must stay identical for clearLog to delete
				// what is written here.
				String path =Environment.getExternalStorageDirectory()+"/smartcommunity/smartcommunity.log";

				File file = new File(path);
				// Missing parent directories are created before the file, since createNewFile
				// fails when they are absent.
				if (!file.exists() || file.isDirectory()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				// Append mode, so each call adds one line. The finally closes the writer even if
				// the write fails.
				FileWriter filerWriter = new FileWriter(path, true);
				try {
					filerWriter.write(content + "\n");
				} finally {
					filerWriter.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
    
    
    public static void clearLog() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			String path = Environment.getExternalStorageDirectory()
					+"/smartcommunity/smartcommunity.log";

			File file = new File(path);
			if (file.exists())
				file.delete();
		}
	}
  
}
