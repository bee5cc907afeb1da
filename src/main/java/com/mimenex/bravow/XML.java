package com.mimenex.bravow;

public class XML {

	private String mContent;

	public XML(String xml) {
		mContent = xml;
	}

	// Returns the text between <key> and </key>, or null if either tag is missing.
	public String getVal(String key) {
		String head = "<" + key + ">";
		int start = mContent.indexOf(head);
		int end = mContent.indexOf("</" + key + ">", start);
		String val = null;
		if (start != -1 && end != -1) {
			val = mContent.substring(start + head.length(), end);
		}
		return val;
	}
}
