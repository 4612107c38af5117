/*
 * Binds a list of Play Billing SKU details to cards, one row per SKU, showing a fixed label, the
 * price in whole units and a currency label, and hands a tapped card's SKU to the dialog's
 * purchase flow. The purchase list is kept alongside for lookups by SKU and can be replaced
 * through updatePurchaseList, which rebinds every row. Two helpers turn ISO 8601-style period
 * strings into a day count or a count with a unit label.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norrino.CalTrackerApp.BuySubscriptionDialog;
import com.norrino.CalTrackerApp.R;
import com.google.android.material.card.MaterialCardView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder> {

    private static final String TAG = "SubscriptionAdapter";
    /**
     * Row order and count come from this list, and the row position indexes both this list and the
     * label arrays.
     */
    private List<SkuDetails> skuDetailsList;

    private List<Purchase> purchaseList;
    private Context context;
    private BuySubscriptionDialog dl;

    private int adminCount = 0;

    /**
     * Three labels per product family, picked by row position, so binding a fourth row would index
     * past the end of these arrays.
     */
    private String[] SUB_BACKUP_TITLE = {"Backup รายปี", "Backup ราย 6 เดือน", "Backup รายเดือน"};
    private String[] SUB_BACKUP_DETAIL = {"จ่ายรายปี", "จ่ายทุก 6 เดือน", "จ่ายทุก 1 เดือน"};

    private String[] SUB_PREMIUM_TITLE = {"Premium รายปี", "Premium ราย 6 เดือน", "Premium รายเดือน"};
    private String[] SUB_PREMIUM_DETAIL = {"จ่ายรายปี", "จ่ายทุก 6 เดือน", "จ่ายทุก 1 เดือน"};

    private HashMap<String, Integer> skuImgMap;

    public SubscriptionAdapter(List<SkuDetails> skuDetailsList, List<Purchase> purchaseList,
                               Context ctx, BuySubscriptionDialog dl
    ) {
        this.skuDetailsList = skuDetailsList;
        this.purchaseList = purchaseList;
        this.context = ctx;
        this.dl = dl;

    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView tv_title;
        private TextView tv_detail; //description
        private TextView tv_price;
        private TextView tv_per;
        private MaterialCardView card;

        public MyViewHolder(View view) {
            super(view);

            tv_title = view.findViewById(R.id.title);
            tv_detail = view.findViewById(R.id.detail);
            tv_price = view.findViewById(R.id.price);
            tv_per = view.findViewById(R.id.per);
            card = view.findViewById(R.id.card);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View v) {

            return false;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sub_detail_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        showSubscriptionOnline(holder, position);
    }

    private void showSubscriptionOnline(MyViewHolder holder, int position) {

        SkuDetails skuDetails = skuDetailsList.get(position);
        Log.d(TAG, "nn=" + skuDetails.getTitle() + "," + position +
                "," + skuDetails.getPrice()
        );
        // Any SKU id containing backup takes the backup labels; every other id takes the premium
        // ones.
        if (skuDetails.getSku().contains("backup")) {
            holder.tv_title.setText(SUB_BACKUP_TITLE[position]);
            holder.tv_detail.setText("  " + SUB_BACKUP_DETAIL[position]);
        } else {
            holder.tv_title.setText(SUB_PREMIUM_TITLE[position]);
            holder.tv_detail.setText("  " + SUB_PREMIUM_DETAIL[position]);
        }
        DecimalFormat decimalFormat = new DecimalFormat();
        // With the separator hidden, a whole number prints without a trailing decimal point.
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        // The micros amount is divided as a long, so only whole units remain: 35,000,000 micros
        // becomes 35 before formatting.
        Double price = Double.valueOf(skuDetails.getPriceAmountMicros() / 1000000);
        holder.tv_price.setText(decimalFormat.format(price));
        holder.tv_per.setText("บาท");

        // Each bind installs a fresh listener capturing this row's SKU, so a recycled card starts
        // the flow for the item it currently shows.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dl.startPurchaseFlow(skuDetails);
            }
        });

    }

    /**
     * Reads a string like P1W3D: the digits between P and W are weeks and those between W and the
     * final letter are days, giving 1 * 7 + 3 = 10. Input "0" or an empty string returns an empty
     * string.
     */
    public String convertPeriodToDay(String subsPeriod) {

        String out = "";
        if (subsPeriod.equals("0")) {

        } else if (!subsPeriod.equals("")) {
            String week = subsPeriod.substring(1, subsPeriod.indexOf("W"));
            String day = subsPeriod.substring(subsPeriod.indexOf("W")
                    + 1, subsPeriod.length() - 1);
            Log.d(TAG, "free=" + week + "," + day);
            out = String.valueOf((Integer.parseInt(week) * 7)
                    + Integer.parseInt(day));
        }
        return out;
    }

    /**
     * Takes the last character as the unit and the single character after P as the count, so P6M
     * gives 6 with the month label and P1Y gives 1 with the year label. An unknown unit, "0" or
     * empty input returns an empty string.
     */
    public String convertPeriod(String subsPeriod) {

        String out = "";
        if (subsPeriod.equals("0")) {

        } else if (!subsPeriod.equals("")) {
            String per = subsPeriod.substring(subsPeriod.length() - 1, subsPeriod.length());
            String period = subsPeriod.substring(subsPeriod.indexOf("P")
                    + 1, subsPeriod.indexOf("P") + 2);
            Log.d(TAG, "unit=" + per + ",cycle=" + period);

            switch (per) {
                case "Y":
                    out = period + " ปี";
                    break;
                case "M":
                    out = period + " เดือน";
                    break;
                case "W":
                    out = period + " สัปดาห์";
                    break;
                case "D":
                    out = period + " วัน";
                    break;
            }
        }
        return out;
    }

    @Override
    public int getItemCount() {
        return skuDetailsList.size();
    }

    /**
     * Stops at the first purchase whose SKU list contains the id; an empty purchase list gives
     * false.
     */
    public boolean isPurchased(String sku) {
        boolean out = false;
        for (Purchase p : purchaseList) {
            if (p.getSkus().contains(sku)) {
                out = true;
                Log.d(TAG, "purchased:" + sku);
                break;
            }
        }
        return out;
    }

    /**
     * Returns the first matching purchase, or null when no purchase lists the SKU.
     */
    public Purchase getPurchase(String sku) {
        Purchase out = null;
        for (Purchase p : purchaseList) {
            Log.d(TAG, "purchaseList=" + p.getSkus());
            if (p.getSkus().contains(sku)) {
                out = p;
                break;
            }
        }
        return out;
    }

    public void updatePurchaseList(List<Purchase> list) {
        // Copying into a new list keeps later changes to the caller's list out of the adapter.
        this.purchaseList = new ArrayList<>();
        this.purchaseList.addAll(list);

        // Rebinds every row rather than only the changed ones.
        notifyDataSetChanged();
    }

}
