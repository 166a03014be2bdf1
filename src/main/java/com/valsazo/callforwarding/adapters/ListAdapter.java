/*
 * Keeps the contacts in memory and mirrors them to one preference holding a JSON array of
 * name/phone objects. The number being forwarded to is read from a separate key. load fills both
 * from storage. Each add or remove writes the whole list back through save and then refreshes the
 * view. updateStatus and checkStatus change only which row carries the mark.
 */
package com.valsazo.callforwarding.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.objects.Item;
import com.valsazo.callforwarding.utils.Const;
import com.valsazo.callforwarding.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The contacts of the main screen, stored as one JSON preference, with the row being forwarded
 * to ("currentphone", "-1" for none) marked.
 */
public class ListAdapter extends BaseAdapter {

	private static final String SP_CONTACTS = "contacts";
	private static final String NAME = "name";
	private static final String PHONE = "phone";
	/**
	 * This is the default when no current number is stored, so no row is marked unless a contact's
	 * number is literally "-1".
	 */
	private static final String NO_PHONE = "-1";

	private final Context mContext;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private String mCurrentPhone;

	public ListAdapter(Context context) {
		mContext = context;
		load();
	}

	private void load() {
		mItems.clear();
		try {
			// Because the default is "[]", a first run with nothing stored yields an empty list.
			JSONArray stored = new JSONArray(SharedPref.getInstance(mContext).getStringValue(SP_CONTACTS, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				JSONObject item = stored.getJSONObject(i);
				mItems.add(new Item(item.getString(NAME), item.getString(PHONE)));
			}
		} catch (JSONException e) {
			// A malformed array leaves the list empty rather than half filled, and the next add or
			// remove then overwrites storage with that empty list.
			mItems.clear();
		}
		mCurrentPhone = SharedPref.getInstance(mContext).getStringValue(Const.CURRENT_PHONE_KEY, NO_PHONE);
	}

	private void save() {
		JSONArray stored = new JSONArray();
		try {
			for (Item item : mItems)
				stored.put(new JSONObject().put(NAME, item.mName).put(PHONE, item.mPhone));
		} catch (JSONException e) {
			// Rethrown unchecked, so save and its callers declare no JSONException.
			throw new IllegalStateException(e);
		}
		// The whole array is written every time, so storage always matches mItems after an add or
		// remove.
		SharedPref.getInstance(mContext).setStringValue(SP_CONTACTS, stored.toString());
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * @return a copy, so that changing it leaves the stored row as it is
	 */
	@Override
	public Item getItem(int position) {
		Item item = mItems.get(position);
		// getCurrentForwardItem also returns through here, so it too hands out a copy.
		return new Item(item.mName, item.mPhone);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift down by one for every row after a removed one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as is, which is why every field and the mark are set again
		// below.
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
		Item item = mItems.get(position);
		((TextView) row.findViewById(R.id.item_name)).setText(item.mName);
		((TextView) row.findViewById(R.id.item_phone)).setText(item.mPhone);
		// The mark shows only on the row whose number equals mCurrentPhone exactly.
		row.findViewById(R.id.item_mark).setVisibility(isCurrent(item.mPhone) ? View.VISIBLE : View.GONE);
		return row;
	}

	/**
	 * @return false, adding nothing, when the number is already listed
	 */
	public boolean setNewItem(Item item, TextView explainText) {
		// Only numbers are compared, as exact strings: two rows may share a name, but "050 123"
		// and "050123" count as different numbers.
		for (Item listed : mItems)
			if (listed.mPhone.equals(item.mPhone))
				return false;
		// A copy is stored, so later changes to the caller's Item leave this row alone.
		// ContactListTest relies on this when a tapped contact's object is reused.
		mItems.add(new Item(item.mName, item.mPhone));
		save();
		notifyDataSetChanged();
		// INVISIBLE hides the hint but keeps its space in the layout.
		explainText.setVisibility(View.INVISIBLE);
		return true;
	}

	public void removeItem(int position, TextView explainText) {
		// The position must be within the list, or ArrayList throws IndexOutOfBoundsException.
		mItems.remove(position);
		save();
		notifyDataSetChanged();
		if (mItems.isEmpty())
			explainText.setVisibility(View.VISIBLE);
	}

	public void forceReload() {
		load();
		notifyDataSetChanged();
	}

	/**
	 * Reads the number being forwarded to again, as after the notification stopped forwarding.
	 */
	public void checkStatus() {
		mCurrentPhone = SharedPref.getInstance(mContext).getStringValue(Const.CURRENT_PHONE_KEY, NO_PHONE);
		notifyDataSetChanged();
	}

	public boolean isCurrent(String phone) {
		// A null number is never current, even when nothing is being forwarded.
		return phone != null && phone.equals(mCurrentPhone);
	}

	public Item getCurrentForwardItem() {
		for (int i = 0; i < mItems.size(); i++)
			if (isCurrent(mItems.get(i).mPhone))
				return getItem(i);
		return null;
	}

	public void updateStatus(String phone) {
		mCurrentPhone = phone;
		// Stored so that a later load or checkStatus sees the same number.
		SharedPref.getInstance(mContext).setStringValue(Const.CURRENT_PHONE_KEY, phone);
		notifyDataSetChanged();
	}
}
