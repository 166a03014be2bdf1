/*
 * Robolectric tests of the main screen's contact list. They cover adding by hand with its
 * refusals, adding through the contacts picker via a provider registered under the contacts
 * authority, and swipes driven by synthetic touch events. Checks on a freshly launched screen show
 * what was written to storage.
 */
package com.valsazo.callforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsazo.callforwarding.objects.Item;
import com.valsazo.callforwarding.screens.ActivityPhoneList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest extends AppTestSupport {

	@Test
	public void addByHandListsStoresAndAsksToForwardButRefusesEmptyOrListed() {
		ActivityPhoneList activity = launch();
		// A successful add opens a dialog whose message names the contact, asking whether to
		// forward to them.
		addByHand(activity, "Dana", "0501234567");

		assertEquals("Dana", ((Item) list(activity).getItemAtPosition(0)).mName);
		assertTrue(dialog().isShowing());
		assertTrue(message().contains("Dana"));
		// A new launch reads the stored list, proving the add was saved.
		assertEquals(1, list(launch()).getCount());

		// An empty name is refused, and a number of only spaces is refused as well.
		addByHand(activity, "", "123");
		assertEquals(app.getString(R.string.enetr_name), ShadowToast.getTextOfLatestToast());
		addByHand(activity, "Noa", " ");
		assertEquals(app.getString(R.string.enetr_phone), ShadowToast.getTextOfLatestToast());
		// Same number as Dana under a different name: refused, since only numbers are compared.
		addByHand(activity, "Noa", "0501234567");
		assertEquals(app.getString(R.string.err), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(activity).getCount());

		// The contact tapped last is then reused for the next one added: its row stays as it was.
		list(activity).performItemClick(null, 0, 0);
		addByHand(activity, "Noa", "0527654321");
		// Row 0 keeps Dana because the adapter stores and hands out copies.
		assertEquals("Dana", ((Item) list(activity).getItemAtPosition(0)).mName);
	}

	/** The host's contacts: contact 1 has two numbers, contact 2 none. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone queries are told apart from contact queries by URI prefix, and args[0] is
			// taken as the contact id.
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { Phone.NUMBER });
				if ("1".equals(args[0])) {
					phones.addRow(new Object[] { "050-123-4567" });
					phones.addRow(new Object[] { "03-7654321" });
				}
				return phones;
			}
			// The contact id comes from the last segment of the URI.
			long id = ContentUris.parseId(uri);
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			// Contact 1 is Dana, with HAS_PHONE_NUMBER "1"; any other id is Noa, with "0".
			contact.addRow(new Object[] { id, id == 1 ? "Dana" : "Noa", id == 1 ? "1" : "0" });
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addFromContactsTakesTheFirstNumberWithoutHyphens() {
		// Permissions are granted up front, so no permission request interrupts the picker.
		grant(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
		// Registered under ContactsContract.AUTHORITY so that the screen's contact queries reach
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ActivityPhoneList activity = launch();
		activity.findViewById(android.R.id.button2).performClick();
		click(dialog(), R.id.dialog_add_options_contacts);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		// "050-123-4567" became "0501234567": the first number is taken and its hyphens are
		// dropped.
		assertEquals("0501234567", ((Item) list(activity).getItemAtPosition(0)).mPhone);
		assertTrue(message().contains("Dana"));

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2)));
		// Contact 2 has no numbers, so only a toast appears and the list keeps one row.
		assertEquals("Noa " + app.getString(R.string.phone_not_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(activity).getCount());
	}

	/** Drags the first row sideways by the given share of the list's width, slowly. */
	private static void swipe(ListView list, float share) {
		// Idling the main looper first lets the list lay out its rows before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Four moves of a quarter share each, 100 ms apart. On a list 1000 px wide with a share of
		// 0.3, the moves land at x 85, 160, 235 and 310.
		for (int step = 1; step <= 4; step++)
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE,
					10 + step * share * list.getWidth() / 4, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP,
				10 + share * list.getWidth(), y, 0));
		// Waiting 1000 ms lets the slide-out and collapse animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void aShortSwipeSpringsBackAndATapStillAsksToForward() {
		ActivityPhoneList activity = launch();
		addByHand(activity, "Dana", "0501234567");
		dialog().dismiss();
		ListView list = list(activity);
		// 0.3 of the width is under half, so the row springs back.
		swipe(list, 0.3f);
		assertEquals(1, list.getCount());
		assertEquals(0f, list.getChildAt(0).getTranslationX(), 0.01f);
		// The latest dialog is still the one dismissed above; no new dialog means the swipe
		// cancelled the list's click.
		assertFalse(dialog().isShowing());

		// A share of 0 never passes the slop, so the touch reaches the list as a click and opens
		// the forward dialog.
		swipe(list, 0f);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void swipingARowAwayDeletesItAndUndoBringsItBack() {
		ActivityPhoneList activity = launch();
		addByHand(activity, "Dana", "0501234567");
		ListView list = list(activity);
		// 0.8 of the width is past half, so the row slides out and is removed.
		swipe(list, 0.8f);

		assertEquals(0, list.getCount());
		// A new launch shows the removal was saved too.
		assertEquals(0, list(launch()).getCount());
		View undoBar = activity.findViewById(R.id.undo_layout);
		assertEquals(View.VISIBLE, undoBar.getVisibility());
		assertEquals("Dana " + app.getString(R.string.delete),
				((TextView) undoBar.findViewById(R.id.tvItemName)).getText().toString());

		((android.view.ViewGroup) undoBar).getChildAt(1).performClick();
		// Undo puts Dana back into the list.
		assertEquals(1, list.getCount());
	}
}
