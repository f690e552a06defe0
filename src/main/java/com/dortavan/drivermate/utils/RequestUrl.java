/*
 * Server address constants. SAVE_WARNING is built by appending a relative path to ROOT_WEBSITE, so
 * changing the root moves it too.
 */
package com.dortavan.drivermate.utils;

/** 
 * 
 *  webservice 访问地址
 */
public interface RequestUrl {

	public static final String ROOT_WEBSITE = "http://drivehub.example:8080/drivermate/";
	
	public static final String ROOT_SERVER = "drivehub.example";
	
	public static final String SAVE_WARNING = ROOT_WEBSITE+"warning/json/save";

}
