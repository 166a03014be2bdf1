package com.valsazo.callforwarding.utils;

import static com.valsazo.callforwarding.utils.Const.*;

import android.content.Context;

import com.valsazo.callforwarding.objects.ForwardingItem;

import java.util.HashMap;

/**
 * a helper class to manage most of the required logic
 * 
 */
public class CallForwardingHelpers
{

	private Context mContext;
	private HashMap<Integer, ForwardingItem> mForwardingCodes;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public CallForwardingHelpers(Context context)
	{
		mContext = context;
		initCodes();
	}

	/**
	 * initiate the codes
	 */
	private void initCodes()
	{
		// The map is filled once here and never changed afterwards, so getCodesSize always returns
		// 5 after construction.
		mForwardingCodes = new HashMap<Integer, ForwardingItem>();
		// The European item is built from the same PREFIX, POSTFIX and DEACTIVATION constants that
		// getPrefix, getPostfix and getDeactivation fall back to, so changing them moves both.
		ForwardingItem euro = new ForwardingItem(PREFIX, POSTFIX, DEACTIVATION);
		
		ForwardingItem us_main = new ForwardingItem("*72", "", "*720");
		ForwardingItem north_US_1 = new ForwardingItem("*72", "", "*73");
		ForwardingItem north_US_2 = new ForwardingItem("*721", "", "*73");
		ForwardingItem north_US_3 = new ForwardingItem("114", "", "115");

		mForwardingCodes.put(EUROP_INDEX, euro);
		mForwardingCodes.put(US_MAIN, us_main);
		mForwardingCodes.put(NORTH_US_1_INDEX, north_US_1);
		mForwardingCodes.put(NORTH_US_2_INDEX, north_US_2);
		mForwardingCodes.put(NORTH_US_3_INDEX, north_US_3);

	}

	/**
	 * return specific item by his item number
	 * 
	 * @param itemNumber
	 * @return
	 */
	public ForwardingItem getItem(int itemNumber)
	{
		// Returns null both for an empty map and for an index with no entry, such as 0 or 6;
		// callers must check before use.
		if (mForwardingCodes != null && !mForwardingCodes.isEmpty())
			return mForwardingCodes.get(itemNumber);
		return null;
	}

	/**
	 * return all items size
	 * 
	 * @return
	 */
	public int getCodesSize()
	{
		// -1 signals that the map was never built; after construction it is always 5.
		return mForwardingCodes != null ? mForwardingCodes.size() : -1;
	}

	/**
	 * check if the default item has been chosen
	 * 
	 * @return
	 */
	public boolean isDefault()
	{
		// With nothing stored yet this returns true, so a fresh install counts as using the
		// default codes.
		return SharedPref.getInstance(mContext).getBooleanValue(SP_IS_DEFAULT, true);
	}

	/**
	 * set the user costume choice
	 * 
	 * @param costume
	 */
	public void setIsDefault(boolean costume)
	{
		SharedPref.getInstance(mContext).setBooleanValue(SP_IS_DEFAULT, costume);
	}

	/**
	 * save prefix in preferences
	 * 
	 * @param prefix
	 */
	public void setPrefix(String prefix)
	{
		SharedPref.getInstance(mContext).setStringValue(SP_PREFIX, prefix);
	}

	/**
	 * get prefix stored in preferences
	 * 
	 * @return
	 */
	public String getPrefix()
	{
		return SharedPref.getInstance(mContext).getStringValue(SP_PREFIX, PREFIX);
	}

	/**
	 * save postfix in preferences
	 * 
	 * @param postfix
	 */
	public void setPostfix(String postfix)
	{
		SharedPref.getInstance(mContext).setStringValue(SP_POSTFIX, postfix);
	}

	/**
	 * return the stored postfix
	 * 
	 * @return
	 */
	public String getPostfix()
	{
		return SharedPref.getInstance(mContext).getStringValue(SP_POSTFIX, POSTFIX);
	}

	/**
	 * save the de-activation code
	 * 
	 * @param deactivation
	 */
	public void setDeactivation(String deactivation)
	{
		SharedPref.getInstance(mContext).setStringValue(SP_DEACTIVATION, deactivation);
	}

	/**
	 * get the de-activation code
	 * 
	 * @return
	 */
	public String getDeactivation()
	{
		return SharedPref.getInstance(mContext).getStringValue(SP_DEACTIVATION, DEACTIVATION);
	}

	/**
	 * check if the inserted number is MMI code or not
	 * 
	 * @param forwardingNumber
	 * @return
	 */
	public boolean isMmiCode(String forwardingNumber)
	{
		// Accepts activation codes shaped like "*21*...#" or "*002*...#" and the exact strings
		// "#21#", "##21#", "#002#" and "##002#"; null or empty input is never an MMI code.
		if (forwardingNumber != null && !forwardingNumber.isEmpty())
			return ((forwardingNumber.startsWith("*21*") && forwardingNumber.endsWith("#")) || forwardingNumber.equals("#21#") || forwardingNumber.equals("##21#") ||
					(forwardingNumber.startsWith("*002*") && forwardingNumber.endsWith("#")) || forwardingNumber.equals("#002#") || forwardingNumber.equals("##002#"));
		return false;
	}

	/**
	 * check if the phone based version is android marshmellow or higher
	 * 
	 * @return
	 */
	public static boolean isMarshmellow()
	{
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
	}

}
