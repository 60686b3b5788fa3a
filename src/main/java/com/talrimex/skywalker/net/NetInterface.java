/*
 * Builds GET request URLs for account and step queries and hands each one to a single NetManager,
 * whose observer receives the results on a background-to-main-thread path. Every request starts
 * from strHost, adds a qt code, then only the non-null fields, each URL-encoded. All calls share
 * one NetManager, so starting a request replaces the previous worker, and messages it has not yet
 * posted are dropped. Set the observer before the first request.
 */
package com.talrimex.skywalker.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
* 接口描述
*/
public class NetInterface 
{
	//------------------------------------//
	private final String strHost = "http://api.stepserver.example/main.php?";
	/**
	 * Sent as platformID on login and register requests only.
	 */
	private static final String PLATFORM_ID = "3";
	/**
	 * The one NetManager every request goes through; it is created here and never reassigned, so
	 * the null checks below always pass.
	 */
	private NetManager netMan = new NetManager();
	//------------------------------------//
	//函数
	public NetInterface(NetManager.OnDownloadMsg aObserver)
	{
		SetObserver(aObserver);
	}
	public static boolean isNetworkAvailable(Context context) 
	{
		 // Returns true as soon as any network known to the ConnectivityManager is CONNECTED, and
		 // false if the service or its list is missing or none is connected.
		 boolean blnRet = false;
		 ConnectivityManager cm = 
	    	(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     if (cm != null) 
	     {
	    	 NetworkInfo[] info = cm.getAllNetworkInfo();
	         if (info != null) 
	         {
	        	 for (int i = 0; i < info.length; i++) 
	        	 {
	        		 if (info[i].getState() == NetworkInfo.State.CONNECTED) 
	        		 {
	        			 blnRet =  true;
	        			 break;
	        		 }
	        	 }
	         }
	     }
	     return blnRet;
	}
	public void SetObserver(NetManager.OnDownloadMsg aObserver)
	{
		if(netMan!=null)
		{
			netMan.setDownloadMsgListener(aObserver);
		}
	}
	/**
	 * Also removes messages already queued for the observer, so nothing from the cancelled request
	 * reaches it.
	 */
	public void Cancel()
	{
		if(netMan!=null)
		{
			netMan.cancelDownload();
		}
	}
	//URL参数编码
	private static String encodeParam(String aValue)
	{
		// UTF-8 is a charset every Java platform must support, so the fallback that returns the
		// raw value is not expected to run.
		try
		{
			return URLEncoder.encode(aValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return aValue;
		}
	}
	public void SFUserLogin(TUserInfo aUserInfo)
	{
		if(aUserInfo==null) return;
		
		String strUrl = strHost;
		strUrl += "qt=101";
		if(aUserInfo.email!=null){ strUrl += "&email="; strUrl += encodeParam(aUserInfo.email); }
		if(aUserInfo.password!=null){ strUrl += "&password="; strUrl += encodeParam(aUserInfo.password); }
		strUrl += "&platformID=";strUrl += PLATFORM_ID;
		//下载
		if (netMan != null) 
		{
			netMan.download(strUrl);
		}
	}
	/**
	 * Same pattern with qt=102; rePwd goes out as passwordAgain, and username is never sent.
	 */
	public void SFUserRegister(TUserInfo aUserInfo)
	{
		if(aUserInfo==null) return;
		
		String strUrl = strHost;
		strUrl += "qt=102";
		if(aUserInfo.email!=null){ strUrl += "&email="; strUrl += encodeParam(aUserInfo.email); }
		if(aUserInfo.password!=null){ strUrl += "&password="; strUrl += encodeParam(aUserInfo.password); }
		if(aUserInfo.rePwd!=null){ strUrl += "&passwordAgain="; strUrl += encodeParam(aUserInfo.rePwd); }
		if(aUserInfo.phone!=null){ strUrl += "&phone="; strUrl += encodeParam(aUserInfo.phone); }
		strUrl += "&platformID=";strUrl += PLATFORM_ID;
		//下载
		if (netMan != null) 
		{
			netMan.download(strUrl);
		}
	}
	/**
	 * No guard on the argument: a null email still sends qt=103, just without an email parameter.
	 */
	public void SFQueryAccountInfo(String aEmail)
	{
		String strUrl = strHost;
		strUrl += "qt=103";
		if(aEmail!=null){ strUrl += "&email="; strUrl += encodeParam(aEmail); }
		//下载
		if (netMan != null) 
		{
			netMan.download(strUrl);
		}
	}
	public void SFModifyAccountInfo(String aEmail, float aToday, int aStep)
	{
		String strUrl = strHost;
		strUrl += "qt=104";
		if(aEmail!=null){ strUrl += "&email="; strUrl += encodeParam(aEmail); }
		// Numbers use Java's default text form and are not encoded, so 3.5f is sent as 3.5 but
		// 1.0E7f as 1.0E7.
		strUrl += "&today="; strUrl += aToday;
		strUrl += "&step="; strUrl += aStep;
		//下载
		if (netMan != null) 
		{
			netMan.download(strUrl);
		}
	}
	/**
	 * Takes no input; only qt=201 is sent.
	 */
	public void SFQueryTalrimexInfo()
	{
		String strUrl = strHost;
		strUrl += "qt=201";
		//下载
		if (netMan != null) 
		{
			netMan.download(strUrl);
		}
	}
}
