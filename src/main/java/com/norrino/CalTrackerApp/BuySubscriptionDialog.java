/*
 * Shows a dialog listing subscription products that can be bought, and starts a purchase for the
 * one the user picks. onCreate reads entitlement flags from shared preferences and borrows the
 * BillingClient from the host MainActivity's BillingManager. onCreateView uses those flags to
 * choose which SKU id list to query, wires the buttons, builds the list adapter, then asks Google
 * Play for product details asynchronously. The response callback refills the list the adapter
 * already holds, in the order of the chosen SKU ids, and notifies the adapter.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norrino.CalTrackerApp.adapter.SubscriptionAdapter;
import com.norrino.CalTrackerApp.billing.BillingManager;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BuySubscriptionDialog extends DialogFragment {
    private BillingClient mBillingClient;
    private BillingManager mBillingManager;
    private MainActivity mact;
    private RecyclerView recyclerView;

    private SubscriptionAdapter mAdapter;
    private SharedPreferences prefs;
    private DatabaseHelper dbHelper;

    /**
     * Entitlement flags loaded in onCreate; onCreateView uses them to choose between the premium
     * list, the backup list, or a message that backup is already owned.
     */
    private boolean isFood = false;
    private boolean isAct = false;
    private boolean isBackup = false;

    /**
     * SKU ids to query, in the order they should be displayed; set in onCreateView from one of two
     * AppParameters arrays.
     */
    private List<String> subActivelist = new ArrayList<>();
    /**
     * Handed to the adapter as is, so the query callback must clear and refill this same list
     * rather than replace it.
     */
    private List<SkuDetails> subList = new ArrayList<>();
    /**
     * Lookup from SKU id to returned details, used to reorder the response; it is never cleared,
     * so entries from an earlier response stay in it.
     */
    private HashMap<String,SkuDetails> subMap = new HashMap<>();
    private List<Purchase> purList = new ArrayList<>();


    private static final String TAG = "BuySubscriptionDialog";

    public static BuySubscriptionDialog newInstance() {
        BuySubscriptionDialog dialog = new BuySubscriptionDialog();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity, otherwise this cast throws; the BillingClient used here
        // is the one owned by that activity's BillingManager, not a new connection.
        mact = (MainActivity) getActivity();
        mBillingManager = mact.getBillingManager();
        mBillingClient = mBillingManager.getBillingClient();

        // Preferences file named after the package, the same file the intro activities write their
        // flags to.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), getContext().MODE_PRIVATE);
        isFood = prefs.getBoolean("permission_food",false);
        isAct = prefs.getBoolean("permission_activity",false);
        isBackup = prefs.getBoolean("permission_backup",false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_buy_subscription, container, false);

        Log.d(TAG,"is premium:"+isAct+","+isFood+","+(isAct || isFood));

        // Example: isFood and isAct both false gives the premium list; isFood true with isBackup
        // false gives the backup list; isFood true with isBackup true shows a message dialog and
        // dismisses this one.
        if(!isAct && !isFood ){
            Log.d(TAG,"show premium list");
            getSubscriptionMaster();
        }
        else if(isBackup){
            Log.d(TAG,"show already have permission");
            LandingDialog.newInstance("คุณมีแพคเกจนี้อยู่แล้ว","ไม่สามารถซื้อซ้ำได้ค่ะ", R.drawable.ic_error_black_24dp,true).show(getParentFragmentManager(),"landingDialog");
            dismiss();
        }
        else {
            Log.d(TAG,"show backup list");
            getSubscriptionBackupMaster();
        }

        // Purchases are fetched before initialRecycleView so the adapter is built with the current
        // list, and the detail query runs last so the adapter normally exists when the callback
        // arrives.
        getPurchasedSubscription();

        initialAction(view);
        initialRecycleView(view);
        getSubscriptionByOrder();

        return view;
    }

    private void initialAction(View view){
        TextView backText = (TextView) view.findViewById(R.id.back_text);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mact.openUpgradePremiumDialog();
                dismiss();
            }
        });
        ImageView closeImage =  (ImageView) view.findViewById(R.id.close_image);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void initialRecycleView(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter holds references to both lists, so subList changes made later by the query
        // callback appear after notifyDataSetChanged.
        mAdapter = new SubscriptionAdapter(subList,purList,getContext(),this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    private void getPurchasedSubscription(){
        // Replaces the field with the manager's list, so this must run before the adapter is
        // created or the adapter would keep the empty initial list.
        purList = mBillingManager.getPurchaseSubList();
    }

    private void getSubscriptionMaster(){
        subActivelist = Arrays.asList(AppParameters.SUB_PREMIUM_ACTIVE);
    }

    private void getSubscriptionBackupMaster(){
        subActivelist = Arrays.asList(AppParameters.SUB_BACKUP_ACTIVE);
    }

    private void getSubscriptionByOrder(){
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(subActivelist).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {
                        // A failed or null response leaves subList as it was and only logs the
                        // response code.
                        if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK && skuDetailsList!=null) {
                            subList.clear();

                            Log.d(TAG,"in sub detail response:"+skuDetailsList.size()+",online list="+subActivelist.size());

                            for(SkuDetails item:skuDetailsList){
                                subMap.put(item.getSku(),item);
                            }
                            //correct order
                            for(int i=0;i<subActivelist.size();i++){
                                String sku = subActivelist.get(i);
                                // SKUs the store did not return are skipped; example: ids [A, B,
                                // C] with a response of [C, A] yields subList [A, C].
                                if(subMap.containsKey(sku)){
                                    subList.add(subMap.get(sku));
                                    Log.d(TAG,"found sku:"+sku+",data="+subMap.get(sku).getTitle());
                                }
                            }

                            // The callback is asynchronous, so the adapter may not exist yet; in
                            // that case the refilled list is still shown once the adapter is built
                            // from it.
                            if(mAdapter!=null){
                                Log.d(TAG,"in sku detail notify="+subList.size());
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            Log.d(TAG,"cannot get sub list"+billingResult.getResponseCode());
                        }
                    }
                });
    }

    /**
     * Launches the Play purchase screen for the chosen product and closes this dialog whatever the
     * launch result; the purchase outcome itself is not handled here.
     */
    public void startPurchaseFlow(SkuDetails skuDetails){
        Log.d(TAG,"in start purchase flow:"+skuDetails.getSku());

        if(skuDetails!=null) {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            BillingResult response = mBillingClient.launchBillingFlow(getActivity(), params);
            Log.d(TAG, "finish purchase flow:" + response.getResponseCode());
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background lets the layout's own background show; the no-title
        // feature has to be requested here, before the dialog's content is set, or Android throws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.logFirebaseScreen(getActivity(), getContext(), getClass().getSimpleName());

        //set width
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        // Width is fixed at 90% of the screen width, e.g. 1080 px gives 972, and height follows
        // the content; the dialog's window exists by this point.
        layoutParams.width = (int)(AppUtils.getScreenWidth(getContext())*.9f);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }
}
