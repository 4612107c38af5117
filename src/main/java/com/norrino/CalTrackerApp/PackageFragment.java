/*
 * Lists either one-time products or subscriptions from the billing library in a RecyclerView,
 * marks what the user already owns, and turns owned SKUs into boolean permission flags in
 * SharedPreferences. A tab click picks the SKU id list from AppParameters. An asynchronous
 * SkuDetails query turns that list into SKUList, keeping the list's order, and a synchronous
 * purchase query fills purList, purSubList and purchasedMap. SKUAdapter is given SKUList,
 * purchasedMap and this fragment by reference, so those collections are only ever changed in
 * place. A refresh clears the caches, queries both sides again and, once the SKU listener
 * succeeds, rewrites the permission flags.
 */
package com.norrino.CalTrackerApp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norrino.CalTrackerApp.adapter.SKUAdapter;
import com.norrino.CalTrackerApp.billing.BillingManager;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PackageFragment extends Fragment {

    private static final String TAG = "PackageFragment";
    ////////////billing
    private BillingClient mBillingClient;
    private BillingManager mBillingManager;
    /**
     * SKU ids for the active tab. It is replaced, not edited, by getInAppMaster or getSubsMaster,
     * and Arrays.asList gives a fixed-size list, so add or remove calls on it would throw.
     */
    private List<String> skuOnlinelist = new ArrayList<>();
    /**
     * Rows the adapter shows, rebuilt in skuOnlinelist order by each successful SKU query. The
     * adapter holds this exact list object, so it must be cleared and refilled, never reassigned.
     */
    private List<SkuDetails> SKUList = new ArrayList<>();
    /**
     * Cache of SkuDetails keyed by SKU id, holding both in-app and subscription entries across tab
     * switches. Only refreshPurchasedData empties it.
     */
    private HashMap<String, SkuDetails> SKUMap = new HashMap<>();
    /**
     * In-app purchases from the last query. The query replaces the whole list, and the result can
     * be null.
     */
    private List<Purchase> purList = new ArrayList<>();
    private List<Purchase> purSubList = new ArrayList<>();
    /**
     * Owned purchases of both types keyed by SKU id, shared with the adapter and read by
     * updatePermission. It is refilled but not cleared by getPurchasedSKU, so entries build up
     * until a refresh clears it.
     */
    private HashMap<String, Purchase> purchasedMap = new HashMap<>();
    private MaterialCardView current_card;
    private TextView current_txt,select_onetime_txt,select_subs_txt;
    private MaterialCardView select_onetime_card,select_subs_card;
    /**
     * isRefresh is set by refreshPurchasedData and cleared by the first SKU listener that
     * succeeds. showSubs records the active tab, so a refresh reloads the matching product type.
     */
    private boolean isRefresh = false,showSubs = false;

    //////////////////listview
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SKUAdapter mAdapter;

    private SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


        // The host activity must be MainActivity, or this cast throws. The billing client is taken
        // from that activity's shared manager, not created here.
        mBillingManager = ((MainActivity)getActivity()).getBillingManager();
        mBillingClient = mBillingManager.getBillingClient();
        // Private preferences file named after the package. updatePermission writes the permission
        // flags here and removePermission deletes them.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_package, container, false);
        // initialTab clicks the one-time tab, which already sets skuOnlinelist and starts an
        // in-app query. mAdapter is still null at that point, so the listener relies on the later
        // null check.
        initialTab(view);
        // Runs before the adapter exists, so its notify is skipped here. purchasedMap is filled in
        // place and the adapter sees it when it is created.
        getPurchasedSKU();
        initialRecycleView(view);
        current_card = view.findViewById(R.id.card_current);
        current_txt = view.findViewById(R.id.current_package);
        // Queries in-app details a second time now that current_card is bound, so
        // showCurrentPackage in the listener has a view to update.
        getInAppProductByOrder();

        return view;
    }

    /**
     * Builds the "current package" text from the in-app purchases in purList, one title per line.
     * Titles come only from SKUs already in SKUMap, so purchases whose details have not loaded are
     * skipped.
     */
    private void showCurrentPackage() {
        Log.d(TAG,"current package:"+purList.size());
        if (purList.size()>0) {
            current_card.setVisibility(View.VISIBLE);
            String packages = "";
            for (int i=0;i<purList.size();i++){
                String sku = purList.get(i).getSku();
                if (SKUMap.containsKey(sku)) {
                    String sku_title = SKUMap.get(sku).getTitle();
                    // Drops the last 32 characters of the store title before it is displayed.
                    sku_title = sku_title.substring(0,sku_title.length()-32);
                    packages += sku_title + "\n";
                    Log.d(TAG,"purchased sku:"+sku+",sku title="+sku_title);
                }
            }
            current_txt.setText(packages);
        }else{
            // With no in-app purchases the card still appears, showing "-".
            current_txt.setText("-");
        }
        current_card.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the two tab cards to their click handlers and then clicks the one-time card, so the
     * fragment opens on the one-time tab and its first query.
     */
    private void initialTab(View view) {
        //tab
        select_onetime_card = view.findViewById(R.id.select_onetime_card);
        select_subs_card = view.findViewById(R.id.select_subs_card);
        select_onetime_txt = view.findViewById(R.id.select_onetime_text);
        select_subs_txt = view.findViewById(R.id.select_subs_text);
        select_onetime_card.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View view) {
                                            showOnetimePackage();
                                        }
                                    });
        select_subs_card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSubsPackage();
            }
        });
        select_onetime_card.performClick();
    }

    /**
     * Switching tabs sets showSubs first, so a later refresh reloads this product type, then swaps
     * the card colours and loads in-app SKUs.
     */
    private void showOnetimePackage() {
        showSubs = false;
        toggleSelectCard(select_onetime_card,select_onetime_txt,select_subs_card,select_subs_txt);
        getInAppMaster();
        getInAppProductByOrder();
    }

    /**
     * Same sequence for subscriptions: the flag, then colours, then the subscription id list and
     * its details query.
     */
    private void showSubsPackage() {
        showSubs = true;
        toggleSelectCard(select_subs_card,select_subs_txt,select_onetime_card,select_onetime_txt);
        getSubsMaster();
        getSubscriptionByOrder();
    }

    /**
     * Greys out offCard and offTxt, and highlights onCard and onTxt with the primary colour and
     * white text. The drawable colours are passed as colour resource ids to AppUtils.
     */
    private void toggleSelectCard(MaterialCardView onCard, TextView onTxt, MaterialCardView offCard, TextView offTxt) {
        offCard.setCardBackgroundColor(Color.WHITE);
        offTxt.setTextColor(Color.BLACK);
        AppUtils.setTextViewDrawableColor(offTxt,R.color.colorOnSurface);

        onCard.setCardBackgroundColor(getResources().getColor(R.color.colorOnPrimary));
        onTxt.setTextColor(Color.WHITE);
        AppUtils.setTextViewDrawableColor(onTxt,R.color.colorSurface);

    }

    private void initialRecycleView(View myView) {
        recyclerView = myView.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = myView.findViewById(R.id.swipeRefreshLayout);

        Log.d(TAG,"SKU list size="+SKUList.size())   ;
        // The adapter gets SKUList and purchasedMap themselves, not copies, which is why every
        // loader edits these collections in place and then calls notifyDataSetChanged.
        mAdapter = new SKUAdapter(SKUList,purchasedMap,getContext(),this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setEnabled(true);
        // A pull-to-refresh runs the same reload as the confirm dialog, without asking first.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d(TAG,"call get data from swipe,page=");
                        refreshPurchasedData();
                    }
                }
        );

    }

    private void getInAppMaster() { // get product by master
        Log.d(TAG,"getting inapp master");
        // Points skuOnlinelist at the active in-app SKU ids. Their order becomes the order of rows
        // on screen.
        skuOnlinelist = Arrays.asList(AppParameters.INAPP_SKU_ACTIVE);

    }
    private void getSubsMaster() { // get subscription by master
        Log.d(TAG,"getting subs master");
        // Points skuOnlinelist at the subscription SKU ids for the subscriptions tab.
        skuOnlinelist = Arrays.asList(AppParameters.SUB_ALL_ACTIVE);
    }

    /**
     * Asks the billing client for in-app details of every id in skuOnlinelist. The listener
     * rebuilds SKUList and updates the adapter and the current-package card. On a non-OK code or a
     * null list it only logs, leaving the old rows in place.
     */
    private void getInAppProductByOrder() {// get product by master
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuOnlinelist).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new
                SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            SKUList.clear();
                            Log.d(TAG,"in sku detail response:"+skuDetailsList.size()+",online list="+skuOnlinelist.size());
                            // New details are merged into SKUMap, so details from earlier queries
                            // stay cached.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                SKUMap.put(skuDetails.getSku(),skuDetails);
                            }

                            // Rows follow skuOnlinelist, not the response order. For example, ids
                            // [a, b, c] with details returned for c and a give SKUList [a, c], and
                            // b is skipped.
                            for (int i=0;i<skuOnlinelist.size();i++){
                                String sku = skuOnlinelist.get(i);
                                if (SKUMap.containsKey(sku)){
                                    SKUList.add(SKUMap.get(sku));
                                    Log.d(TAG,"found sku:"+sku+",data="+SKUMap.get(sku).getTitle());
                                }
                            }

                            // Only a refresh rewrites permissions and shows the success dialog.
                            // The flag is cleared here, so a failed query leaves it set for the
                            // next successful one.
                            if (isRefresh) {
                                updatePermission();
                                showRefreshSuccessDialog();
                                isRefresh = false;
                            }

                            if (mAdapter!=null){
                                Log.d(TAG,"in sku detail notify="+SKUList.size());
                               mAdapter.notifyDataSetChanged();
                            }
                            showCurrentPackage();
                        }else{
                            Log.d(TAG,"cannot get sub list"+billingResult.getResponseCode());
                        }
                    }
                });
    }

    /**
     * Same as getInAppProductByOrder but with SkuType.SUBS. The listener does not call
     * showCurrentPackage, so the current-package card only changes after in-app queries.
     */
    private void getSubscriptionByOrder() { // get subscription by order
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuOnlinelist).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(), new
                SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {

                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            SKUList.clear();
                            Log.d(TAG,"in sub detail response:"+skuDetailsList.size()+",online list="+skuOnlinelist.size());
                            for (SkuDetails skuDetails : skuDetailsList) {
                                SKUMap.put(skuDetails.getSku(),skuDetails);
                            }

                            for (int i=0;i<skuOnlinelist.size();i++){
                                String sku = skuOnlinelist.get(i);
                                if (SKUMap.containsKey(sku)){
                                    SKUList.add(SKUMap.get(sku));
                                    Log.d(TAG,"found sku:"+sku+",data="+SKUMap.get(sku).getTitle());
                                }
                            }

                            if (isRefresh) {
                                updatePermission();
                                showRefreshSuccessDialog();
                                isRefresh = false;
                            }

                            if (mAdapter!=null){
                                Log.d(TAG,"in sku detail notify="+SKUList.size());
                                mAdapter.notifyDataSetChanged();
                            }
                        }else{
                            Log.d(TAG,"cannot get sub list"+billingResult.getResponseCode());
                        }
                    }


        });
    }

    /**
     * Checks only purList, the in-app purchases, so a subscription SKU always gives false here.
     */
    public boolean isPurchased(String sku) {
        boolean result = false;
        for (Purchase p : purList) {
            if (p.getSku().equals(sku)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads owned in-app purchases, then subscriptions, from the billing client synchronously,
     * replacing purList and purSubList and adding each purchase to purchasedMap by SKU id.
     */
    private void getPurchasedSKU() {
        Log.d(TAG, "in getPurchasedSKU");
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        purList = purchasesResult.getPurchasesList();
        if (purList!=null){
            Log.d(TAG,"query purchased size"+purList.size());
            for (int i=0;i<purList.size();i++){
                Purchase p = purList.get(i);
                Log.d(TAG,"purchased SKU="+p.getSku());
                // purchasedMap keeps entries from earlier calls. Only refreshPurchasedData removes
                // purchases that are no longer owned.
                purchasedMap.put(p.getSku(),p);
            }
        }

        Purchase.PurchasesResult subresult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        purSubList = subresult.getPurchasesList();
        if (purSubList!=null){
            Log.d(TAG,"query purchased sub size"+purSubList.size());
            for (int i=0;i<purSubList.size();i++){
                Purchase p = purSubList.get(i);
                Log.d(TAG,"purchased SKU="+p.getSku()+p.getPurchaseState());
                // A subscription with the same SKU id as an in-app purchase would replace it in
                // the map.
                purchasedMap.put(p.getSku(),p);
            }
        }
        if (mAdapter!=null){
            Log.d(TAG,"in getPurchaseSku notify="+SKUList.size());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the billing screen for the chosen SKU. The returned code only says whether the flow
     * could start; it is logged and nothing else is done with it here.
     */
    public void startPurchaseFlow(SkuDetails skuDetails) {

        Log.d(TAG, "in start purchase flow:"+skuDetails.getSku()+","+skuDetails.getType());

        BillingFlowParams billingFlowParams =
                BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        int responseCode = mBillingClient.launchBillingFlow(getActivity(), billingFlowParams).getResponseCode();
        Log.d(TAG, "finish purchase flow:"+responseCode);
    }

    /**
     * Consumes a purchase asynchronously using its token. Permissions are removed only when the
     * consume response is OK; a failure is only logged.
     */
    public void consumePurchase(final Purchase pur){
        Log.d(TAG,"consume SKU:"+pur.getSku());
        ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(pur.getPurchaseToken())
                            .build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.d(TAG,"consume response:"+billingResult.getResponseCode());
                    if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                        removePermission(pur);
                    }
                }
            };

            mBillingClient.consumeAsync(consumeParams, listener);
        }

    /**
     * Asks the user to confirm before reloading purchase data. Confirm runs refreshPurchasedData,
     * and decline just closes the dialog.
     */
    public void showConfirmRefreshPurchase() {
        MaterialAlertDialogBuilder dialogBuilder = null;
        getParentFragmentManager();

        dialogBuilder = new MaterialAlertDialogBuilder(getContext())
        .setTitle("ต้องการดึงข้อมูลใหม่?")
        .setMessage("กดยืนยันเพื่อดึงข้อมูลการซื้อแพคเกจใหม่อีกครั้ง")
        .setNegativeButton(getResources().getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshPurchasedData();
                dialog.dismiss();
            }
        });

       dialogBuilder.show();

    }

    /**
     * Full reload: clears SKUList, SKUMap and purchasedMap, reloads the active tab's SKU list and
     * details, then queries purchases. Any exception is caught and logged.
     */
    private void refreshPurchasedData() {
        Log.d(TAG,"Click refresh purchase data");
            // Set before the queries, so whichever SKU listener succeeds next runs
            // updatePermission and shows the success dialog.
            isRefresh = true;
            try {
                if (purchasedMap!=null) {
                    SKUList.clear();
                    SKUMap.clear();
                    purchasedMap.clear();
                }

                // Only the active tab's purchase list is cleared, and only that product type's
                // details are queried again.
                if (showSubs){
                    if (purSubList !=null) purSubList.clear();
                    getSubsMaster(); // list of sku map
                    getSubscriptionByOrder(); //detail map
                }else {
                    if (purList!=null) purList.clear();
                    getInAppMaster();
                    getInAppProductByOrder();
                }
                // Called synchronously after the asynchronous detail query is started, so
                // purchasedMap is filled again before updatePermission reads it in the listener.
                getPurchasedSKU(); //purchased map
                // Stops the swipe spinner once the queries start, without waiting for the SKU
                // listener's results.
                mSwipeRefreshLayout.setRefreshing(false);
            } catch (Exception ex) {
                Log.d(TAG, "error refresh package:" + ex.getMessage());
            }
    }

    public void showRefreshSuccessDialog() {
        Log.d(TAG,"showing refresh success dialog");
        String header = "ดึงข้อมูลใหม่เรียบร้อยแล้ว";
        String msg = "ถ้าข้อมูลยังไม่เปลี่ยนแปลง กรุณาออกจากแอปพลิเคชั่นแล้วเข้าใหม่อีกครั้งค่ะ";
        // Reports success with LandingDialog through the parent fragment manager.
        LandingDialog dialog = LandingDialog.newInstance(header, msg, 0,false);
        dialog.show(getParentFragmentManager(),"landingDialog");
    }

    /**
     * Turns purchasedMap into six feature flags and writes each to prefs. Only purchases in the
     * PURCHASED state count, so pending ones grant nothing.
     */
    private void updatePermission() {
        Log.d(TAG,"updating permission");
        HashMap<String, Purchase> ownedMap = new HashMap<>();
        for (Purchase p : purchasedMap.values()) {
            if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ownedMap.put(p.getSku(), p);
            }
        }
        // The sub_1m, sub_6m and sub_1y subscriptions grant every flag. For example, owning only
        // inapp_food_activity sets food, activity and recipe to true, and noads, graph and backup
        // to false.
        boolean noadPer = false;
        if (ownedMap.containsKey("inapp_ads")
                ||ownedMap.containsKey("inapp_combo1")
                || ownedMap.containsKey("inapp_combo3")
                || ownedMap.containsKey("inapp_combo2")
                || ownedMap.containsKey("sub_1m")
                || ownedMap.containsKey("sub_6m")
                || ownedMap.containsKey("sub_1y")) {
            noadPer = true;
        }
        boolean graphPer = false;
        if (ownedMap.containsKey("inapp_graph")
                ||ownedMap.containsKey("inapp_combo1")
                || ownedMap.containsKey("inapp_combo3")
                || ownedMap.containsKey("inapp_combo2")
                || ownedMap.containsKey("sub_1m")
                || ownedMap.containsKey("sub_6m")
                || ownedMap.containsKey("sub_1y")) {
            graphPer = true;
        }
        boolean foodPer = false;
        if (ownedMap.containsKey("inapp_food")
                ||ownedMap.containsKey("inapp_food_activity")
                ||ownedMap.containsKey("inapp_combo3")
                ||ownedMap.containsKey("inapp_combo2")
                ||ownedMap.containsKey("sub_1m")
                ||ownedMap.containsKey("sub_6m")
                ||ownedMap.containsKey("sub_1y")
                ) {
            foodPer = true;
        }
        boolean actPer = false;
        if (ownedMap.containsKey("inapp_food")
                ||ownedMap.containsKey("inapp_food_activity")
                ||ownedMap.containsKey("inapp_combo3")
                ||ownedMap.containsKey("inapp_combo2")
                ||ownedMap.containsKey("sub_1m")
                ||ownedMap.containsKey("sub_6m")
                ||ownedMap.containsKey("sub_1y")
                ) {
            actPer = true;
        }
        boolean recipePer = false;
        if (ownedMap.containsKey("inapp_food")
                ||ownedMap.containsKey("inapp_food_activity")
                ||ownedMap.containsKey("inapp_combo3")
                ||ownedMap.containsKey("inapp_combo2")
                ||ownedMap.containsKey("sub_1m")
                ||ownedMap.containsKey("sub_6m")
                ||ownedMap.containsKey("sub_1y")
                ) {
            recipePer = true;
        }

        // Backup comes only from subscriptions: the sub_backup plans or the all-feature plans.
        boolean backupPer = false;
        if (ownedMap.containsKey("sub_backup_1m")
                ||ownedMap.containsKey("sub_backup_6m")
                ||ownedMap.containsKey("sub_backup_1y")
                ||ownedMap.containsKey("sub_1m")
                ||ownedMap.containsKey("sub_6m")
                ||ownedMap.containsKey("sub_1y")
        ) {
            backupPer = true;
        }
        Log.d(TAG,"ads="+noadPer+",graph="+graphPer+",food="+foodPer+",act="+actPer);
        // Each flag is written with its own editor and apply, so all six are stored even when
        // false.
        prefs.edit().putBoolean("permission_noads", noadPer).apply();
        prefs.edit().putBoolean("permission_graph", graphPer).apply();
        prefs.edit().putBoolean("permission_food", foodPer).apply();
        prefs.edit().putBoolean("permission_activity", actPer).apply();
        prefs.edit().putBoolean("permission_recipe", recipePer).apply();
        prefs.edit().putBoolean("permission_backup", backupPer).apply();
    }

    /**
     * Runs after a successful consume. It deletes the preference keys that the consumed SKU
     * granted, then reloads, so updatePermission rebuilds the flags from whatever is still owned.
     */
    private void removePermission(Purchase pur) {
        Log.d(TAG,"remove permission after consumed:"+pur.getSku());
        // Removes isload_purchased whatever the SKU is.
        prefs.edit().remove("isload_purchased").apply();
        if (pur.getSku().equals("inapp_combo1")||pur.getSku().equals("inapp_ads")) {
            Log.d(TAG,"remove permission NOADS");
            prefs.edit().remove("permission_noads").apply();
        }
        if (pur.getSku().equals("inapp_combo1")||pur.getSku().equals("inapp_graph")){
            prefs.edit().remove("permission_graph").apply();
            Log.d(TAG,"remove permission GRAPH");
        }

        // Consuming either inapp_combo2 or inapp_combo3 removes the graph, noads, food and
        // activity keys.
        if (pur.getSku().equals("inapp_combo2")) {
            prefs.edit().remove("permission_graph").apply();
            prefs.edit().remove("permission_noads").apply();
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            Log.d(TAG,"remove permission COMBO2");
        }

        if (pur.getSku().equals("inapp_food")) {
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            Log.d(TAG,"remove permission FOOD");
        }

        if (pur.getSku().equals("inapp_combo3")) {
            prefs.edit().remove("permission_graph").apply();
            prefs.edit().remove("permission_noads").apply();
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            Log.d(TAG,"remove permission COMBO3");
        }

        if (pur.getSku().equals("inapp_food_activity")) {
            prefs.edit().remove("permission_food").apply();
            prefs.edit().remove("permission_activity").apply();
            Log.d(TAG,"remove permission FOOD");
        }


        // The reload sets isRefresh, so the following SKU response rewrites all six flags and
        // shows the success dialog.
        refreshPurchasedData();
    }

    /**
     * Hides every menu item except m_more. This needs the setHasOptionsMenu(true) call in
     * onCreate, and every id looked up here must exist in the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.m_favorite).setVisible(false);
        menu.findItem(R.id.m_share).setVisible(false);
        menu.findItem(R.id.m_more).setVisible(true);
        menu.findItem(R.id.m_noti).setVisible(false);
        menu.findItem(R.id.m_search).setVisible(false);
        menu.findItem(R.id.m_sort).setVisible(false);
        menu.findItem(R.id.m_filter).setVisible(false);
        menu.findItem(R.id.m_graph).setVisible(false);
        menu.findItem(R.id.m_calendar).setVisible(false);
        menu.findItem(R.id.m_report).setVisible(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view under this class's simple name each time the fragment resumes.
        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());

    }
}
