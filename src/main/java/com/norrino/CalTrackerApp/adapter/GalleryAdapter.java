/*
 * Shows meal-log entries as an image grid. Each EatDetail's stored image path is loaded with
 * Glide, either as a media content URI or as a local file. Tapping the image passes that entry to
 * the fragment's openLogDetailDialog.
 */
package com.norrino.CalTrackerApp.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.norrino.CalTrackerApp.GalleryFragment;
import com.norrino.CalTrackerApp.R;
import com.norrino.CalTrackerApp.model.EatDetail;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {
    private static final String TAG = "GalleryAdapter";
    private final List<EatDetail> eatList;
    private GalleryFragment fm;
    private Context context;


    /**
     * Tapping the row itself is only logged; the detail dialog is opened by the image listener set
     * in onBindViewHolder.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener  {

        public ImageView img;

        public MyViewHolder(View view) {
            super(view);
            img = itemView.findViewById(R.id.eatImage);
            view.setOnClickListener(this);
        }
        @Override
        public boolean onLongClick(View view) {
            return false;
        }
        @Override
        public void onClick(View view) {
            int pos=getAbsoluteAdapterPosition();
            Log.d(TAG,"gallery clicked="+pos);
        }
    }


    public GalleryAdapter(List<EatDetail> eatList, Context context, GalleryFragment fm) {
        this.eatList = eatList;
        this.context=context;
        this.fm=fm;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_gridview, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        EatDetail eat=eatList.get(position);

        // Custom Circular Progress Drawable
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setColorSchemeColors(R.color.colorPrimary,
                R.color.colorPrimaryDark, R.color.colorAccent);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.start();

        // A null or empty path loads nothing and attaches no image listener.
        if(eat.getImage_path()!=null&&!eat.getImage_path().equals("")) {
            if(eat.getImage_path().contains("external")){
                Log.d(TAG,"load image from uri");
                String uri_path="content://media/"+eat.getImage_path();
                Log.d(TAG,"uri path:"+uri_path);
                Glide.with(context).load(Uri.parse(uri_path)).placeholder(R.drawable.empty).into(holder.img);
            }else{
                Log.d(TAG,"load image from file");
                File f = new File(eat.getImage_path());
                Glide.with(context).load(f).placeholder(R.drawable.empty).into(holder.img);
            }

            // The listener captures the entry bound at this moment, so a tap opens the detail
            // dialog for that entry.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG,"click image");
                    fm.openLogDetailDialog(eat);
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return eatList.size();
    }

}
