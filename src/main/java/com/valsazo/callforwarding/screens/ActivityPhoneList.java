/*
 * Runs the main screen: a list of saved forwarding targets that the user can add to by typing or
 * by picking a contact, swipe away with a timed undo bar, and tap to start or stop call forwarding
 * through CallForwardingManager once the needed permissions are granted. It also binds to the Play
 * Store billing service to find out whether ad removal was bought, keeps that answer in shared
 * preferences and in a static flag, and shows or removes ads to match; a network receiver sets up
 * ads later if they are still missing. The transient UI state is held in mStatus together with
 * mItem or the dialog's edit fields, saved in onSaveInstanceState and rebuilt in onCreate through
 * setTempView, so the new-contact dialog or the undo bar survives recreation. Forwarding state
 * comes back through the IForwardingManager callbacks, which update the list, the ongoing
 * notification and the cancel button.
 */
package com.valsazo.callforwarding.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.valsazo.callforwarding.CallForwarding;
import com.valsazo.callforwarding.CallForwardingManager;
import com.valsazo.callforwarding.R;
import com.valsazo.callforwarding.adapters.ListAdapter;
import com.valsazo.callforwarding.ads.Admob;
import com.valsazo.callforwarding.listeners.IForwardingManager;
import com.valsazo.callforwarding.listeners.SwipeDismissListViewTouchListener;
import com.valsazo.callforwarding.objects.Item;
import com.valsazo.callforwarding.services.NotificationService;
import com.valsazo.callforwarding.utils.Const;
import com.valsazo.callforwarding.utils.LocationUtil;
import com.valsazo.callforwarding.utils.NetworkUtil;
import com.valsazo.callforwarding.utils.PermissionManager;
import com.valsazo.callforwarding.utils.ShareAndRating;
import com.valsazo.callforwarding.utils.SharedPref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityPhoneList extends PermissionManager implements IForwardingManager{

    /**
     * Product id passed to getBuyIntent when the user asks to remove ads.
     */
    private static final String SKU_NO_ADS = "remove_ads";
    /**
     * Developer payload string sent with the purchase request.
     */
    private static final String PURCHASE_PAY_LOAD = "callforwardingremoveads";
    /**
     * Shared-preferences key that caches a known ad-removal purchase, so the billing service need
     * not be asked again.
     */
    private static final String SP_REMOVE_ADS = "removeads";

    /**
     * Static, so every instance of this activity in the process sees it; it is set by
     * checkForPurchase and startRemoveAdsSequence, and read by onCreateOptionsMenu, setAds and the
     * connection receiver.
     */
    private static boolean mRemoveAds = false;

    /**
     * Request code for the contact picker; onActivityResult tells it apart from the purchase flow,
     * which uses request code 1001.
     */
    private final int PICK_CONTACT = 0;

    /**
     * Menu item ids used as the case labels in onOptionsItemSelected.
     */
    private final int MENU_FOR_SETTINGS = R.id.action_forward_settings;
    private final int MENU_SHARE = R.id.action_share;
    private final int MENU_RATE = R.id.action_rate;
    private final int MENU_ABOUT_CAll_FORWARDING = R.id.action_about_call_forwarding;
    private final int MENU_ABOUT = R.id.action_about;
    private final int MENU_REMOVE_ADS = R.id.action_remove_ads;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private final String STATUS_KEY = "orientationstatus";
    private final String NAME_KEY = "name";
    private final String PHONE_KEY = "phone";
    /**
     * Preference flag, true until the first-run explain dialog has been shown once.
     */
    private final String SP_EXPLAIN = "explainview";

    /**
     * Values of mStatus. Each one names the transient view to rebuild after recreation: nothing,
     * the new-contact dialog, or the undo bar.
     */
    private final int NULL = -1; 
    private final int MENU = 0;
	private final int NEW_CONTACT = 1;
    private final int UNDO = 2;
    /**
     * Milliseconds onResume waits before checking whether forwarding took effect; the longer value
     * is used while the CallForwardingManager first-time preference is still true.
     */
    private final int CHECK_FOR_FORWARDING_DELAY = 1500;
    private final int CHECK_FOR_FORWARDING_DELAY_FIRST_TIME = 3500;

    /**
     * mService stays null until the billing connection is made and goes back to null on
     * disconnect; both callers catch the exceptions a null service causes.
     */
    private CallForwardingManager mCallForwarding;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    private ListAdapter mAdapter;
    private ShareAndRating mShareAndRate;
    private Admob mAds;

    private TextView mExplainText;
    private ListView mListView; 
    /**
     * Created lazily and reused, so removeHandler can cancel every pending hide of the undo bar in
     * one call.
     */
    private Handler mUnDoHadler;
    /**
     * One of NULL, NEW_CONTACT or UNDO, describing which transient view is on screen.
     */
    private int mStatus = NULL;
    /**
     * The item most recently swiped away, which onClickUndo puts back. It also carries name and
     * phone into saved state, and it is cleared when the undo bar finishes fading out.
     */
    private Item mItem;
    /**
     * Item that a forwarding request concerns; set on list tap or after adding, and read by
     * setForwardOn for the list status and the notification text.
     */
    private Item mCurrentItem;
    /**
     * Set after a start or stop request, so that the next onResume runs a delayed check of the
     * forwarding state and then clears the flag.
     */
    private boolean mStartForwarding;
    /**
     * Kept from onCreateOptionsMenu so purchase results can hide the remove-ads item; null until
     * the menu exists.
     */
    private Menu mMenu;
    
	/**
	 * Edit fields of the most recent new-contact dialog. onSaveInstanceState reads the typed text
	 * from them when no deleted item is pending.
	 */
	private EditText mEtName;
	private EditText mEtPhone;

    /**
     * The billing bind starts first because it completes asynchronously. Saved state is restored
     * right after setContentView because the dialog and the undo bar look up views in this layout;
     * the restored dialog's OK handler only touches mAdapter when tapped, by which time initViews
     * has run. The forwarding manager is created here, before onStart uses it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_list);
        startInAppService();
		if (savedInstanceState != null) {
			setTempView(savedInstanceState.getInt(STATUS_KEY),
					savedInstanceState.getString(NAME_KEY),
					savedInstanceState.getString(PHONE_KEY));
		}
		initViews();

        mCallForwarding = new CallForwardingManager(this);
        mShareAndRate = new ShareAndRating(this);
        mShareAndRate.onStart();

        CallForwarding.getInstance().sendGoogleAnalyticsPageView("Main Activity");
	}

	/**
	 * Order matters: setListView creates mAdapter, which setExplainTextView reads, and
	 * setExplainTextView assigns mExplainText, which setExplainView hides.
	 */
	private void initViews() {
		setActionBar();
        setCancelButton();
		setListView();
        setExplainTextView();
        setExplainView();
	}

    /**
     * Both callbacks run checkForPurchase. After a disconnect mService is null, so the
     * getPurchases call throws, the exception is caught, and ads are set up unless the cached
     * preference already says they were removed.
     */
    private void startInAppService() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                sendEvent("In App Purchase", "on Service Disconnected: " + name);
                checkForPurchase();
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                checkForPurchase();
            }
        };
        // Binds to the Play Store billing service by action, with the package set explicitly
        // because newer Android versions reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs only on the first launch (the preference defaults to true). It hides the hint text and
     * both bottom buttons, shows the explain dialog whose image tap brings them back, and then
     * clears the flag so the dialog never appears again.
     */
    private void setExplainView() {

        boolean toExplain = SharedPref.getInstance(this).getBooleanValue(SP_EXPLAIN, true);

        if (toExplain) {
            mExplainText.setVisibility(View.INVISIBLE);
            Button add  = (Button) findViewById(android.R.id.button1);
            Button cancel = (Button) findViewById(android.R.id.button2);
            add.setVisibility(View.INVISIBLE);
            cancel.setVisibility(View.INVISIBLE);

            setExplainDialog();
            SharedPref.getInstance(this).setBooleanValue(SP_EXPLAIN, false);
        }
    }

    /**
     * The cached preference is checked first; only when it is false is the billing service asked
     * for owned in-app purchases. Any owned product at all counts as ad removal. A nonzero
     * response code leaves ads unset at this point, but the connection receiver sets them up later
     * when the network is available.
     */
    private void checkForPurchase() {

        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mRemoveAds = prefs.getBoolean(SP_REMOVE_ADS, false);

        if (!mRemoveAds) {
            try {
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (!ownedSkus.isEmpty()) {
                        // The flag and the preference are written before setAds runs, so setAds
                        // takes its remove-ads branch for a user who already owns the purchase.
                        mRemoveAds = true;
                        prefs.edit().putBoolean(SP_REMOVE_ADS, true).apply();
                        removeInAppFromMenu();
                        sendEvent("In App Purchase", "user already owned remove ads");
                    }
                    setAds();
                }
            } catch (Exception e) { setAds(); }
        } else {
            removeInAppFromMenu();
        }
    }

    /**
     * Creates a new ad helper on every call. It either removes ads or loads the top banner, the
     * banner inside the layout with id ads, and the full-screen ad.
     */
    private void setAds() {
        mAds = new Admob(ActivityPhoneList.this);

        if (mRemoveAds) {
            mAds.removeAds();
            sendEvent("In App Purchase", "ads was removed");
        } else {
            mAds.setTopBannerAd();
            mAds.setBannerView((LinearLayout) findViewById(R.id.ads));
            mAds.setFullScreenAd();
        }
    }

    /**
     * Does nothing before setAds has created the helper.
     */
    private void removeAds() {
        if (mAds != null)
            mAds.removeAds();
    }

	/**
	 * Replaces the default title with the custom action bar layout.
	 */
	private void setActionBar() {
		ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar));
        ab.setCustomView(R.layout.action_bar);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
	}
	
	/**
	 * The button is enabled only while the SP_CANCEL_BTN preference is true; setForwardOn and
	 * setForwardingOff keep that preference current and call this method again, and onResume
	 * refreshes it. A tap opens the stop-forwarding dialog.
	 */
	private void setCancelButton() {
		
		boolean toShow = SharedPref.getInstance(this).getBooleanValue(Const.SP_CANCEL_BTN, false);
		Button stopForwarding = (Button)findViewById(android.R.id.button1);
		
		if (toShow) {
			stopForwarding.setEnabled(true);
			stopForwarding.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setStopForwardingCostumeDialog();
				}
			});
		} else {
			stopForwarding.setEnabled(false);
		}
	}

    /**
     * When either value is null, mItem keeps its current value.
     */
    private void setItem(String name, String phone) {
        if (name != null && phone != null )
            mItem = new Item(name, phone);
    }

	/**
	 * Opens the dialog offering manual entry or the contact picker.
	 */
	public void onClickAddContact(View view) {
		setNewContactOptionDialog();
	}
	
	/**
	 * Rebuilds the saved transient view. For example, after rotating while the undo bar shows,
	 * status 2 plus the stored name and phone recreate mItem and show the bar again, with a fresh
	 * two-second timer. Status 1 reopens the new-contact dialog with the text that had been typed.
	 */
	private void setTempView(int status, String name, String phone) {
		switch(status) {
		case NULL:
			break;
		case NEW_CONTACT:
			setNewContactDialog(name, phone);
			break;
        case UNDO:
            setItem(name, phone);
            showUndoBar(mItem);
            break;
		default:
			break;
		}
	}

    /**
     * The picker opens only after the contacts permission is granted; a denial shows an
     * explanation instead.
     */
    private void openContactsActivity() {

        requestContactsPermission(new onPermissionRequest() {
            @Override
            public void Granted() {
                startContactActivity();
            }

            @Override
            public void Denied() {
                showExplainDialog(getString(R.string.no_per_contacts));
            }
        });
    }

	/**
	 * The status is cleared so that a recreation while the picker is open does not reopen the
	 * new-contact dialog. If the picker cannot be started, the activity restarts itself with its
	 * own intent.
	 */
	private void startContactActivity() {
		setStatus(NULL);
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(intent, PICK_CONTACT);
		} catch (Exception e) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
		}
	}
	
	/**
	 * Any pending hide is cancelled and the previous bar faded out, and then this bar fades in.
	 * Setting the listener to null stops the hide listener from hideUndoBar from running at the
	 * end of the fade-in, which would otherwise set the bar to GONE and clear mItem.
	 */
	private void showUndoBar(Item item) {
        removeHandler();
        hideUndoBar();
		LinearLayout lUndo = (LinearLayout) findViewById(R.id.undo_layout);
		TextView tvItem = (TextView) lUndo.findViewById(R.id.tvItemName);
        String deleted = getString(R.string.delete);
		tvItem.setText(item.mName + " " + deleted);
		lUndo.setVisibility(View.VISIBLE);
		lUndo.animate()
	    .alpha(1f)
	    .setDuration(lUndo.getResources().getInteger(android.R.integer.config_longAnimTime))
	    .setListener(null);
		setHandler();
        // The status is set last, so onSaveInstanceState stores UNDO along with mItem while the
        // bar is up.
        setStatus(UNDO);
	}

    /**
     * Posts a hide after 2000 ms. The bar then fades out, and when the fade ends mItem and the
     * status are cleared.
     */
    private void setHandler() {
        if (mUnDoHadler == null)
            mUnDoHadler = new Handler();

        Runnable HideUnDo = new Runnable() {
            @Override
            public void run() {
                hideUndoBar();
            }
        };

        mUnDoHadler.postDelayed(HideUnDo, 2000);
    }

    /**
     * Does nothing until the first undo bar has created the handler; after that it hides the bar
     * and drops every pending hide.
     */
    private void removeHandler() {
        if (mUnDoHadler != null) {
            hideUndoBar();
            mUnDoHadler.removeCallbacksAndMessages(null);
        }
    }

	/**
	 * Builds the adapter and attaches swipe-to-dismiss handling. Deleting an item runs through
	 * onDismiss, which then shows the undo bar.
	 */
	private void setListView() {
        mAdapter = new ListAdapter(this);
        mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);

        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items... i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive in descending order, so removing one does not
                                // shift the positions still to be removed. mItem ends as the last
                                // one removed: for {4, 1}, 4 is removed first and then 1, and only
                                // the item that was at 1 can be undone.
                                for (int position : reverseSortedPositions) {
                                    mItem = mAdapter.getItem(position);
                                    mAdapter.removeItem(position, mExplainText);
                                }
                                mAdapter.forceReload();
                                showUndoBar(mItem);
                            }

                            @Override
                            public boolean canDismiss(int position) {
                                // Each swipe first hides the current undo bar and cancels its
                                // timer; every position may be dismissed.
                                removeHandler();
                                return true;
                            }
                        });
        touchListener.setEnabled(true);
        mListView.setOnTouchListener(touchListener);
        mListView.setOnScrollListener(touchListener.makeScrollListener());
	}

    /**
     * The hint text is shown only when the list is empty, so mAdapter must already exist here.
     */
    private void setExplainTextView() {
        Typeface font = Typeface.createFromAsset(getAssets(), "OpenSansHebrew-Regular.ttf");

        mExplainText = (TextView) findViewById(R.id.main_explain_text);
        mExplainText.setTypeface(font);

        if (mAdapter.getCount() == 0)
            mExplainText.setVisibility(View.VISIBLE);
        else
            mExplainText.setVisibility(View.INVISIBLE);
    }

	/**
	 * Puts the swiped item back through the same setNewItem call used for adding, passing the hint
	 * view so the adapter can update it.
	 */
	public void onClickUndo(View view) {
		mAdapter.setNewItem(mItem, mExplainText);
		hideUndoBar();
	}

	/**
	 * Fades the bar out. Only when the fade ends is it set to GONE and are mItem and the status
	 * cleared, so an undo tap during the fade still finds the item.
	 */
	private void hideUndoBar() {
		final LinearLayout lUndo = (LinearLayout) findViewById(R.id.undo_layout);
		lUndo.animate()
	    	.alpha(0f)
	    	.setDuration(lUndo.getResources().getInteger(android.R.integer.config_longAnimTime))
	    	.setListener(new AnimatorListenerAdapter() {
		        @Override
		        public void onAnimationEnd(Animator animation) {
		        	lUndo.setVisibility(View.GONE);
                    mItem = null;
                    setStatus(NULL);
		        }
	    	});
	}
	
	private void setStatus(int status) {
		mStatus = status;
	}
	
	private int getStatus() {
		return mStatus;
	}
	
	/**
	 * Builds the ongoing, high-priority notification, using the launcher icon before Lollipop.
	 * Tapping it starts NotificationService. The text appends whatever string is passed in;
	 * setForwardOn passes the item's name.
	 */
	public void createNotification(String phone) {
		
		int icon = R.drawable.notification_icon;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			icon = R.drawable.ic_launcher;
		
	    Intent intent = new Intent(this, NotificationService.class);
	    PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
	    Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
	    		.setContentText(getString(R.string.cancel_call_forwarding) + " " + phone) 
	            .setSmallIcon(icon)
	            .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setLights(Color.RED, 2000, 10000)
	            .build();
	    
	    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Id 0 is shared with closeNotification, which cancels this same notification.
	    mNotifyMgr.notify(000, noti);
	}
	
	/**
	 * Cancels notification id 0; a NullPointerException thrown here is ignored.
	 */
	public void closeNotification() {
        NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            systemService.cancel(000);
        } catch (NullPointerException n) {}

	}
	
	/**
	 * A pending deleted item takes priority over the dialog fields. After the dialog closes the
	 * edit fields still hold text, but the status is NULL by then, so setTempView ignores the
	 * saved strings.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATUS_KEY, getStatus());
        if (mItem != null) {
            outState.putString(NAME_KEY, mItem.getmName());
            outState.putString(PHONE_KEY, mItem.getmPhone());
        } else if (mEtName != null && mEtPhone != null){
            outState.putString(NAME_KEY, mEtName.getText().toString());
            outState.putString(PHONE_KEY, mEtPhone.getText().toString());
        }
	}

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 is the purchase started by startPurchaseIntent; when it is not completed,
        // the cancellation is logged along with the device's country.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                sendEvent("In App Purchase", "user remove ads (onActivityResult)");
                startRemoveAdsSequence();
            } else
                getLocationCityName();
        } else {
            // A picked contact gives its id and display name. HAS_PHONE_NUMBER is read as a string
            // and parsed; when positive, the contact's first phone row is fetched by id.
            if (resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACT) {
                try {
                    ContentResolver cr = getContentResolver();
                    Cursor cur = cr.query(data.getData(),
                            null, null, null, null);

                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToFirst();
                        String id = cur
                                .getString(cur
                                        .getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur
                                .getString(cur
                                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        if (Integer
                                .parseInt(cur
                                        .getString(cur
                                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            + " = ?", new String[]{id}, null);
                            // Only the first phone number found for the contact is used; null if
                            // it has none.
                            String phoneNo = pCur.moveToFirst() ? pCur
                                    .getString(pCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) : null;
                            pCur.close();

                            if (phoneNo != null) {
                                // Only dashes are removed; for example "555-0100" splits into
                                // "555" and "0100" and is rejoined as "5550100". A number without
                                // dashes splits into one part and is kept as it is.
                                String phoneArr[] = phoneNo.split("-");
                                String phoneNew = "";
                                if (phoneArr != null && phoneArr.length > 1) {
                                    for (int i = 0; i < phoneArr.length; i++) {
                                        phoneNew = phoneNew + phoneArr[i];
                                    }
                                } else
                                    phoneNew = phoneNo;

                                Item i = new Item(name, phoneNew);
                                // A successful add saves the item and asks whether to forward to
                                // it; a false result means the number is already there, so a toast
                                // is shown.
                                if (mAdapter.setNewItem(i, mExplainText)) {
                                    updateView(name, phoneNew);
                                } else
                                    showToastMsg(phoneNew + " " + getString(R.string.phone_exists), Toast.LENGTH_LONG);
                            } else
                                showToastMsg(name + " " + getString(R.string.phone_not_exists), Toast.LENGTH_LONG);
                        } else
                            showToastMsg(name + " " + getString(R.string.phone_not_exists), Toast.LENGTH_LONG);
                    }
                    if (cur != null)
                        cur.close();
                } catch (CursorIndexOutOfBoundsException e) {
                }
            }
        }
    }

    /**
     * Logs the purchase cancellation together with the country of the device's current location.
     * No event is sent when no location is available, and a geocoder IOException is ignored.
     */
    private void getLocationCityName() {
        requestFineLocationPermission(new onPermissionRequest() {
            @Override
            public void Granted() {
                Location location  = LocationUtil.getLocation(ActivityPhoneList.this);

                Geocoder gcd = null;
                List<Address> addresses = null;

                try {
                    if (location != null) {
                        gcd = new Geocoder(ActivityPhoneList.this, Locale.getDefault());
                        addresses = gcd.getFromLocation(location.getLatitude(), location
                                .getLongitude(), 1);
                        if (addresses.size() > 0) {
                            sendEvent("In App Purchase", "user canceled app purchase (onActivityResult) " + addresses.get(0).getCountryName());
                        }
                        else
                            sendEvent("In App Purchase", "user canceled app purchase (onActivityResult) Country null");
                    }
                } catch (IOException e) {}
            }

            @Override
            public void Denied() {
                sendEvent("In App Purchase", "user canceled app purchase (onActivityResult) Country null");
            }
        });
    }

    /**
     * The static flag and the preference are set before anything else, so later purchase checks
     * and the network receiver skip ads. The current ads are then removed and the menu item
     * hidden.
     */
    private void startRemoveAdsSequence() {

        SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mRemoveAds = true;
        prefs.edit().putBoolean(SP_REMOVE_ADS, true).apply();
        removeAds();
        removeInAppFromMenu();
        showToastMsg(getString(R.string.success_remove_ads), Toast.LENGTH_LONG);
    }


	/**
	 * The menu may be created before or after the billing check finishes, so the remove-ads item
	 * is hidden here as well as in the purchase paths.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_phone_list, menu);
        mMenu = menu;
        if (mRemoveAds)
            removeInAppFromMenu();
		return true;
	}

	/**
	 * Each case sets the label for the analytics event sent after the switch; an unknown id sends
	 * an empty label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        String menuSelection = "";
		switch (item.getItemId()) {
		case MENU_FOR_SETTINGS:
            menuSelection = "Costume_Forwarding";
			startActivity(new Intent(ActivityPhoneList.this, SettingsActivity.class));
			break;
		case MENU_SHARE:
            menuSelection = "Share";
			mShareAndRate.setShareView();
			break;
		case MENU_RATE:
            menuSelection = "RateUs";
			mShareAndRate.setPlayIntent();
			break;
        case MENU_REMOVE_ADS:
            menuSelection = "Remove Ads";
            startPurchaseIntent();
            break;
        case MENU_ABOUT_CAll_FORWARDING:
            menuSelection = "About Call Forwarding";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org/wiki/Call_forwarding"));
            startActivity(intent);
            break;
        case MENU_ABOUT:
            menuSelection = "About";
            startActivity(new Intent(ActivityPhoneList.this, AboutActivity.class));
            break;
		default:
			break;
		}
        sendEvent("Menu Selection", menuSelection);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tapping the item that forwarding currently points to offers to stop forwarding; any other
	 * item offers to start forwarding to it. mCurrentItem is kept for setForwardOn.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mCurrentItem = mAdapter.getItem(position);

		if (mAdapter.isCurrent(mCurrentItem.mPhone))
			setStopForwardingCostumeDialog();
		else
			setNewContactCostumeDialog(mCurrentItem.mName, mCurrentItem.mPhone);
	}

    /**
     * Called after a successful add. It makes the list visible, records the new item as
     * mCurrentItem, and immediately asks whether to forward to it.
     */
    private void updateView(String name, String phoneToForward) {
        mListView.setVisibility(View.VISIBLE);
        showToastMsg(getString(R.string.saved), Toast.LENGTH_SHORT);
        setItemDetails(name, phoneToForward);
        setNewContactCostumeDialog(name, phoneToForward);
        if (mExplainText.isShown())
            mExplainText.setVisibility(View.INVISIBLE);
    }

    /**
     * Reuses the existing mCurrentItem object by overwriting its name and phone, and creates one
     * only when none exists yet.
     */
    private void setItemDetails(String name, String phoneToForward) {
        if (mCurrentItem == null)
            mCurrentItem = new Item(name, phoneToForward);
        else {
            mCurrentItem.setmName(name);
            mCurrentItem.setmPhone(phoneToForward);
        }
    }

	/**
	 * Costume Dialog asking whether to forward calls to the given contact.
	 */
	private void setNewContactCostumeDialog(String name, final String phoneToForward) {
        // The name is shown in bold through Html. The dialog cannot be cancelled with back, so
        // only its two buttons close it. OK closes it and starts forwarding to the captured phone
        // number.
        Typeface font = Typeface.createFromAsset(getAssets(), "OpenSansHebrew-Regular.ttf");

        final Dialog dialog = new Dialog(ActivityPhoneList.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_question);

        String msg1 = getString(R.string.dialog_forward_msg_1);
        String msg2 = getString(R.string.dialog_forward_msg_2);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        msg.setTypeface(font);
        msg.setText(Html.fromHtml(msg1 + "<br />" + msg2 + "<b>" + name + "</b>?"));

        Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
        cancle.setTypeface(font);
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
        ok.setTypeface(font);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startCallForwarding(phoneToForward);
            }
        });
        dialog.show(); 
	}

    /**
     * Forwarding needs READ_PHONE_STATE and then the call permission, requested one inside the
     * other. Only when both are granted does the manager start forwarding and mStartForwarding get
     * set; either denial shows the same explanation.
     */
    private void startCallForwarding(final String phoneToForward) {

        requestReadPhoneStatePermission(new onPermissionRequest() {
            @Override
            public void Granted() {
                requestCallPermission(new onPermissionRequest() {

                    @Override
                    public void Granted() {
                        mCallForwarding.startCallForwarding(phoneToForward);
                        mStartForwarding = true;
                    }

                    @Override
                    public void Denied() {
                        showExplainDialog(getString(R.string.no_per_call));
                    }
                });
            }

            @Override
            public void Denied() {
                showExplainDialog(getString(R.string.no_per_call));
            }
        });
    }
	
	/**
	 * Reuses the question layout, replacing the message and both button labels with the
	 * stop-forwarding texts.
	 */
	private void setStopForwardingCostumeDialog() {

        Typeface font = Typeface.createFromAsset(getAssets(), "OpenSansHebrew-Regular.ttf");

        final Dialog dialog = new Dialog(ActivityPhoneList.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_question);

        String msg1 = getString(R.string.dialog_stop_msg);
        TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        msg.setTypeface(font);
        msg.setText(Html.fromHtml("<br>" + msg1));

        Button cancle = (Button) dialog.findViewById(R.id.dialog_cancel);
        cancle.setTypeface(font);
        cancle.setText(R.string.dialog_stop_cancle);
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
        ok.setTypeface(font);
        ok.setText(R.string.dialog_stop_ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                stopCallForwarding();
            }
        });
        dialog.show();
	}

    /**
     * Also sets mStartForwarding, so the next onResume runs the delayed check of the forwarding
     * state after the stop request.
     */
    private void stopCallForwarding() {

        requestCallPermission(new onPermissionRequest() {

            @Override
            public void Granted() {
                mCallForwarding.stopCallForwarding();
                mStartForwarding = true;
            }

            @Override
            public void Denied() {
                showExplainDialog(getString(R.string.no_per_call));
            }
        });
    }

	/**
	 * Three-button chooser: manual entry, the contact picker, or cancel. Each choice closes the
	 * dialog first; the first two also log an event.
	 */
	private void setNewContactOptionDialog() {
        Typeface font = Typeface.createFromAsset(getAssets(), "OpenSansHebrew-Regular.ttf");
        final Dialog dialog = new Dialog(ActivityPhoneList.this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_add_options);


        Button newContact = (Button) dialog.findViewById(R.id.dialog_add_options_new);
        newContact.setTypeface(font);
        newContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setNewContactDialog("", "");
                sendEvent("New Contact", "Add Manual");
            }
        });

        Button fromContacts = (Button) dialog.findViewById(R.id.dialog_add_options_contacts);
        fromContacts.setTypeface(font);
        fromContacts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openContactsActivity();
                sendEvent("New Contact", "Add from contacts");
            }
        });

        Button cancle = (Button) dialog.findViewById(R.id.dialog_add_options_cancel);
        cancle.setTypeface(font);
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
	}
	
	/**
	 * The edit fields are kept in members so onSaveInstanceState can save the typed text. The
	 * status is set to NEW_CONTACT after show, and any dismissal resets it to NULL.
	 */
	private void setNewContactDialog(String name, String phone) {
        Typeface font = Typeface.createFromAsset(getAssets(), "OpenSansHebrew-Regular.ttf");
		final Dialog dialog = new Dialog(ActivityPhoneList.this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_new_phone);
		
		mEtName = (EditText)dialog.findViewById(R.id.dialog_new_phone_name);
        mEtName.setTypeface(font);
        mEtName.setText(name);
		mEtPhone = (EditText)dialog.findViewById(R.id.dialog_new_phone_phone);
        mEtPhone.setTypeface(font);
		mEtPhone.setText(phone);

		Button ok = (Button) dialog.findViewById(R.id.dialog_new_phone_ok);
        ok.setTypeface(font);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both values are trimmed before validation, so a name of only spaces counts as
				// empty and the enter-name toast is shown. Name is checked before phone, and the
				// dialog closes only when the adapter accepts the item.
				String name = mEtName.getText().toString().trim();
				String phone = mEtPhone.getText().toString().trim();

				if (name.length() != 0) {
					if (phone.length() != 0) {
                        Item i = new Item(name, phone);
                        if (mAdapter.setNewItem(i, mExplainText)) {
                            dialog.dismiss();
                            updateView(name, phone);
                        } else
                            showToastMsg(getString(R.string.err), Toast.LENGTH_SHORT);
					} else
						showToastMsg(getString(R.string.enetr_phone), Toast.LENGTH_SHORT);
				} else
					showToastMsg(getString(R.string.enetr_name), Toast.LENGTH_SHORT);
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.dialog_new_phone_cancel);
        cancel.setTypeface(font);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				setStatus(NULL);
			}
		});
		
		dialog.show();
		setStatus(NEW_CONTACT);
	}

    /**
     * Can be cancelled. Touching the image closes it and shows the hint text and both bottom
     * buttons that setExplainView hid; returning false leaves the touch unconsumed.
     */
    private void setExplainDialog() {
        final Dialog dialog = new Dialog(ActivityPhoneList.this);

        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.explain_dialog);

        ImageView iv = (ImageView) dialog.findViewById(R.id.explain_image);

        iv.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                dialog.dismiss();

                mExplainText.setVisibility(View.VISIBLE);
                Button add  = (Button) findViewById(android.R.id.button1);
                Button cancel = (Button) findViewById(android.R.id.button2);
                add.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                return false;
            }
        });

        dialog.show();
    }


	private void showToastMsg(String MSG, int showTime) {
		Toast.makeText(this, MSG, showTime).show();
	}
	
	/**
	 * Every start asks for the call permission. When it is granted, this activity is registered as
	 * the forwarding listener and the rate prompt may be shown.
	 */
	@Override 
	public void onStart() {
		super.onStart();
        requestCallPermission(new onPermissionRequest() {

            @Override
            public void Granted() {
                mCallForwarding.initForwardingListener(ActivityPhoneList.this);
                mShareAndRate.showRateDialogIfNeeded(ActivityPhoneList.this);
            }

            @Override
            public void Denied() {
                showExplainDialog(getString(R.string.no_per_start));
            }
        });
	} 

	/**
	 * Marks the activity visible and refreshes list status and the cancel button. After a start or
	 * stop request, the forwarding check and interstitial wait 3500 ms while the first-time
	 * preference is true, or 1500 ms after that; otherwise the interstitial shows at once. The
	 * network receiver registered here is unregistered in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (mCallForwarding != null)
		    mCallForwarding.setActivityVisible(true);
		if (mAdapter != null) {
            mAdapter.checkStatus();
            setCancelButton();
        }
        if (mStartForwarding) {
            mStartForwarding = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestReadPhoneStatePermission(new onPermissionRequest() {
                        @Override
                        public void Granted() {
                            if (mCallForwarding != null)
                                mCallForwarding.checkIsForwarding(true);
                            showInterstitial();
                        }

                        @Override
                        public void Denied() {
                            showInterstitial();
                        }
                    });
                }
            }, SharedPref.getInstance(this).getBooleanValue(CallForwardingManager.IS_FIRST_TIME, true) ? CHECK_FOR_FORWARDING_DELAY_FIRST_TIME : CHECK_FOR_FORWARDING_DELAY);
        } else
            showInterstitial();

        registerReceiver(mConnectionReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

    /**
     * Shows an interstitial only when ads exist and the helper reports that one is due.
     */
    private void showInterstitial() {
        if (mAds != null) {
            if (mAds.isTimeForInterstitial())
                mAds.displayInterstitial();
        }
    }
	
	/**
	 * Mirrors onResume: clears the visibility flag and unregisters the receiver registered there.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        if (mCallForwarding != null)
		    mCallForwarding.setActivityVisible(false);
        unregisterReceiver(mConnectionReceiver);
	}

	/**
	 * Releases the ad helper and the billing binding if they exist.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
        if (mAds != null)
            mAds.destroyAd();
        if (mService != null)
            unbindService(mServiceConn);
	}

    /**
     * All events go under the "Main Activity" category.
     */
    private void sendEvent(String eventAction, String eventLabel) {
        CallForwarding.getInstance().sendGoogleAnalyticsEvent("Main Activity", eventAction, eventLabel);
    }

    /**
     * Asks the billing service for a buy intent for SKU_NO_ADS and launches it with request code
     * 1001, which onActivityResult handles. A null service or a missing buy intent throws a
     * NullPointerException, which is answered with a toast.
     */
    private void startPurchaseIntent() {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    SKU_NO_ADS, "inapp", PURCHASE_PAY_LOAD);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
            showToastMsg(getString(R.string.IInAppBillingService_null), Toast.LENGTH_LONG);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu hides the item in that case.
     */
    private void removeInAppFromMenu() {
        if (mMenu != null)
            mMenu.findItem(R.id.action_remove_ads).setVisible(false);
    }

    // Forward Listener
    @Override
    public void setCurrentItem() {
        // Fills mCurrentItem from the adapter's current forwarding item only when nothing is set,
        // for example on a fresh launch while forwarding is already active.
        if (mCurrentItem == null)
            mCurrentItem = mAdapter.getCurrentForwardItem();
    }

    @Override
    public void setForwardOn() {
        // Without a current item nothing changes. Otherwise the item is marked active, the
        // notification is posted, and the cancel-button preference is saved as true so the button
        // stays enabled across restarts.
        if (mCurrentItem != null) {
            mAdapter.updateStatus(mCurrentItem.mPhone);
            createNotification(mCurrentItem.mName);
            SharedPref.getInstance(this).setBooleanValue(Const.SP_CANCEL_BTN, true);
            setCancelButton();
        }
    }

    @Override
    public void setForwardingOff() {
        // Passes "-1" to updateStatus instead of an item's phone, cancels the notification, and
        // saves the cancel-button preference as false.
        mAdapter.updateStatus("-1");
        closeNotification();
        SharedPref.getInstance(this).setBooleanValue(Const.SP_CANCEL_BTN, false);
        setCancelButton();
    }

    /**
     * Active only between onResume and onPause. When the network becomes available and ads were
     * not removed, it creates the ad helper if none exists, for example when the billing check
     * never reached setAds; otherwise it reloads the banners and the full-screen ad on the
     * existing helper.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (NetworkUtil.isNetworkAvailable(context)) {
                if (!mRemoveAds) {
                    if (mAds == null)
                        setAds();
                    else {
                        mAds.setTopBannerAd();
                        mAds.setBannerView((LinearLayout) findViewById(R.id.ads));
                        mAds.setFullScreenAd();
                    }
                }
            }
        }
    };
}
