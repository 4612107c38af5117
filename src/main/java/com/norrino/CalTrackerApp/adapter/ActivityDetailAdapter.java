/*
 * Lists logged activity entries as cards on the calendar, graph or dashboard screen, and opens the
 * owning screen's edit dialog when a card is tapped. Each constructor stores only its own fragment
 * and records the screen as a page code in fromPage (1 calendar, 2 graph, 3 dashboard).
 * onBindViewHolder fills the card and installs a click listener that switches on that code. Every
 * row uses one view type and one layout.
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
import com.norrino.CalTrackerApp.model.ActivityDetail;

import java.util.List;

public class ActivityDetailAdapter extends RecyclerView.Adapter<ActivityDetailAdapter.MyViewHolder> {

    private static final String TAG = "ActivityDetailAdapter";
    private final List<ActivityDetail> actList;
    private CalendarFragment cal;
    private GraphFragment graf;
    private DashboardFragment dash;
    /**
     * Page code set once by the constructor. The click switch calls a method only on the fragment
     * field that the same constructor stored, so the other two null fields are never used.
     */
    private int fromPage;

    private static final int CONTENT_TYPE = 1;


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        RelativeLayout row;
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        int vType;

        /**
         * vType receives the adapter's view type, which getItemViewType always reports as
         * CONTENT_TYPE.
         */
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

    public ActivityDetailAdapter(List<ActivityDetail> actList, Context context, DashboardFragment fragment) {
        this.actList = actList;
        this.dash = fragment;
        fromPage = 3;
    }
    public ActivityDetailAdapter(List<ActivityDetail> actList, Context context, CalendarFragment fragment) {
        this.actList = actList;
        this.cal = fragment;
        fromPage = 1;
    }
    public ActivityDetailAdapter(List<ActivityDetail> actList, Context context, GraphFragment fragment) {
        this.actList = actList;
        this.graf = fragment;
        fromPage = 2;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_detail_card_row, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

            ActivityDetail item = actList.get(position);

            holder.tv1.setText(item.getAct_desc());
            // Rows whose act id equals the string "888888" get a different unit label after the
            // duration than all other rows. In both cases the burned calories are turned into text
            // by concatenating with an empty string, e.g. 120 becomes "120".
            if (item.getAct_id().equals("888888")) {
                holder.tv2.setText(item.getDuration() + " ก้าว ");
                holder.tv4.setText(""+item.getBurned_cal());
            } else {
                holder.tv2.setText(item.getDuration() + " นาที ");
                holder.tv4.setText("" + item.getBurned_cal());
            }
            Log.d(TAG, "unit="+ item.getBurned_cal());

            // A new listener is set on every bind, replacing the one from the row's previous item.
            // A recycled card therefore always opens the item it now shows, since the listener
            // captures item and passes its id.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch(fromPage)
                    {
                        case 3: //dashboard
                            dash.openEditActivityDialog(item.getId());
                            break;

                        case 1: // calendar
                            cal.openEditActivityDialog(item.getId());
                            break;

                        // The graph page code leaves the tap without effect.
                        case 2: // graph
                            break;

                    }
                }
            });
        }

    @Override
    public int getItemCount() {
        return actList.size();
    }


    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }
}
