/*
 * Loads the in-app products and the user's purchases from the billing client shared by
 * MainActivity, lists the products in a RecyclerView, shows which packages are owned, and starts
 * purchases and consumes them. The product list and the purchased map are handed to SKUAdapter by
 * reference, so the queries fill those same collections and then call notifyDataSetChanged. The
 * two queries run asynchronously and may finish in either order. A swipe refresh reruns the whole
 * load and, once product details arrive, rewrites the feature permission flags in
 * SharedPreferences; consuming a purchase removes the matching flags.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norrino.CalTrackerApp.adapter.SKUAdapter;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StoreFragment extends Fragment {

    private static final String TAG = "StoreFragment";

    private BillingClient mBillingClient;
    private SKUAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MaterialCardView current_card;
    private TextView current_txt;

    /**
     * Ordered SKU codes to request; this order decides the order of rows in the list.
     */
    private List<String> skuOnlinelist = new ArrayList<>();
    /**
     * Same instance the adapter renders, so it is cleared and refilled in place, never reassigned.
     */
    private final List<SkuDetails> SKUList = new ArrayList<>();
    /**
     * SKU code to details; entries are only put or overwritten here, so codes from earlier
     * responses stay.
     */
    private final HashMap<String, SkuDetails> SKUMap = new HashMap<>();
    /**
     * Latest purchase query result, in every purchase state, used for the owned-package card.
     */
    private List<Purchase> purList = new ArrayList<>();
    /**
     * Only purchases in PURCHASED state, keyed by their first SKU code; the adapter and
     * updatePermission read it.
     */
    private final HashMap<String, Purchase> purchasedMap = new HashMap<>();
    private SharedPreferences prefs;

    /**
     * Set by a swipe refresh and cleared by the next successful product-details response, which
     * then updates permissions and shows the dialog.
     */
    private boolean isRefresh = false;

    public StoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d(TAG, "getActivity:" + getActivity());
        // Requires the host activity to be MainActivity; the cast throws otherwise.
        mBillingClient = ((MainActivity) getActivity()).getBillingManager().getBillingClient();
        // Private preferences file named after the app package; the permission flags are written
        // here.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        initialStore(rootView);

        // Redraws the list once 2000 ms after the view is created, whether or not the async
        // queries have answered by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                Log.d(TAG, "notify delayed");
            }

        }, 2000);
        return rootView;
    }

    /**
     * The view is set up first so mAdapter exists when the async callbacks fire, and the SKU codes
     * are loaded before the details query reads them.
     */
    private void initialStore(View rootView) {
        initialRecycleView(rootView);
        getInAppMaster();
        getInAppProductByOrder();
        getPurchasedSKU();
    }

    private void initialRecycleView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        Log.d(TAG, "SKU list size=" + SKUList.size());
        // The adapter receives the live collections and this fragment, so later changes show after
        // a notify.
        mAdapter = new SKUAdapter(SKUList, purchasedMap, getContext(), this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "call get data from swipe,page=");
                refreshPurchasedData();
            }
        });

        current_card = rootView.findViewById(R.id.card_current);
        current_txt = rootView.findViewById(R.id.current_package);
    }


    /**
     * Replaces the requested codes with the fixed active list from AppParameters.
     */
    private void getInAppMaster() {
        Log.d(TAG, "getting inapp master");
        //all in app sku
        skuOnlinelist = Arrays.asList(AppParameters.INAPP_SKU_ACTIVE);
        Log.d(TAG, "inapp list:" + skuOnlinelist);
    }

    /**
     * Requests INAPP details for skuOnlinelist and rebuilds SKUList in skuOnlinelist order, not
     * response order, skipping codes that returned no details. Example: codes [a, b, c] and a
     * response with [c, a] give SKUList [a, c]. On a non-OK code or a null list, nothing changes.
     */
    private void getInAppProductByOrder() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuOnlinelist).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            SKUList.clear();
                            Log.d(TAG, "in sku detail response:" + skuDetailsList.size() + ",online list=" + skuOnlinelist.size());
                            for (SkuDetails sd : skuDetailsList) {
                                //key=sku code
                                SKUMap.put(sd.getSku(), sd);
                            }
                            for (int i = 0; i < skuOnlinelist.size(); i++) {
                                String sku = skuOnlinelist.get(i);
                                if (SKUMap.containsKey(sku)) {
                                    SKUList.add(SKUMap.get(sku));
                                    Log.d(TAG, "found sku:" + sku + ",data=" + SKUMap.get(sku).getTitle());
                                }
                            }
                            // A refresh triggers the permission rewrite here, after details have
                            // arrived; purchasedMap may still hold results from before the refresh
                            // if the purchase query has not answered yet.
                            if (isRefresh) {
                                updatePermission();
                                showRefreshSuccessDialog();
                                isRefresh = false;
                            }
                            if (mAdapter != null) {
                                Log.d(TAG, "in sku detail notify=" + SKUList.size());
                                mAdapter.notifyDataSetChanged();
                            }
                            // Reads purList, so if this runs before the purchase query answers,
                            // the card shows the previous or initial (empty) purchases.
                            showCurrentPackage();
                        } else {
                            Log.d(TAG, "cannot get inapp list" + billingResult.getResponseCode());
                        }
                    }
                });

    }

    /**
     * Queries owned INAPP purchases, stores the raw list, and adds only PURCHASED ones to
     * purchasedMap; the map is not cleared first.
     */
    private void getPurchasedSKU() {
        Log.d(TAG, "in getPurchasedSKU");
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchases) {
                        Log.d(TAG, "query purchase response:" + purchases);
                        // Replaced even when null; the null check below skips the loop in that
                        // case.
                        purList = purchases;
                        if (purList != null) {
                            Log.d(TAG, "query purchased size" + purList.size());
                            for (int i = 0; i < purList.size(); i++) {
                                Purchase pur = purList.get(i);
                                Log.d(TAG, "purchased SKU=" + pur.getSkus() + ",state=" + pur.getPurchaseState());
                                if (pur.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // Only the first SKU of a purchase is used as the key.
                                    purchasedMap.put(pur.getSkus().get(0), pur);
                                }
                            }
                        }
                        if (mAdapter != null) {
                            Log.d(TAG, "in getPurchaseSku notify=" + SKUList.size());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Builds one line per purchase whose SKU has loaded details, shows "-" when there are no
     * purchases, and always makes the card visible.
     */
    private void showCurrentPackage() {
        Log.d(TAG, "current package:" + purList.size());
        if (purList.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < purList.size(); i++) {
                String sku = purList.get(i).getSkus().get(0);
                Log.d(TAG, "current sku:" + sku + "," + SKUMap);
                if (SKUMap.containsKey(sku)) {
                    String sku_title = SKUMap.get(sku).getTitle();
                    // Drops the final 32 characters of the title; a title shorter than 32
                    // characters makes substring throw.
                    sku_title = sku_title.substring(0, sku_title.length() - 32);
                    stringBuilder.append(sku_title);
                    stringBuilder.append("\n");
                    Log.d(TAG, "purchased sku:" + sku + ",sku title=" + sku_title);
                }
            }
            current_txt.setText(stringBuilder.toString());
        } else {
            current_txt.setText("-");

        }
        current_card.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for buying a product; the MainActivity flag is set before launching the flow.
     */
    public void startPurchaseFlow(final SkuDetails sku) {
        Log.d(TAG, "in start purchase flow:" + sku.getSku() + "," + sku.getType());
        ((MainActivity) getActivity()).setAllowUpdatePurchased(true);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .build();
        // The returned result only says whether the flow was launched; the purchase outcome is not
        // delivered through this call.
        BillingResult ret = mBillingClient.launchBillingFlow(getActivity(), flowParams);
        Log.d(TAG, "finish purchase flow:" + ret.getResponseCode());
    }

    /**
     * Consumes the purchase by its token and, only on an OK response, removes the permissions it
     * granted.
     */
    public void consumePurchase(final Purchase pur) {
        Log.d(TAG, "consume SKU:" + pur.getSkus());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(pur.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(TAG, "consume response:" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    removePermission(pur);
                }
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Reruns the full load, including building a new adapter, and sets isRefresh first so the
     * details callback knows to update permissions.
     */
    private void refreshPurchasedData() {
        Log.d(TAG, "Click refresh purchase data");
        isRefresh = true;
        if (getView() != null) {
            initialRecycleView(getView());
            getInAppMaster();
            getInAppProductByOrder();
            getPurchasedSKU();
            Log.d(TAG, "after refresh");
        }
        // Stops the spinner at once, without waiting for the async queries to finish.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shown after a refresh completes; the final argument true differs from the one used after
     * consuming.
     */
    public void showRefreshSuccessDialog() {
        Log.d(TAG, "showing refresh success dialog");
        LandingDialog yd = LandingDialog.newInstance("ดึงข้อมูลใหม่เรียบร้อยแล้ว", "ถ้าข้อมูลยังไม่เปลี่ยนแปลง กรุณาออกจากแอปพลิเคชั่นแล้วเข้าใหม่อีกครั้งค่ะ", 0, true);
        yd.show(getParentFragmentManager(), "landingDialog");
    }

    /**
     * Recomputes all seven flags from purchasedMap and writes every one, so a feature no longer
     * owned is stored as false. sub_1m, sub_6m and sub_1y grant all seven. Example: a map holding
     * only inapp_graph gives graph true and the other six false. Food, activity, recipe and camera
     * share one condition.
     */
    private void updatePermission() {
        Log.d(TAG, "updating permission");
        boolean isNOADS = purchasedMap.containsKey("inapp_ads") || purchasedMap.containsKey("inapp_combo1") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isGRAPH = purchasedMap.containsKey("inapp_graph") || purchasedMap.containsKey("inapp_combo1") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isFOOD = purchasedMap.containsKey("inapp_food") || purchasedMap.containsKey("inapp_food_activity") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isACTIVITY = purchasedMap.containsKey("inapp_food") || purchasedMap.containsKey("inapp_food_activity") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isRECIPE = purchasedMap.containsKey("inapp_food") || purchasedMap.containsKey("inapp_food_activity") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isBACKUP = purchasedMap.containsKey("sub_backup_1m") || purchasedMap.containsKey("sub_backup_6m") || purchasedMap.containsKey("sub_backup_1y") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");
        boolean isCAMERA = purchasedMap.containsKey("inapp_food") || purchasedMap.containsKey("inapp_food_activity") || purchasedMap.containsKey("inapp_combo3") || purchasedMap.containsKey("inapp_combo2") || purchasedMap.containsKey("sub_1m") || purchasedMap.containsKey("sub_6m") || purchasedMap.containsKey("sub_1y");

        Log.d(TAG, "ads=" + isNOADS + ",graph=" + isGRAPH + ",food=" + isFOOD + ",act=" + isACTIVITY);
        // Each flag is a separate edit committed asynchronously with apply.
        prefs.edit().putBoolean("permission_noads", isNOADS).apply();
        prefs.edit().putBoolean("permission_graph", isGRAPH).apply();
        prefs.edit().putBoolean("permission_food", isFOOD).apply();
        prefs.edit().putBoolean("permission_activity", isACTIVITY).apply();
        prefs.edit().putBoolean("permission_recipe", isRECIPE).apply();
        prefs.edit().putBoolean("permission_backup", isBACKUP).apply();
        prefs.edit().putBoolean("permission_camera", isCAMERA).apply();
    }


    /**
     * Deletes permission keys for the consumed SKU instead of setting them to false, so readers
     * get their own default. isload_purchased is removed for every SKU.
     */
    private void removePermission(Purchase pur) {
        Log.d(TAG, "remove permission after consumed:" + pur.getSkus());
        prefs.edit().remove("isload_purchased").apply();
        String sku = pur.getSkus().get(0);
        // inapp_combo1 and inapp_ads both clear no-ads; combo1 also clears graph in the next
        // check.
        if (sku.equals("inapp_combo1") || sku.equals("inapp_ads")) {
            Log.d(TAG, "remove permission NOADS");
            prefs.edit().remove("permission_noads").apply();
        }
        if (sku.equals("inapp_combo1") || sku.equals("inapp_graph")) {
            prefs.edit().remove("permission_graph").apply();
            Log.d(TAG, "remove permission GRAPH");
        }
        // inapp_combo2 and inapp_combo3 clear all seven flags.
        if (sku.equals("inapp_combo2")) {
            prefs.edit().remove("permission_graph").apply();
            prefs.edit().remove("permission_noads").apply();
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            prefs.edit().remove("permission_recipe").apply();
            prefs.edit().remove("permission_backup").apply();
            prefs.edit().remove("permission_camera").apply();
            Log.d(TAG, "remove permission COMBO2");
        }
        // inapp_food and inapp_food_activity clear the same five keys: food, activity, recipe,
        // backup and camera.
        if (sku.equals("inapp_food")) {
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            prefs.edit().remove("permission_recipe").apply();
            prefs.edit().remove("permission_backup").apply();
            prefs.edit().remove("permission_camera").apply();
            Log.d(TAG, "remove permission FOOD");
        }
        if (sku.equals("inapp_combo3")) {
            prefs.edit().remove("permission_graph").apply();
            prefs.edit().remove("permission_noads").apply();
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            prefs.edit().remove("permission_recipe").apply();
            prefs.edit().remove("permission_backup").apply();
            prefs.edit().remove("permission_camera").apply();
            Log.d(TAG, "remove permission COMBO3");
        }

        if (sku.equals("inapp_food_activity")) {
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            prefs.edit().remove("permission_recipe").apply();
            prefs.edit().remove("permission_backup").apply();
            prefs.edit().remove("permission_camera").apply();
            Log.d(TAG, "remove permission FOOD");
        }

        // Shows the same texts as after a refresh, with false as the final argument.
        LandingDialog yd = LandingDialog.newInstance("ดึงข้อมูลใหม่เรียบร้อยแล้ว", "ถ้าข้อมูลยังไม่เปลี่ยนแปลง กรุณาออกจากแอปพลิเคชั่นแล้วเข้าใหม่อีกครั้งค่ะ", 0, false);
        yd.show(getParentFragmentManager(), "landingDialog");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs this screen by class name on every resume.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());
    }

    /**
     * Hides every listed menu item except the "more" item; each id must exist in the menu, or
     * findItem returns null and setVisible throws.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menu_favorite = menu.findItem(R.id.m_favorite);
        menu_favorite.setVisible(false);

        MenuItem menu_share = menu.findItem(R.id.m_share);
        menu_share.setVisible(false);

        MenuItem menu_more = menu.findItem(R.id.m_more);
        menu_more.setVisible(true);

        MenuItem menu_noti = menu.findItem(R.id.m_noti);
        menu_noti.setVisible(false);

        MenuItem menu_search = menu.findItem(R.id.m_search);
        menu_search.setVisible(false);

        MenuItem menu_sort = menu.findItem(R.id.m_sort);
        menu_sort.setVisible(false);

        MenuItem menu_filter = menu.findItem(R.id.m_filter);
        menu_filter.setVisible(false);

        MenuItem menu_graph = menu.findItem(R.id.m_graph);
        menu_graph.setVisible(false);

        MenuItem menu_calendar = menu.findItem(R.id.m_calendar);
        menu_calendar.setVisible(false);

        MenuItem menu_report = menu.findItem(R.id.m_report);
        menu_report.setVisible(false);

    }
}
