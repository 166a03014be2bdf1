package com.valsazo.callforwarding.objects;

/**
 * A contact of the list: a name and the number calls are forwarded to.
 */
public class Item {

	/**
	 * The fields are public and mutable, so ListAdapter copies Items in and out.
	 */
	public String mName;
	public String mPhone;

	public Item(String name, String phone) {
		mName = name;
		mPhone = phone;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}

	public String getmPhone() {
		return mPhone;
	}

	public void setmPhone(String phone) {
		mPhone = phone;
	}
}
