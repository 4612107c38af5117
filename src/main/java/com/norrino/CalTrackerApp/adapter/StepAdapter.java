/*
 * Lists daily step totals as cards, each showing a date and a rounded step count. Each card has a
 * button that passes that day's values to FitnessFragment.openAddStep. Rows are read by position
 * from the Fitness list given at construction.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrino.CalTrackerApp.FitnessFragment;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.Fitness;

import java.util.List;

public class StepAdapter extends RecyclerView.Adapter<StepAdapter.MyViewHolder> {
    /**
     * Read by position on every bind and kept as given.
     */
    private final List<Fitness> stepList;
    private Context context;
    private static final int CONTENT_TYPE = 1;
    private FitnessFragment fm;

    public StepAdapter(List<Fitness> stepList,Context ctx,FitnessFragment fm) {
        this.stepList = stepList;
        this.fm = fm;
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_TYPE;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.step_card_row, parent, false);

        final MyViewHolder myViewHolder = new MyViewHolder(view,viewType);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Fitness fitness = stepList.get(position);
        final String fdate = fitness.getCreated_date();
        // Rounds to the nearest whole step, so 1234.6 becomes 1235. The same value is both shown
        // and passed to openAddStep.
        final int step = (int)Math.round(fitness.getTotal());
        holder.date_tv.setText(fdate);
        holder.step_tv.setText(step + "");

        // The listener captures this row's step and date, replacing the one from any earlier
        // binding of the recycled holder.
        holder.add_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fm.openAddStep(step,fdate);
            }
        });
    }


    @Override
    public int getItemCount() {
        return stepList.size();
    }

    /**
     * Static, so holders keep no reference to the adapter; the views are looked up once per
     * created row.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView date_tv, step_tv;
        Button add_bt;

        public MyViewHolder(View view,int type) {
            super(view);
            date_tv = view.findViewById(R.id.date);
            step_tv = view.findViewById(R.id.step);
            add_bt = view.findViewById(R.id.add_activity_button);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
