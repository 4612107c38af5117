/*
 * Offers a locked premium feature two ways: watching a rewarded ad or buying an in-app product.
 * When the view is built, a rewarded ad load starts and an asynchronous product query fills
 * premiumSku. The reward card and the load callback meet through clickAd, so a tap made before the
 * ad arrives is replayed once it loads. Earning the reward stores a preference flag and sets
 * isRewarded, and closing the ad then replaces this dialog with a landing dialog. noCamera decides
 * whether the host is cast to MainActivity or CameraActivity for billing.
 */
package com.norrino.CalTrackerApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class RewardAdsDialog extends DialogFragment {


    private final static String TAG = "RewardAdsDialog";
    /**
     * Holds the loaded ad between the load callback and a tap. It is null before loading finishes,
     * after a failed load, and again once the ad is dismissed.
     */
    private RewardedAd mRewardedAd;
    private ProgressDialog pd;
    private SharedPreferences prefs;
    /**
     * Stays null until the asynchronous query in getSkuDetailsCamera succeeds. A purchase tap
     * before then gets the general error alert in startPurchaseFlowCamera.
     */
    private SkuDetails premiumSku;
    /**
     * Set when the reward card is tapped while no ad is loaded, so onAdLoaded shows the ad as soon
     * as it arrives. It is cleared when the ad shows, fails to show or is dismissed.
     */
    private boolean clickAd = false;
    /**
     * Set only by the earn-reward callback. The dismissal callback reads it to decide whether to
     * open the landing dialog.
     */
    private boolean isRewarded = false;
    /**
     * True means the host is taken to be MainActivity. It turns false when fromPage contains
     * "camera" or the host is a CameraActivity, and the casts in both billing methods depend on
     * it.
     */
    private boolean noCamera = true;
    /**
     * Set through newInstance rather than the arguments bundle, so a dialog the system recreates
     * starts with it empty.
     */
    private String fromPage ="";

    /**
     * fromPage is checked for the substring "camera" and is passed on to the landing dialog after
     * a reward.
     */
    public static RewardAdsDialog newInstance(String fromPage) {
        RewardAdsDialog frag = new RewardAdsDialog();
        frag.fromPage = fromPage;
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_reward, container, false);
        // Must be set before any ad can be shown, because the reward callback writes the
        // "reward_all" flag into these preferences.
        prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);


        // Loading starts as soon as the view is built, so the ad may be ready before the user taps
        // the reward card.
        initialAds();


        prepareDialog(view);

        return view;
    }

    /**
     * Sets the texts for the non-camera case, starts the product query, and wires the close,
     * purchase, reward and detail handlers.
     */
    private void prepareDialog(View view) {

        // Any fromPage without "camera" replaces the three layout texts. A camera caller keeps the
        // layout texts and sets noCamera to false.
        if (!fromPage.contains("camera")) {
            ((TextView)view.findViewById(R.id.message)).setText("คุณไม่มีสิทธิ์ใช้งานเมนูนี้");
            ((TextView)view.findViewById(R.id.reward_text)).setText("กดดูโฆษณาเพื่อเข้าใช้งานเมนูนี้");
            ((TextView)view.findViewById(R.id.purchase_text)).setText("เพื่อใช้งานฟังก์ชั่น Premium ได้ไม่อั้น");
        } else {
            noCamera = false;
        }

            getSkuDetailsCamera();


            view.findViewById(R.id.close_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            MaterialCardView card_premium = view.findViewById(R.id.card_premium);
            MaterialCardView card_reward = view.findViewById(R.id.card_reward);

            card_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "click purchase premium");
                    // Passes whatever premiumSku holds at tap time, which is still null if the
                    // query has not answered yet.
                    startPurchaseFlowCamera(premiumSku);
                }
            });
            card_reward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "click to show reward");
                    // The spinner is shown only when the ad is not ready; onAdLoaded or
                    // onAdFailedToLoad hides it.
                    if (mRewardedAd == null) showProgress();
                    showRewardAds();
                }
            });


            view.findViewById(R.id.linkSeeDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "click see detail");
                    UpgradePremiumDialog dialog = UpgradePremiumDialog.newInstance();
                    dialog.show(getParentFragmentManager(), "upgradePremiumDialog");
                }
            });

        }


    /**
     * Requests one rewarded ad. On failure it hides any spinner, shows an alert and clears the ad.
     * On success it stores the ad, replays a pending tap, and attaches callbacks that reset
     * clickAd and, after a rewarded viewing, hand over to the landing dialog.
     */
    private void initialAds () {

        Log.d(TAG, "initial reward ads");

        AdRequest rewardAdRequest = new AdRequest.Builder().build();
        RewardedAd.load(getContext(), getString(R.string.ad_banner_camera_reward),
                rewardAdRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        hideProgress();
                        // The alert appears on any load failure, even when the user has not tapped
                        // the reward card yet.
                        AppUtils.showDialogAlert("ไม่สามารถแสดงโฆษณาได้", "กรุณาลองใหม่อีกครั้ง", getParentFragmentManager());
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Ad was loaded.");
                        if (pd != null) hideProgress();
                        // Replays a tap that arrived before the ad had loaded.
                        if (clickAd) {
                            showRewardAds();
                        }


                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad was shown.");
                                clickAd = false;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "Ad failed to show.");
                                clickAd = false;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Don't forget to reset the reference to the
                                // rewarded ad.
                                Log.d(TAG, "Ad was dismissed.");
                                clickAd = false;
                                // The shown ad is dropped, so a further tap finds no ad and only
                                // sets clickAd.
                                mRewardedAd = null;
                                // Closing the ad without earning the reward simply returns to this
                                // dialog.
                                if (isRewarded) {
                                    dismiss();
                                    // noCamera and fromPage are passed on so the landing dialog
                                    // knows which screen called it.
                                    LandingCameraDialog landingDialog = LandingCameraDialog.newInstance("ได้รับ Reward เรียบร้อย", "คุณสามารถใช้ Premium Function ได้ 1 ครั้ง", R.drawable.gift, noCamera, "ปิด", fromPage);
                                    landingDialog.show(getParentFragmentManager(), "RewardAdsDialog");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Replaces pd with a new spinner on each call, so hideProgress dismisses only the latest one.
     */
    private void showProgress() {
        pd = new ProgressDialog();
        pd.show(getParentFragmentManager(),"progress");
    }

    /**
     * When no spinner was created, as when the load fails before any tap, this falls back to
     * AppUtils.dismissAllDialogs on the parent manager.
     */
    private void hideProgress() {
        if (pd != null) {
            Log.d(TAG, "hide progress, pd dismiss");
            pd.dismissAllowingStateLoss();
        } else {
            Log.d(TAG, "pd is null,dismiss all");
            if (getParentFragmentManager() != null) {
                Log.d(TAG, "dismiss all");
                AppUtils.dismissAllDialogs(getParentFragmentManager());
            }
        }
    }

    /**
     * Shows the ad over the host activity when it is loaded. Otherwise it only records the tap in
     * clickAd for onAdLoaded.
     */
    private void showRewardAds() {
        if (mRewardedAd != null) {
            Activity activityContext = getActivity();
            mRewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d(TAG, "The user earned the reward.");
                    // apply writes to disk asynchronously, but the in-memory preferences hold true
                    // at once.
                    prefs.edit().putBoolean("reward_all", true).apply();
                    isRewarded = true;
                }
            });
        } else {
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
            clickAd = true;
        }

    }


    /**
     * Takes the host activity's billing client and asks for the details of the single in-app
     * product "inapp_combo3". The reply arrives later on the listener and sets premiumSku only on
     * an OK result that contains that product.
     */
    private void getSkuDetailsCamera() {
        BillingClient billingClient;
        // A CameraActivity host forces noCamera to false even when fromPage lacks "camera"; any
        // other host is cast to MainActivity.
        if (getActivity() instanceof  CameraActivity) {
            noCamera = false;
        }
        if (noCamera) {
            billingClient = ((MainActivity)getActivity()).getBillingManager().getBillingClient();


        } else {
            billingClient = ((CameraActivity)getActivity()).getBillingManager().getBillingClient();
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add("inapp_combo3");
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails item : skuDetailsList) {
                                if (item.getSku().equals("inapp_combo3")) {
                                    premiumSku = item;
                                    Log.d(TAG, "found premium sku");
                                }
                            }
                        } else {
                            Log.d(TAG, "cannot get sub list" + billingResult.getResponseCode());
                        }
                    }
                });
    }

    /**
     * Closes the open dialogs and marks the host to accept purchase updates. It then launches the
     * purchase flow for skuDetails and closes this dialog plus three other dialogs found by tag.
     */
    public void startPurchaseFlowCamera(SkuDetails skuDetails) {

        Log.d(TAG, "start purchase");
        // Runs before the null check, so even a failed attempt closes the dialogs in the parent
        // manager before the error alert appears.
        AppUtils.dismissAllDialogs(getParentFragmentManager());
        BillingClient billingClient = null;
        if (noCamera) {
            ((MainActivity)getActivity()).setAllowUpdatePurchased(true);
            billingClient = ((MainActivity)getActivity()).getBillingManager().getBillingClient();
        } else {
            ((CameraActivity)getActivity()).setAllowUpdatePurchased(true);
            ((CameraActivity)getActivity()).setUpgradeFrom("camera");
            billingClient = ((CameraActivity)getActivity()).getBillingManager().getBillingClient();
        }
        // A null product means the query failed or has not answered yet; the user sees the general
        // error and nothing is launched.
        if (billingClient == null || skuDetails == null) {
            AppUtils.showDialogAlert(getString(R.string.error_general),"",getParentFragmentManager());
            return;
        }
        Log.d(TAG, "in start purchase flow:"+skuDetails.getSku());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        // launchBillingFlow only opens the purchase screen and its code is just logged. The
        // purchase itself is reported later through the billing client's purchase listener, not by
        // this return value.
        int responseCode = billingClient.launchBillingFlow(getActivity(), flowParams).getResponseCode();
        Log.d(TAG, "finish purchase flow:"+responseCode);
        dismiss();
        // Each of these tagged dialogs is closed only if it is present in the parent manager.
        Fragment dialog = getParentFragmentManager().findFragmentByTag("recipeDetailDialog");
        if (dialog != null) {
            ((DialogFragment)dialog).dismiss();
        }
        Fragment addDialog = getParentFragmentManager().findFragmentByTag("addLogDialog");
        if (addDialog != null) {
            Log.d(TAG, "dismiss dialog");
            ((DialogFragment)addDialog).dismiss();
        }
        Fragment editDialog = getParentFragmentManager().findFragmentByTag("editLogDialog");
        if (editDialog != null) {
            Log.d(TAG, "dismiss dialog");
            ((DialogFragment)editDialog).dismiss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(TAG, "onDismiss new");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The transparent background lets the layout's own card shape show. The title feature has
        // to be requested before the window gets content, which is why it is done here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppUtils.logFirebaseScreen(getActivity(),getContext(),this.getClass().getSimpleName());

            // Width is set here, once the window exists, as screen width times DIALOG_WIDTH_RATIO.
            // Any error is only logged, so resume carries on.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (AppUtils.getScreenWidth(getContext()) * AppParameters.DIALOG_WIDTH_RATIO);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        } catch (Exception e) {
            Log.d(TAG, "onresume error landing:"+e.getMessage());
        }
    }
}
