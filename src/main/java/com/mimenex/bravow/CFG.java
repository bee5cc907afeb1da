/*
 * Package-private static string constants: a vendor, a model and a server base URL.
 */
package com.mimenex.bravow;

public class CFG {
	static final String VENDOR = "mimenex";
	static final String MODEL = "SA9800";
	static final String SERVER_URL = "http://files.vendor.example/~builds/";
}
