package com.mimenex.bravow;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one request on its own thread, then posts the constructor's Runnable to the Handler given
 * to get() or post(). Call get() or post() before start().
 */
public class HTTP extends Thread {

	private static final int METHOD_GET  = 1;
	private static final int METHOD_POST = 2;

	
	private String mUrl;
	private String mContent;
	private int mMethod;
	private int mResponseCode;
	private String mResponseData;
	private int mTimeout;

	private Handler mHandler;
	private Runnable mRunnable;
	
	/**
	 * The Runnable is passed to Thread but is never run on this thread, because run() is
	 * overridden; it only runs later through the Handler.
	 */
	public HTTP(Runnable r) {
		super(r);
		mRunnable = r;
	}

	private void run_get() {
		
		HttpURLConnection conn = null;
		try {
			// Create URL object
			URL url = new URL(mUrl);

			// Create a URL connection
			conn = (HttpURLConnection)url.openConnection();

			// set accept language
			conn.setRequestProperty("Accept-Language", "en");
            // don't follow redirect
            HttpURLConnection.setFollowRedirects(false);
            	
            // Set a specified timeout value
            conn.setConnectTimeout(mTimeout);
            // Both timeouts are in milliseconds, and 0 means wait forever.
            conn.setReadTimeout(mTimeout);
            System.out.println("HTTP: getConnectTimeout() " + conn.getConnectTimeout());
            System.out.println("HTTP: getReadTimeout() " + conn.getReadTimeout());

			// Specify request method
			conn.setRequestMethod("GET");

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				// Each line gets "\n" appended, so a body "a\nb" becomes "a\nb\n". The empty
				// string set in run() keeps the result from starting with "null".
				mResponseData += line + "\n";
			}
			rd.close();
			
			// get response code
            mResponseCode = conn.getResponseCode();
            System.out.println("get: response code = " + mResponseCode);
		}
		catch (Exception e) {
			System.out.println("HTTP: get() " + e);
		}
		finally {
			if (conn != null) {
				System.out.println("HTTP: get() disconnect"); 
				conn.disconnect();
			}
		}

	}

	/**
	 * Sends mContent and records only the response code; the body is never read, so
	 * getResponseData() returns "" after this path.
	 */
	private void run_post() {

		HttpURLConnection conn = null;
		try {
			// Create URL object
			URL url = new URL(mUrl);

			// Create a URL connection
			conn = (HttpURLConnection)url.openConnection();

			// set output stream
			conn.setDoOutput(true);

			// set accept language
			conn.setRequestProperty("Accept-Language", "en");
            // don't follow redirect
            HttpURLConnection.setFollowRedirects(false);
            
            // Set a specified timeout value
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            
			// Specify request method
			conn.setRequestMethod("POST");

			// write data
			conn.getOutputStream().write(mContent.getBytes());
			conn.getOutputStream().flush();
			conn.getOutputStream().close();

			// get response code
            mResponseCode = conn.getResponseCode();
            System.out.println("post: response code = " + mResponseCode);            
		}
		catch (Exception e) {
			System.out.println("HTTP: post() " + e);
		}
		finally {
			if (conn != null) {
				System.out.println("HTTP: post() disconnect"); 
				conn.disconnect();
			}
		}


	}

	private void gp_run_get() {
		HttpURLConnection conn = null;
		try {
			// Create URL object
			URL url = new URL(mUrl);

			// Create a URL connection
			conn = (HttpURLConnection)url.openConnection();

			// set accept language
			conn.setRequestProperty("Accept-Language", "en");
            // don't follow redirect
            HttpURLConnection.setFollowRedirects(false);
            	
            // Set a specified timeout value
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            System.out.println("HTTP: getConnectTimeout() " + conn.getConnectTimeout());
            System.out.println("HTTP: getReadTimeout() " + conn.getReadTimeout());

			// Specify request method
			conn.setRequestMethod("GET");

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				mResponseData += line + "\n";
				System.out.println("mResponseData "+ mResponseData);
			}
			rd.close();
			
			// The body is copied out only while the flag is still 1 and the poller has not given
			// up on this request (interrupted it). Clearing the flag marks the request consumed,
			// GetDataReady 1 signals success, and the catch sets -1 for failure.
			if(GPDataSetting.gpdata == 1 && !isInterrupted())
			{
				GPDataSetting.GetDatacontent = mResponseData;
				System.out.println("mResponseData "+ mResponseData);
				GPDataSetting.gpdata = 0;
				GPDataSetting.GetDataReady = 1;
			}
			
			conn.disconnect();
			
			// get response code
            mResponseCode = conn.getResponseCode();
            System.out.println("get: response code = " + mResponseCode);
		}
		catch (Exception e) {
			System.out.println("HTTP: get() " + e);
			if (!isInterrupted())
				GPDataSetting.GetDataReady = -1;
		}
		finally {
			if (conn != null) {
				System.out.println("HTTP: get() disconnect"); 
				conn.disconnect();
			}
		}		
	}
	
	private void gp_run_post() {
        HttpURLConnection conn = null;
        try {
	        // Create URL object
	        URL url = new URL(mUrl);
	
	        // Create a URL connection
	        conn = (HttpURLConnection)url.openConnection();
	        // set accept language
	        conn.setRequestProperty("Accept-Language", "en");
	        conn.setConnectTimeout(mTimeout);
	        conn.setReadTimeout(mTimeout);
	        // set output stream
	        conn.setDoOutput(true);
	        // set input stream
	        conn.setDoInput(true);
	        // no cache
	        conn.setUseCaches(false);
	        // Specify request method
	        conn.setRequestMethod("POST");
	
	        conn.connect();
	
	        // write data
	        conn.getOutputStream().write(mContent.getBytes());
	        conn.getOutputStream().flush();
	        conn.getOutputStream().close();
	
	        // get response code
	        mResponseCode = conn.getResponseCode();
	        // The code is read before the body. An error status makes getInputStream() throw,
	        // which ends in the catch with GetDataReady set to -1.
	        System.out.println("@post DATA: response code = " + mResponseCode);
	        // Get the response
	        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        String line;
	        while ((line = rd.readLine()) != null) {
	            mResponseData += line + "\n";
	            System.out.println("@@mResponseData =" + mResponseData);
	        }
	        conn.getInputStream().close();
	        rd.close();
			
			if(GPDataSetting.gpdata == 1 && !isInterrupted())
			{
				GPDataSetting.GetDatacontent = mResponseData;
				GPDataSetting.gpdata = 0;
				GPDataSetting.GetDataReady = 1;
			}
	        
	        mResponseCode = conn.getResponseCode();
	        System.out.println("@post: response code = " + mResponseCode);
        }
        catch (Exception e) {
            System.out.println("HTTP: post() " + e);
            if (!isInterrupted())
                GPDataSetting.GetDataReady = -1;
        }
        
        finally {
	        if (conn != null) {
	            System.out.println("HTTP: post() disconnect");
	            conn.disconnect();
	        }
        }
	}
	
	
	
	/**
	 * Only stores the settings; nothing is sent until start(). The one timeout applies to both
	 * connect and read.
	 */
	public void get(String url, int timeout, Handler handler) {
		mMethod = METHOD_GET;
		mUrl = url;
		mTimeout = timeout;
		mHandler = handler;
	}
	
	public void post(String url, String content, int timeout, Handler handler) {
		mMethod = METHOD_POST;
		mUrl = url;
		mContent = content;
		mTimeout = timeout;
		mHandler = handler;
	}
	
	/**
	 * mResponseCode stays -1 if the request throws before a response. Any mMethod other than GET
	 * takes the POST branch. The Runnable is posted even on failure, so it must check
	 * getResponseCode().
	 */
	@Override
	public void run() {
		mResponseCode = -1;
		if (mMethod == METHOD_GET) {
			mResponseData = "";
			// With gpdata at 1, the variant used also publishes its result through GPDataSetting's
			// static fields.
			if (GPDataSetting.gpdata == 1) {
				gp_run_get();
			}
			else {
				run_get();
			}
		}
		else {
			mResponseData = "";
			if (GPDataSetting.gpdata == 1) {
				gp_run_post();
			}
			else {
				run_post();
			}			
		}
		mHandler.post(mRunnable);
	}

	/**
	 * Read this only after the posted Runnable runs, since until then the request thread may still
	 * be writing the fields.
	 */
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getResponseData() {
		return mResponseData;
	}
	
}
