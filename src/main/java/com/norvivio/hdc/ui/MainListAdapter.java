/*
 * Shows a list of sites, each backed by a SiteNvrInfo, as rows or as grid cells in a RecyclerView.
 * onCreateViewHolder picks the layout from mListType, so setListType must run before views are
 * created; holders created earlier keep their layout. Each bind builds a thumbnail URL from the
 * image host and the NVR id, and fills the name, address and rate texts and the progress bar. Taps
 * on a row's root layout go to the Callback with the position and the item.
 */
package com.norvivio.hdc.ui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.data.SiteNvrInfo;

import java.util.List;

public class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface Callback {
		public void onItemClick(int position, SiteNvrInfo item);
	}

    Activity mContext;
    List<SiteNvrInfo> mItems;
    Callback mCallback;
    int mListType;

    public void setListType(int type) {
		this.mListType = type;
    }

    public void setCallback(Callback callback) {
    	this.mCallback = callback;
    }

    public MainListAdapter(Activity context) {
        this.mContext = context;
    }

    public MainListAdapter(Activity context, List<SiteNvrInfo> items) {
    	this.mContext = context;
    	this.mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Any value other than MainActivity.TYPE_LIST inflates the grid layout.
        if(mListType == MainActivity.TYPE_LIST) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main_grid, parent, false);
        }
        return new OtherViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	// The cast holds because onCreateViewHolder only ever creates OtherViewHolder.
    	onBindViewHolders((OtherViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        // With the one-argument constructor the list stays null, so the adapter shows zero rows.
        return mItems == null ? 0 : mItems.size();
    }

    class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	    ImageView iv_img;
	    TextView tv_name;
		TextView tv_address;
	    TextView tv_percent;
	    ProgressBar progress;
	    LinearLayout layout_root;

	    public DefaultViewHolder(View itemView, int viewType) {
		    super(itemView);
		    iv_img = itemView.findViewById(R.id.iv_img);
		    tv_name = itemView.findViewById(R.id.tv_name);
		    tv_address = itemView.findViewById(R.id.tv_address);
		    tv_percent = itemView.findViewById(R.id.tv_percent);
		    progress = itemView.findViewById(R.id.progress);
		    // Because the maximum is 100, a parsed rate maps straight to a percentage: "42.7" sets
		    // progress 42, since the int cast truncates.
		    progress.setMax(100);
		    layout_root = itemView.findViewById(R.id.layout_root);
	    }

	    @Override
	    public void onClick(View view) {

	    }
	}

    class OtherViewHolder extends DefaultViewHolder{
        public OtherViewHolder(View itemView, int viewType) {
	        super(itemView, viewType);
        }
    }

	private void onBindViewHolders(OtherViewHolder holder, final int position) {
		// The holder is marked non-recyclable, so RecyclerView will not reuse this row view for
		// another position.
		holder.setIsRecyclable(false);
		final SiteNvrInfo item = mItems.get(position);
		// A null entry leaves the row with its inflated defaults and no click listener.
		if(item == null)
			return;
		String nvrCode = item.getNvrId();
		// For NVR id "A01" this gives "<host>/image/A01-s.jpg", where the host comes from the
		// stored preferences.
		String image = SuhoConfig.Prefs.getImageHostUrl(mContext) + "/image/" + nvrCode + "-s.jpg";
		// If loading fails, the no-image drawable is shown instead.
		Glide.with(mContext).load(image).error(R.drawable.no_image_v_view_x1).into(holder.iv_img);
		Log.i("SiteImage", "url="+image);
		holder.tv_name.setText(item.getName());
		// findViewById returns null when the inflated layout has no such view, so the address is
		// set only where the layout has that view.
		if(holder.tv_address != null) {
			holder.tv_address.setText(item.getAddress());
		}
		holder.tv_percent.setText(item.getRate() + "%");
		// A null or unparseable rate throws inside the try, and the progress bar then keeps its
		// previous value while the text still shows the raw string.
		try {
			double rate = Double.parseDouble(item.getRate());
			holder.progress.setProgress((int)rate);
		} catch (Exception e) {
			// ignore
		}

		// The position and item are captured when the row is bound and are passed unchanged to the
		// callback.
		holder.layout_root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mCallback != null) {
					mCallback.onItemClick(position, item);
				}
			}
		});
	}
}
