/*
 * Stand-in for the store app's billing service, which is not rebuilt here: it answers as the store
 * does for a user who has bought nothing. Only a test's own call to setOwned makes an item owned.
 * It is bound the way the host binds the store (in Robolectric, through
 * ShadowApplication.setComponentNameAndServiceForBindService).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final ArrayList<String> mOwned = new ArrayList<String>();

    public StandInBillingService(Context context) {
        mContext = context;
    }

    /** For tests only: the user now owns this item. */
    public void setOwned(String sku) {
        mOwned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        // Only the item list is filled. The store also returns purchase data and signature lists.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
