/*
 * Holds three codes that are set once in the constructor and never changed; the deactivation code
 * is used as is, with no number in it.
 */
package com.valsazo.callforwarding.objects;

/**
 * One operator's forwarding codes: activation is prefix + number + postfix.
 */
public class ForwardingItem {

	private final String mPrefix;
	private final String mPostfix;
	private final String mDeactivation;

	public ForwardingItem(String prefix, String postfix, String deactivation) {
		mPrefix = prefix;
		mPostfix = postfix;
		mDeactivation = deactivation;
	}

	public String getmPrefix() {
		return mPrefix;
	}

	public String getmPostfix() {
		return mPostfix;
	}

	public String getmDeactivation() {
		return mDeactivation;
	}
}
