/*
 * Offers a premium upgrade and starts a Play Billing purchase for one in-app product. onCreateView
 * picks a full or compact layout by screen height, can swap the warning header for a plain
 * purchase heading, and decides from the host activity's type whether the main or camera billing
 * path applies. prepareDialog then wires the buy button and the example-screens link and starts an
 * asynchronous product query whose result lands in premiumSku. The buy button passes premiumSku to
 * the matching purchase method, which launches billing and closes this dialog plus several dialogs
 * found by tag. A separate swipeable image dialog shows example screens on request.
 */
package com.norrino.CalTrackerApp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norrino.CalTrackerApp.adapter.ImageSwipeAdapter;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class UpgradePremiumDialog extends DialogFragment {
    private static final String TAG = "UpgradePremiumDialog";
    /**
     * Null until the asynchronous product query succeeds; a buy tap before then reaches the
     * purchase method with null, which shows the general error alert instead of launching billing.
     */
    private SkuDetails premiumSku;
    /**
     * Selects which activity type supplies the billing manager, for both the product query and the
     * purchase, so both always use the same host cast.
     */
    private boolean fromCamera = false;

    /**
     * Set only by the one-argument newInstance and held as a plain field rather than in the
     * arguments Bundle.
     */
    private boolean noWarning = false;
    public UpgradePremiumDialog() {
        // Required empty public constructor
    }


    public static UpgradePremiumDialog newInstance() {
        UpgradePremiumDialog fragment = new UpgradePremiumDialog();

        return fragment;
    }

    public static UpgradePremiumDialog newInstance(boolean noWarning) {
        UpgradePremiumDialog fragment = new UpgradePremiumDialog();
        fragment.noWarning = noWarning;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        int w =AppUtils.getScreenWidth(getContext());
        int h = AppUtils.getScreenHeight(getContext());
        Log.d(TAG,"w,h="+w+","+h);

        // Heights at or below SMALL_SCREEN_HEIGHT get the compact layout, whose close control is
        // an image instead of the cancel text; both only dismiss.
        if(h > AppParameters.SMALL_SCREEN_HEIGHT) {
            v = inflater.inflate(R.layout.dialog_upgrade_premium, container, false);
            View cancel_button = v.findViewById(R.id.cancel_text_button);
            cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
        else {
            v = inflater.inflate(R.layout.dialog_upgrade_premium_small, container, false);
            View close_image = v.findViewById(R.id.close_image);
            close_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "close");
                    dismiss();
                }
            });
        }

        // Reuses the warning header's views: the icon becomes a diamond, the heading becomes a
        // purchase title, and the second warning line is hidden.
        if(noWarning) {
            ImageView error_image = v.findViewById(R.id.error_image);
            error_image.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.diamond50));
            TextView error_text = v.findViewById(R.id.error_text);
            error_text.setText("ซื้อ Premium Package");

            View error_sub_text = v.findViewById(R.id.error_text2);
            error_sub_text.setVisibility(View.GONE);
        }

        FragmentActivity activity = getActivity();
        // If the host is neither of these activity types, fromCamera keeps its default of false.
        if(activity instanceof MainActivity) {
            fromCamera = false;
        }
        else if(activity instanceof CameraActivity) {
            fromCamera = true;
        }
        prepareDialog(v);
        return v;
    }

    private void prepareDialog(View v) {
        View buy_button = v.findViewById(R.id.buy_button);

        buy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logFirebaseClick(getContext(), "click_buy_premium", "", "");

                // premiumSku is read at click time, so it holds whatever the asynchronous query
                // has delivered by then.
                if(fromCamera) {
                    startPurchaseFlowCamera(premiumSku);
                }
                else {
                    startPurchaseFlow(premiumSku);
                }
                // Reached whichever branch the purchase method took, including when it only showed
                // the error alert.
                dismiss();
            }
        });

        initialExampleScreen(v);

        // The product query runs once per view creation; its result arrives later in the billing
        // callback on the stored listener.
        if(fromCamera) {
            Log.d(TAG, "get sku camera");
            getSkuDetailsCamera();
        }
        else {
            Log.d(TAG, "get sku main");
            getSkuDetails();
        }
    }


    /**
     * Casts the host to MainActivity, so it fits only the fromCamera == false path. Only
     * "inapp_combo3" is requested as an in-app type; response code 0 is the billing library's OK,
     * and a matching entry overwrites premiumSku, otherwise premiumSku stays null and the code is
     * logged.
     */
    private void getSkuDetails(){
        final BillingClient billingClient=((MainActivity)getActivity()).getBillingManager().getBillingClient();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> l =  new ArrayList<>();
        l.add("inapp_combo3");
        params.setSkusList(l).setType(BillingClient.SkuType.INAPP);


        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null){

                            for(SkuDetails sk: skuDetailsList){
                                String sku = sk.getSku();

                                if(sku.equals("inapp_combo3")) {
                                    premiumSku = sk;
                                    Log.d(TAG,"found premium sku");
                                }
                            }


                        }
                        else {
                            Log.d(TAG,"cannot get sub list"+billingResult.getResponseCode());
                        }
                    }
                });
    }


    /**
     * Same single-product query as getSkuDetails, but through the camera activity's billing
     * manager, so it fits only the fromCamera == true path.
     */
    private void getSkuDetailsCamera(){
        final BillingClient billingClient=((CameraActivity)getActivity()).getBillingManager().getBillingClient();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> l =  new ArrayList<>();
        l.add("inapp_combo3");
        params.setSkusList(l).setType(BillingClient.SkuType.INAPP);


        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null){

                            for(SkuDetails sk: skuDetailsList){
                                String sku = sk.getSku();

                                if(sku.equals("inapp_combo3")) {
                                    premiumSku = sk;
                                    Log.d(TAG,"found premium sku");

                                }
                            }


                        }
                        else {
                            Log.d(TAG,"cannot get sub list"+billingResult.getResponseCode());
                        }
                    }
                });
    }


    private void initialExampleScreen(final View v) {
        TextView link_text = (TextView)v.findViewById(R.id.linkScreenExample);
        // OR-ing in the underline flag keeps the text's existing paint flags instead of replacing
        // them.
        link_text.setPaintFlags(link_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v0) {
                // Passes the outer dialog view v, not the clicked link v0, to the image dialog.
                openExampleScreenDialog(v);
                AppUtils.logFirebaseClick(getContext(), "click_example_screen", "", "");

            }
        });
    }

    private void openExampleScreenDialog(View v0) {
        Toast.makeText(getContext(),"ปัดหน้าจอเพื่อดูรูปต่อไป",Toast.LENGTH_SHORT).show();
        showExampleImage(v0);
    }

    private void showExampleImage(final View v0) {
        // A plain Dialog, not a fragment, so it is not restored after recreation; any touch event
        // the dialog itself receives closes it, as do back and outside touches.
        final Dialog nagDialog = new Dialog(getContext())
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dismiss();
                return true;
            }
        };

        nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nagDialog.setCancelable(true);
        nagDialog.setCanceledOnTouchOutside(true);
        nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = getLayoutInflater().inflate(R.layout.dialog_example_image, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int w =AppUtils.getScreenWidth(getContext());
        int h = AppUtils.getScreenHeight(getContext());
        // Width is 75% of the screen and height 1.9 times that width: on 1080x2340, w0 = 810 and
        // h0 = 1539. Where width/height exceeds 0.8, width shrinks to 0.65 × 0.75 of the screen:
        // on 1600x1200 the ratio is 1.33, so w0 = 780 and h0 = 1482.
        int w0 = (int)((double)w*0.75);
        int h0 = (int)((double)w0*1.9);

        float compare = (float)w/(float)h;
        Log.d(TAG,"compare:"+compare);
        if(compare > 0.8f) {
            w0 = (int)(((double)w*0.65)*0.75);
            h0= (int)((double)w0*1.9);
        }

        params.width = w0;
        params.height = h0;
        nagDialog.setContentView(v,params);

        // Looked up only after setContentView, because the dialog's findViewById finds nothing
        // before its content is set.
        ViewPager pager = (ViewPager) nagDialog.findViewById(R.id.viewPager);
        // The pager shows these five drawables in this order; the tab dots are bound to the pager
        // with auto-refresh so they follow the adapter's page count.
        Integer[] IMAGES= {R.drawable.example_graph,R.drawable.example_report,R.drawable.example_fitness,
                R.drawable.example_weight,R.drawable.example_recipe};



        ImageSwipeAdapter adapter = new ImageSwipeAdapter(getContext(), IMAGES, ImageView.ScaleType.FIT_XY,true,
                nagDialog);

        pager.setAdapter(adapter);

        TabLayout indicator = (TabLayout)v.findViewById(R.id.tabDots);

        indicator.setupWithViewPager(pager, true);

        nagDialog.show();

    }

    /**
     * Runs the main-activity purchase: dialogs are closed through AppUtils, purchase updates are
     * enabled on the activity, then billing launches only when both client and sku are non-null.
     * launchBillingFlow returns at once with a response code; the purchase outcome goes to the
     * billing client's purchases listener, not here.
     */
    public void startPurchaseFlow(SkuDetails sku){
        AppUtils.dismissAllDialogs(getParentFragmentManager());
        final MainActivity activity = (MainActivity) getActivity();
        // Set before the null check, so it is enabled even when the error alert is shown.
        activity.setAllowUpdatePurchased(true);

        final BillingClient billingClient = activity.getBillingManager().getBillingClient();

        if(billingClient!=null && sku != null) {

            Log.d(TAG, "in start purchase flow:" + sku.getSku());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build();
            int responseCode = billingClient.launchBillingFlow(getActivity(), flowParams).getResponseCode();

            Log.d(TAG, "finish purchase flow:" + responseCode);
            dismiss();

            // Each tag that is present is cast to DialogFragment and dismissed; absent tags are
            // skipped.
            Fragment dialog0 = getParentFragmentManager().findFragmentByTag("recipeDetailDialog");

            if (dialog0 != null) {
                ((DialogFragment) dialog0).dismiss();
            }

            Fragment dialog1 = getParentFragmentManager().findFragmentByTag("addLogDialog");

            if (dialog1 != null) {
                Log.d(TAG, "dismiss dialog");
                ((DialogFragment) dialog1).dismiss();
            }

            Fragment dialog2 = getParentFragmentManager().findFragmentByTag("editLogDialog");

            if (dialog2 != null) {
                Log.d(TAG, "dismiss dialog");
                ((DialogFragment) dialog2).dismiss();
            }

        }
        else {
            AppUtils.showDialogAlert(getString(R.string.error_general),"", getParentFragmentManager());
        }
    }


    /**
     * Camera variant of startPurchaseFlow: it also records "camera" as the upgrade origin and also
     * closes the "DesignDialog" tag.
     */
    public void startPurchaseFlowCamera(SkuDetails sku){
        AppUtils.dismissAllDialogs(getParentFragmentManager());
        final CameraActivity activity = (CameraActivity) getActivity();

        final BillingClient billingClient = activity.getBillingManager().getBillingClient();
        activity.setAllowUpdatePurchased(true);
        activity.setUpgradeFrom("camera");
        if(billingClient!=null && sku != null) {

            Log.d(TAG, "in start purchase flow:" + sku.getSku());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku)
                    .build();
            int responseCode = billingClient.launchBillingFlow(getActivity(), flowParams).getResponseCode();

            Log.d(TAG, "finish purchase flow:" + responseCode);
            dismiss();

            Fragment dialog0 = getParentFragmentManager().findFragmentByTag("recipeDetailDialog");

            if (dialog0 != null) {
                ((DialogFragment) dialog0).dismiss();
            }

            Fragment dialog1 = getParentFragmentManager().findFragmentByTag("addLogDialog");

            if (dialog1 != null) {
                Log.d(TAG, "dismiss dialog");
                ((DialogFragment) dialog1).dismiss();
            }

            Fragment dialog2 = getParentFragmentManager().findFragmentByTag("editLogDialog");

            if (dialog2 != null) {
                Log.d(TAG, "dismiss dialog");
                ((DialogFragment) dialog2).dismiss();
            }


            Fragment dialog3 = getParentFragmentManager().findFragmentByTag("DesignDialog");

            if (dialog3 != null) {
                Log.d(TAG,"dismiss design dialog");
                ((DialogFragment)dialog3).dismiss();
            }

        }
        else {
            AppUtils.showDialogAlert(getString(R.string.error_general),"", getParentFragmentManager());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // hide to default title for Dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logFirebaseScreen(getActivity(), getContext(), this.getClass().getSimpleName());
        // Width follows DIALOG_WIDTH_RATIO while height wraps the content, so the window fits
        // either the full or the compact layout.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);

    }
}
