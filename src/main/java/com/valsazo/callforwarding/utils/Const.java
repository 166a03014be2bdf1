/*
 * Holds the preference key names, the default forwarding codes and the integer keys of the code
 * sets, which the helper class reads through a static import.
 */
package com.valsazo.callforwarding.utils;

public class Const
{

	public static final String SP_IS_DEFAULT = "isdefault";
	public static final String SP_PREFIX = "prefix";
	public static final String SP_POSTFIX = "postfix";
	public static final String SP_DEACTIVATION = "deactivation";
	public static final String SP_CANCEL_BTN = "cancelbtn";
	public static final String SP_CODE_INDEX = "codeindex";

	/**
	 * Returned by the helper's prefix, postfix and deactivation getters when nothing is stored,
	 * and also used to build the first code set.
	 */
	public static final String PREFIX = "*21*";
	public static final String POSTFIX = "#";

	public static final String DEACTIVATION = "#21#";

	/**
	 * Keys 1 to 5 of the helper's code map; getItem with any other number returns null.
	 */
	public static final int EUROP_INDEX = 1;
	public static final int US_MAIN = 2;
	public static final int NORTH_US_1_INDEX = 3;
	public static final int NORTH_US_2_INDEX = 4;
	public static final int NORTH_US_3_INDEX = 5;

    public static final int FORWARDING_ON = 1;
    public static final int FORWARDING_OFF = 2;

	public static final String CURRENT_PHONE_KEY = "currentphone";
	
}
