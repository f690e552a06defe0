/*
 * Server status codes held as strings, so matching must be textual: the text "200" equals SUCCESS,
 * while the number 200 does not.
 */
package com.dortavan.drivermate.utils;

/** 
 * 
 *  服务器返回状态码
 */
public interface ResultStatus {

	public static final String SUCCESS = "200";
	public static final String ERROR_SYSTEM_ERROR = "500";
	public static final String ERROR_NOT_PASSED = "405";
	public static final String ERROR_NO_FOUND = "404";
	public static final String ERROR_SYSTEM_OPERATION_ERROR = "400";
	
}
