// Stand-in for Google Play's billing service, the Play Store's side of in-app billing that the billing
// library binds to: a billing service, not rebuilt. It lists the products of catalogue.json, owns
// nothing, and never completes a purchase: a buy ends as if the buyer closed the payment sheet.
package playbilling;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The binder the billing library gets when it binds to {@link #ACTION} in {@link #PACKAGE}; the library
 * takes its local interface for {@link #DESCRIPTOR}. Each method is the call that billing 4.0.0 makes
 * for one request (its AAR names them zza..zzm); the ones it doesn't make for this app answer that
 * billing is unavailable.
 */
public class PlayBillingService extends Binder implements zzd {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    /** Product id to its details, as Play sends them. */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();

    /** Reads catalogue.json beside this class on the class path. */
    public PlayBillingService() throws IOException, JSONException {
        attachInterface(this, DESCRIPTOR);
        JSONObject catalogue;
        try (InputStream in = PlayBillingService.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            catalogue = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
        // Play shows a product's title followed by the store listing's name in brackets.
        String listing = " (" + catalogue.getString("listing") + ")";
        JSONArray list = catalogue.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject product = list.getJSONObject(i);
            long micros = product.getLong("price_amount_micros");
            product.put("title", product.getString("title") + listing);
            product.put("price", String.format(Locale.US, "฿%,.2f", micros / 1_000_000.0));
            product.put("price_currency_code", "THB");
            products.put(product.getString("productId"), product);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }

    /** isBillingSupported: in-app products and subscriptions are. */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    /** getSkuDetails: the details of the asked ids of that type that the catalogue has. */
    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(id);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** getPurchases: nothing is owned. */
    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    /** getBuyIntentExtraParams: the buyer closes the payment sheet; nothing is bought. */
    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extras) {
        return answer(USER_CANCELED);
    }

    /** acknowledgePurchase: nothing is owned. */
    @Override
    public Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
        return answer(ITEM_NOT_OWNED);
    }

    /** consumePurchaseExtraParams: nothing is owned. */
    @Override
    public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extras) {
        return answer(ITEM_NOT_OWNED);
    }

    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extras) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extras) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extras) {
        return answer(BILLING_UNAVAILABLE);
    }
}
