/*
 * Runs one HTTP request at a time on a background thread and reports its progress to a listener on
 * the Handler's thread. Each download overload stores the URL and mode in fields, replaces any
 * running worker and starts a new one, whose run picks GET-to-string, GET-to-file or POST by the
 * stored mode. Workers send connect, update, complete or error messages through post, which
 * forwards only those from the current worker, and EventHandler turns them into OnDownloadMsg
 * callbacks. The listener is read when each message is handled.
 */
package com.talrimex.skywalker.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
* 接口描述
*/
public class NetManager implements Runnable 
{
	//------------------------------------//
	private byte down_type;
	/**
	 * The current worker; post compares against it, so replacing or clearing it silences the old
	 * thread.
	 */
	private Thread downloadThread;
	/**
	 * Request inputs handed to the worker through fields, not arguments; each download overload
	 * sets those its mode needs before starting the thread.
	 */
	private String iURL;
	private String iSavePath;
	private byte[] iData;
	/**
	 * Built with the object, so callbacks run on the Looper of the thread that constructed this
	 * NetManager, which must have one.
	 */
	EventHandler mHandler = new EventHandler(this);
	private OnDownloadMsg mDownloadMsgListener;
	//事件通知监听接口描述
	public interface OnDownloadMsg 
	{
		public void onDownloadConnect(NetManager manager);
		/**
		 * percent comes from arg1; only file downloads send it, and only when the whole-number
		 * percent rises.
		 */
		public void onDownloadUpdate(NetManager manager, int percent);
		/**
		 * obj is the response text for GET-to-memory and POST, or the save path for file
		 * downloads.
		 */
		public void onDownloadComplete(NetManager manager, Object obj);
		/**
		 * Receives the exception the worker caught.
		 */
		public void onDownloadError(NetManager manager, Exception e);
	}
	/**
	 * Message what values, turned into listener calls by EventHandler.
	 */
	private static final int FILE_DOWNLOAD_CONNECT = 0;
	private static final int FILE_DOWNLOAD_UPDATE = 1;
	private static final int FILE_DOWNLOAD_COMPLETE = 2;
	private static final int FILE_DOWNLOAD_ERROR = -1;
	//下载方式
	private static final byte DOWNLOAD_TO_MEMORY = 0;
	private static final byte DOWNLOAD_TO_FILE = 1;
	private static final byte POST_DATA = 2;
	//------------------------------------//
	//函数
	//下载到内存
	private void downloadToMemory() 
	{
		try 
		{
			sendMessage(FILE_DOWNLOAD_CONNECT);
			
			//不记录查询参数(可能含密码)
			Log.i("NetManager", iURL.split("\\?")[0]);
			URL sourceUrl = new URL(iURL);
			URLConnection conn = sourceUrl.openConnection();
			// This limits only the connect phase, to 3000 ms; no read timeout is set.
			conn.setConnectTimeout(3000);
			conn.getContentLength();
			InputStream ins = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(ins,"UTF-8");  // 设置读取流的编码格式，自定义编码  
	        BufferedReader reader = new BufferedReader(isr); 
	        StringBuffer content = new StringBuffer();  //存取数据  
			String line;
			while((line = reader.readLine()) != null)
			{
				// Lines are joined without their line breaks, so a body of a, newline, b arrives
				// as ab.
				content.append(line);
			}
			reader.close();
			sendMessage(FILE_DOWNLOAD_COMPLETE, content.toString());
			
		}
		catch (Exception e) 
		{
			// Any failure, including a malformed URL, reaches the listener as onDownloadError.
			sendMessage(FILE_DOWNLOAD_ERROR, e);
			Log.e("MyError", e.toString());
		}
	}
	//下载到本地
	private void downloadToFile() 
	{
		try 
		{
			sendMessage(FILE_DOWNLOAD_CONNECT);
			
			//不记录查询参数(可能含密码)
			Log.i("NetManager", iURL.split("\\?")[0]);
			URL sourceUrl = new URL(iURL);
			URLConnection conn = sourceUrl.openConnection();
			InputStream inputStream = conn.getInputStream();
			// Is -1 when the server sends no length, which the loop treats as read until end.
			int fileSize = conn.getContentLength();

			FileOutputStream outputStream = new FileOutputStream(iSavePath);
			byte[] buffer = new byte[1024];
			int readCount = 0;
			int readNum = 0;
			int prevPercent = 0;//记录上次已经下载的百分比  
			//没有长度(如分块传输)时读到结束为止
			while ((fileSize<0||readCount<=fileSize)&&readNum!=-1)
			{
				// The loop normally ends when read returns -1; readCount<=fileSize only stops it
				// once more bytes than announced have arrived.
				readNum = inputStream.read(buffer,0,buffer.length);
				if(readNum>-1)
				{
					outputStream.write(buffer,0,readNum);
					readCount = readCount + readNum;
					// Example: fileSize 2048 with two full 1024-byte reads gives 50 then 100; an
					// unknown size keeps percent at 0, so no updates are sent.
					int percent = fileSize>0 ? readCount*100/fileSize : 0;
					if(percent>prevPercent)
					{
						// arg1 is the percent and arg2 the bytes so far; the listener only
						// receives arg1.
						sendMessage(FILE_DOWNLOAD_UPDATE, percent, readCount);
						prevPercent = percent;
					}
				}
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
			
			sendMessage(FILE_DOWNLOAD_COMPLETE, iSavePath);
			
		} 
		catch (Exception e) 
		{
			sendMessage(FILE_DOWNLOAD_ERROR, e);
			Log.e("MyError", e.toString());
		}
	}
	//提交数据到服务器
	private void postData() 
	{
		try 
		{
			sendMessage(FILE_DOWNLOAD_CONNECT);
			
			//不记录查询参数(可能含密码)
			Log.i("NetManager", iURL.split("\\?")[0]);
			URL url = new URL(iURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data");
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// Precondition: iData is non-null, as its length is read here.
			ds.write(iData, 0, iData.length);
			ds.flush();
			InputStreamReader is = new InputStreamReader(con.getInputStream(), "UTF-8");
			StringBuffer b = new StringBuffer();
			int ch;
			// Reads the reply one char at a time, so unlike downloadToMemory its line breaks are
			// kept.
			while ((ch = is.read()) != -1) 
			{
				b.append((char) ch);
			}
			ds.close();
			is.close();
			
			sendMessage(FILE_DOWNLOAD_COMPLETE, b.toString());
			
		} 
		catch (Exception e) 
		{
			sendMessage(FILE_DOWNLOAD_ERROR, e);
			Log.e("MyError", e.toString());
		}
	}
	//下载到内存
	public void download(String url) 
	{
		// Fields are set before the new thread starts, so run sees this request's URL and mode.
		iURL = url;
		down_type = DOWNLOAD_TO_MEMORY;
		if (downloadThread != null && downloadThread.isAlive()) 
		{
			// The old thread may keep running, but it no longer matches downloadThread, so post
			// drops its messages.
			downloadThread.interrupt();
			downloadThread = null;
		}
		downloadThread = new Thread(this);
		downloadThread.start();
	}
	//下载到本地
	public void download(String url, String savePath) 
	{
		iURL = url;
		iSavePath = savePath;
		down_type = DOWNLOAD_TO_FILE;
		if (downloadThread != null && downloadThread.isAlive()) 
		{
			downloadThread.interrupt();
			downloadThread = null;
		}
		downloadThread = new Thread(this);
		downloadThread.start();
	}
	//提交数据到服务器
	public void download(String url, byte[] data) 
	{
		iURL = url;
		iData = data;
		down_type = POST_DATA;
		if (downloadThread != null && downloadThread.isAlive()) 
		{
			downloadThread.interrupt();
			downloadThread = null;
		}
		downloadThread = new Thread(this);
		downloadThread.start();
	}
	//取消上传下载,已取消的下载不再通知
	public synchronized void cancelDownload() 
	{
		// Synchronized with post, so a message is either queued before this clear and removed, or
		// checked after it and rejected.
		mHandler.removeCallbacksAndMessages(null);
		if (downloadThread != null && downloadThread.isAlive()) 
		{
			downloadThread.interrupt();
			downloadThread = null;
		}
	}
	//发送消息
	private void sendMessage(int what, Object obj)
	{
		Message msg = mHandler.obtainMessage(what, obj);
		post(msg);
	}
	//发送消息
	private void sendMessage(int what)
	{
		Message msg = mHandler.obtainMessage(what);
		post(msg);
	}
	//发送消息
	private void sendMessage(int what, int arg1, int arg2)
	{
		Message msg = mHandler.obtainMessage(what, arg1, arg2);
		post(msg);
	}
	//只发送当前下载线程的消息
	private synchronized void post(Message msg)
	{
		// Messages from replaced or cancelled workers fail this check and are never delivered.
		if (Thread.currentThread() == downloadThread)
			mHandler.sendMessage(msg);
	}
	//设置监听
	public void setDownloadMsgListener(OnDownloadMsg listener)
	{
		// Not synchronized; a change also applies to messages already queued, since the handler
		// reads it at delivery.
		mDownloadMsgListener = listener;
	}
	//消息接收处理
	private class EventHandler extends Handler
	{
		private NetManager mManager;
		public EventHandler(NetManager manager)
		{
			mManager = manager;
		}
		public void handleMessage(Message msg)
		{
			// Each case does nothing when no listener is set; the message is consumed either way.
			switch (msg.what)
			{
			//连接服务器开始
			case FILE_DOWNLOAD_CONNECT:
				if(mDownloadMsgListener!=null)
				{
					mDownloadMsgListener.onDownloadConnect(mManager);
				}
				break;
			//更新信息
			case FILE_DOWNLOAD_UPDATE:
				if(mDownloadMsgListener!=null)
				{
					mDownloadMsgListener.onDownloadUpdate(mManager, msg.arg1);
				}
				break;
			//下载完成
			case FILE_DOWNLOAD_COMPLETE:
				if(mDownloadMsgListener!=null)
				{
					mDownloadMsgListener.onDownloadComplete(mManager, msg.obj);
				}
				break;
			//网络异常
			case FILE_DOWNLOAD_ERROR:
				if(mDownloadMsgListener!=null)
				{
					mDownloadMsgListener.onDownloadError(mManager, (Exception)msg.obj);
				}
				break;
			}
		}
	};
	
	//在新线程中执行
	public void run()
	{
		//下载浏览
		if(down_type==DOWNLOAD_TO_MEMORY)
		{
			// Runs on the worker thread with the mode its download overload set.
			downloadToMemory();
		}
		else 
		//下载到本地
		if(down_type==DOWNLOAD_TO_FILE)
		{
			downloadToFile();
		}
		else 
		//提交数据到服务器
		if(down_type==POST_DATA)
		{
			postData();
		}
		else{
			String msg = "Unknow err!";
			sendMessage(FILE_DOWNLOAD_ERROR, msg);
		}
	}
}
