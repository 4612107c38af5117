/*
 * Lists food-log entries as cards on the calendar, graph or dashboard screen and, on a tap, asks
 * the owning screen to open its edit-log dialog for that entry's fid. The constructors record the
 * source screen as a page code in fromPage (1 calendar, 2 graph, 3 dashboard) and keep only the
 * fragment that code needs. Binding fills the description, amount, unit and calorie total. It is
 * wrapped so any exception is logged instead of propagating to RecyclerView.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.CalendarFragment;
import com.norrino.CalTrackerApp.DashboardFragment;
import com.norrino.CalTrackerApp.GraphFragment;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.EatDetail;

import java.util.List;

public class EatDetailAdapter extends RecyclerView.Adapter<EatDetailAdapter.MyViewHolder> {

    private static final String TAG = "EatDetailAdapter";
    private final List<EatDetail> eatList;
    private CalendarFragment cal;
    private DashboardFragment dash;
    /**
     * Page code fixed by the constructor. The graph constructor stores no fragment because the
     * graph case does nothing on click.
     */
    private int fromPage;

    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 9;


    /**
     * The holder is static because it reads no adapter state; click handling is attached from
     * onBindViewHolder instead.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        RelativeLayout row;
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        int vType;

        public MyViewHolder(View view, int vType) {
            super(view);

            row = itemView.findViewById(R.id.row);
            tv1 = itemView.findViewById(R.id.textLine1);
            tv2 = itemView.findViewById(R.id.textLine2);
            tv3 = itemView.findViewById(R.id.textLine3);
            tv4 = itemView.findViewById(R.id.textLine4);
            this.vType = vType;

        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    public EatDetailAdapter(List<EatDetail> eatList, Context context, DashboardFragment fragment) {
        this.eatList = eatList;
        this.dash = fragment;
        fromPage = 3;
    }
    public EatDetailAdapter(List<EatDetail> eatList, Context context, CalendarFragment fragment) {
        this.eatList = eatList;
        this.cal = fragment;
        fromPage = 1;
    }
    public EatDetailAdapter(List<EatDetail> eatList, Context context, GraphFragment fragment) {
        this.eatList = eatList;
        fromPage = 2;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.eat_detail_card_row, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        try {
            // The holder's vType is the viewType passed to onCreateViewHolder, and only holders
            // not of AD_TYPE are filled with an EatDetail.
            if (holder.vType != AD_TYPE) {
                EatDetail eat = eatList.get(position);
                holder.tv1.setText(eat.getFdesc());
                // The amount is followed by " x " and the unit goes in its own view, e.g. amount 2
                // and unit "cup" show as "2 x " and "cup".
                holder.tv2.setText(eat.getEat_amount() + " x ");
                holder.tv3.setText(eat.getFunit());
                holder.tv4.setText(eat.getCal_total());
                Log.d(TAG, "eat =" + eat.getFdesc() + "," + eat.getCal_total() + "," + eat.getEat_amount() + "," + eat.getEat_date());

                // The listener is replaced on each bind, so a recycled card refers to the entry it
                // shows now; it captures eat and passes its fid.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch(fromPage)
                        {
                            case 3: //dashboard
                                dash.openEditLogDialog(eat.getFid());
                                break;

                            case 1: // calendar
                                cal.openEditLogDialog(eat.getFid());
                                break;

                            case 2: // graph
                                break;

                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error:" + e.getMessage());
        }
    }


    @Override
    public int getItemCount() {
        return eatList.size();
    }


    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }
}
