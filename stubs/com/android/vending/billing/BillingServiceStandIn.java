/*
 * Stand-in for the Play Store's billing service, which the start and the tests bind for the
 * intent com.android.vending.billing.InAppBillingService.BIND. It sells the subscriptions it is
 * given and owns none of them: only a test's own call to grant() makes it own one.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Set<String> owned = new LinkedHashSet<>();

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    /** Puts a subscription on sale at the given price. */
    public void addSubscription(String sku, String price) {
        prices.put(sku, price);
    }

    /** Makes the store own a subscription, as a completed purchase would; for tests only. */
    public void grant(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // Each detail holds only productId, type and price, and apiVersion and packageName are
        // ignored; the Play Store also returns fields such as title, description and
        // price_amount_micros.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", prices.get(sku)));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        if (!prices.containsKey(sku)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (owned.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        ArrayList<String> items = new ArrayList<>(owned);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Purchase data carries only productId and packageName, each signature is empty, and type
        // and continuationToken are ignored; the Play Store returns signed JSON with fields such
        // as purchaseToken and purchaseTime.
        for (String sku : owned) {
            data.add(json("productId", sku, "packageName", packageName));
            signatures.add("");
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
