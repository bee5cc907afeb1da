/*
 * Global fields through which the GET/POST screen resets and polls request results.
 */
package com.mimenex.bravow;

public class GPDataSetting {
	static public int gpdata=0;
	static public String GetDatacontent="";
	static public int GetDataReady=0;
	static public String ERROR="";
}
