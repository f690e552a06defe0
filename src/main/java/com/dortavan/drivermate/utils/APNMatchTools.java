/*
 * Sorts an APN name into one of the fixed lowercase type strings held in the nested APNNet class.
 * matchAPN lowercases the input and returns the first APNNet constant found inside it as a
 * substring. Null, empty or unmatched input gives UNKNOW.
 */
package com.dortavan.drivermate.utils;

public final class APNMatchTools {
	/**
	 * 根据apn，判断属于哪种APN
	 */
	public static String matchAPN(String apn){
		String type = APNNet.UNKNOW;
		if("".equals(apn) || apn == null){
			return type;
		}
		
		// Every constant is lowercase, so lowercasing lets a name such as "CMWAP" or "3GNet"
		// match.
		apn = apn.toLowerCase();
		
		//移动代理
		if(apn.contains(APNNet.CMNET)){
			type = APNNet.CMNET;
		}else if(apn.contains(APNNet.CMWAP)){
			type = APNNet.CMWAP;			
		}
		
		//3G代理
		else if(apn.contains(APNNet.GNET_3)){
			type = APNNet.GNET_3;			
		}else if(apn.contains(APNNet.GWAP_3)){
			type = APNNet.GWAP_3;			
		}
		
		else if(apn.contains(APNNet.UNINET)){
			type = APNNet.UNINET;			
		}else if(apn.contains(APNNet.UNIWAP)){
			type = APNNet.UNIWAP;			
		}
		
		else if(apn.contains(APNNet.CTWAP)){
			type = APNNet.CTWAP;			
		}else if(apn.contains(APNNet.CTNET)){
			type = APNNet.CTNET;			
		}
		
		return type;
		
		
	}
	
	public static class APNNet{		
		public static String CMWAP = "cmwap";
		public static String CMNET = "cmnet";
		
		public static String GWAP_3 = "3gwap";
		public static String GNET_3 = "3gnet";
		
		public static String UNIWAP = "uniwap";
		public static String UNINET = "uninet";
		
		public static String CTWAP = "ctwap";
		public static String CTNET = "ctnet";
		
		public static String UNKNOW = "unknow";
		
	}
}
