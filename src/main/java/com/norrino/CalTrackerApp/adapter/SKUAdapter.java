/*
 * Lists Play Billing products as store rows and starts purchases through StoreFragment. Each row
 * is filled from the SkuDetails at its position: a title, a description, a whole-unit price in
 * baht and an image looked up by SKU id. The row's button state depends on whether the SKU is a
 * key in the purchase map passed in. Purchased rows can also show a payment-problem notice, read
 * from shared preferences, that opens the Play Store subscription page. The buy button asks the
 * fragment to start the purchase flow, and the consume listener set on purchased rows asks it to
 * consume that purchase.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.StoreFragment;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class SKUAdapter extends RecyclerView.Adapter<SKUAdapter.MyViewHolder> {
    private static final String TAG = "SKUAdapter";
    private List<SkuDetails> skuDetailsList;
    /**
     * Purchases keyed by SKU id; the presence of a key is all that marks a row as owned.
     */
    private HashMap<String, Purchase> purchasedMap;
    /**
     * Maps an SKU id to a drawable resource; it is filled once by initialSKUImage from the
     * constructor.
     */
    private HashMap<String,Integer> skuImgMap;
    private Context context;
    private StoreFragment fm;
    /**
     * Tap counter shared by every row of this adapter, not kept per row.
     */
    private int adminCount = 0;
    /**
     * Period labels for 1 month, 6 months and a year, listed twice. They are indexed by adapter
     * position rather than by SKU, so a subscription row's label depends on where it sits in the
     * list, and only positions 0 to 5 have one.
     */
    private String[] SUB_ALL_DETAIL = {"จ่ายราย 1 เดือน","จ่ายราย 6 เดือน","จ่ายรายปี","จ่ายราย 1 เดือน",
    "จ่ายราย 6 เดือน","จ่ายรายปี"};

    public SKUAdapter(List<SkuDetails> skuDetailsList, HashMap<String, Purchase> purchaseMap,Context context, StoreFragment fm) {
        this.skuDetailsList = skuDetailsList;
        this.purchasedMap = purchaseMap;
        this.context = context;
        this.fm = fm;
        initialSKUImage();
    }

    private void initialSKUImage() {
        skuImgMap = new HashMap<>();
        skuImgMap.put("inapp_combo3", R.drawable.i_premium);
        skuImgMap.put("inapp_food_activity", R.drawable.i_food_exercise_green);
        skuImgMap.put("inapp_combo1", R.drawable.i_combo1);
        skuImgMap.put("inapp_ads", R.drawable.i_adfree);
        skuImgMap.put("inapp_graph", R.drawable.i_report);
        skuImgMap.put("sub_1m", R.drawable.i_sub_pre_1m);
        skuImgMap.put("sub_6m", R.drawable.i_sub_pre_6m);
        skuImgMap.put("sub_1y",R.drawable.i_sub_pre_1y);
        skuImgMap.put("sub_backup_1m", R.drawable.i_sub_backup_1m);
        skuImgMap.put("sub_backup_6m", R.drawable.i_sub_backup_6m);
        skuImgMap.put("sub_backup_1y", R.drawable.i_sub_backup_1y);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sku_details_row, parent, false);

        MyViewHolder myViewHolder;
        myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        showSubscriptionOnline(holder, position);
    }

    private void showSubscriptionOnline(final MyViewHolder temp_holder, final int position) {
        final SkuDetails skuDetail = skuDetailsList.get(position);
        boolean isSub = false;
        String sub = skuDetail.getSku();
        // Any SKU id containing "sub_" counts as a subscription, which decides between the period
        // label and the tap counter below.
        if ( sub.contains("sub_") ) {
            isSub = true;
        }

        String title = skuDetail.getTitle();
        // Drops the last 32 characters of the Play title; a title shorter than that makes
        // substring throw.
        temp_holder.tv_title.setText(title.substring(0,title.length()-32));
        temp_holder.tv_desc.setText(skuDetail.getDescription());
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        // The divisor is cast to the long 1000000, so the micros are divided as integers and any
        // fraction is dropped before the conversion to double; for example, 35,000,000 micros
        // gives 35.
        double di = skuDetail.getPriceAmountMicros() / (long)1000000.0f;
        // With the separator hidden, a whole number prints with no decimal point and is grouped
        // per the default locale, so 1290 becomes 1,290.
        String myValue = decimalFormat.format(di);
        temp_holder.tv_price.setText(String.format("%s บาท", myValue));
        if (isPurchased(skuDetail.getSku())) {
            temp_holder.bt_upgrade.setEnabled(false);
            temp_holder.bt_upgrade.setText("คุณมีแพคเกจนี้แล้ว");
            temp_holder.bt_upgrade.setBackgroundColor(ContextCompat.getColor(context, R.color.buttonDisable));
            // The Purchase is looked up from the same map at tap time, not at bind time.
            temp_holder.bt_consume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fm.consumePurchase(getPurchase(skuDetail.getSku()));
                }
            });
            // The preferences file is named after the package. "subscription_grace" holds text
            // that is tested for containing this SKU id as a substring; a missing key gives the
            // default and the notice stays hidden.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String grace = prefs.getString("subscription_grace","");
            Log.d(TAG,"grace = " + grace + "," + skuDetail.getSku());
            if ( grace.contains(skuDetail.getSku()) ) {
                Log.d(TAG,"enable link");
                AppUtils.setTextHTML(temp_holder.tv_grace,"บริการถูกระงับเนื่องจากมีปัญหาการจ่ายเงิน<br><b>กดที่นี่เพื่อเข้าไปที่ Play Store เพื่อแก้ไข</b>");
                temp_holder.tv_grace.setVisibility(View.VISIBLE);
                temp_holder.tv_grace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayStore(skuDetail.getSku());
                    }
                });
            } else {
                temp_holder.tv_grace.setVisibility(View.GONE);
            }

        } else {
            temp_holder.bt_upgrade.setEnabled(true);
            temp_holder.bt_upgrade.setText(context.getResources().getText(R.string.buy_caption));
            if ( skuDetail.getSku().equals("inapp_combo3") ) {
                temp_holder.bt_upgrade.setBackgroundColor(ContextCompat.getColor(context,R.color.colorSecondary));
            }
            temp_holder.bt_consume.setVisibility(View.GONE);
        }
        try {
            // An SKU missing from skuImgMap yields null, and unboxing it for getDrawable throws.
            // The catch logs the error, and the image keeps whatever it showed before.
            Integer drawable = skuImgMap.get(skuDetail.getSku());
            temp_holder.sku_img.setImageDrawable(ContextCompat.getDrawable(context, drawable));
        } catch (Exception e) {
            Log.d(TAG,"error:" + e.getMessage());
        }

        if ( isSub ) {
            temp_holder.tv_period.setVisibility(View.VISIBLE);
            temp_holder.tv_period.setText(SUB_ALL_DETAIL[position] + "  ");
        } else {
            temp_holder.tv_period.setVisibility(View.GONE);
            // Resets the shared count whenever any non-subscription row binds, including rebinding
            // on scroll.
            adminCount = 0;
            // tapping the image more than 12 times reveals the consume button
            temp_holder.sku_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adminCount++;
                    // The thirteenth tap since the last reset is the first to pass this check.
                    if ( adminCount > 12 ) {
                        temp_holder.bt_consume.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Opens the Play Store subscription page for productId and this package. If no activity
     * handles the VIEW intent, the exception is only logged.
     */
    private void openPlayStore(String productId) {
        String url = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName();
        Log.d(TAG,"url:" + url);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG,"e:" + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return skuDetailsList.size();
    }

    /**
     * True when the SKU id is a key in the purchase map, whatever Purchase it maps to.
     */
    public boolean isPurchased(String itemName) {
        return purchasedMap.containsKey(itemName);
    }

    public Purchase getPurchase(String sku) {
        return purchasedMap.get(sku);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        private TextView tv_title, tv_price, tv_desc, tv_period, tv_grace;
        private Button bt_upgrade, bt_consume;
        private ImageView sku_img;

        public MyViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.title);
            tv_price = view.findViewById(R.id.price);
            tv_desc =  view.findViewById(R.id.description);
            tv_period = view.findViewById(R.id.period);
            tv_grace = view.findViewById(R.id.grace_link);
            bt_upgrade =  view.findViewById(R.id.upgrade_button);
            // The holder itself handles buy taps; this listener is set once here rather than on
            // each bind.
            bt_upgrade.setOnClickListener(this);
            bt_consume = view.findViewById(R.id.consume_button);
            sku_img = view.findViewById(R.id.sku_image);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.upgrade_button:
                    // The position is read at tap time, so a recycled holder starts the purchase
                    // for the SKU it currently shows.
                    SkuDetails skuDetails = skuDetailsList.get(getAbsoluteAdapterPosition());
                    fm.startPurchaseFlow(skuDetails);
                    break;
                default:
            }

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
