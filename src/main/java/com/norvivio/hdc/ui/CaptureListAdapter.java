/*
 * Binds CaptureInfo items to grid cells. Each cell shows a thumbnail, "NVR name, capture name" and
 * a formatted time, plus a check box image when the mode set through setType is
 * CaptureListActivity.TYPE_SELECT. Taps are not handled here: each is passed to the Callback with
 * the row position and item, and the owner decides whether to toggle the item or open it. The
 * adapter reads the list it was given directly, so the owner must call a notify method after
 * changing that list or the mode.
 */
package com.norvivio.hdc.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.duks.suho.R;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.data.CaptureInfo;

import java.io.File;
import java.util.List;

public class CaptureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CaptureInfo> mItems;
    Activity mContext;

    Callback mCallback;

    /**
     * Mode constant taken from CaptureListActivity. It only affects binding, so rows change only
     * after the owner calls a notify method.
     */
    int mType;

    public void setType(int type) {
        mType = type;
    }

    /**
     * Leaves mItems null, which getItemCount reports as zero rows.
     */
    public CaptureListAdapter(Activity context) {
        mContext = context;
    }

    public CaptureListAdapter(Activity context, List<CaptureInfo> data) {
        mContext = context;
        mItems = data;
    }

    public interface Callback {
        void onItemClick(int position, CaptureInfo item);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_capture_list, viewGroup, false);
        return new OtherViewHolder(itemView, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindViewHolders((OtherViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iv_img;
        ImageView iv_check;
        TextView tv_name;
        TextView tv_time;
        LinearLayout layout_root;

        public DefaultViewHolder(View itemView, int viewType) {
            super(itemView);
            iv_img = itemView.findViewById(R.id.iv_img);
            iv_check = itemView.findViewById(R.id.iv_check);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            layout_root = itemView.findViewById(R.id.layout_root);
        }

        @Override
        public void onClick(View view) {
        }
    }

    class OtherViewHolder extends DefaultViewHolder {
        public OtherViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    private void onBindViewHolders(final OtherViewHolder viewHolder, final int position) {
        // Marks the holder as not recyclable, so RecyclerView creates new holders instead of
        // reusing this one for other positions.
        viewHolder.setIsRecyclable(false);
        final CaptureInfo item = mItems.get(position);
        if (item == null) return;

        File file = new File(item.getPath());
        // A missing file shows the placeholder tile instead of being handed to Glide.
        if(file.exists()) {
            Glide.with(mContext).load(file).into(viewHolder.iv_img);
        } else {
            viewHolder.iv_img.setImageResource(R.drawable.no_image_tile);
        }
        viewHolder.tv_name.setText(item.getNvrName() + ", " + item.getName());
        viewHolder.tv_time.setText(Utils.getTimestampByDateOnText(item.getTime()));

        // The check image is set on every bind in select mode and hidden otherwise, so a row never
        // keeps another mode's state.
        if(mType == CaptureListActivity.TYPE_SELECT){
            viewHolder.iv_check.setVisibility(View.VISIBLE);
            if(item.isCheck){
                viewHolder.iv_check.setImageResource(R.drawable.chk_box_icon_s);
            } else {
                viewHolder.iv_check.setImageResource(R.drawable.chk_box_icon_n);
            }
        } else {
            viewHolder.iv_check.setVisibility(View.GONE);
        }

        // The listener captures the position and item at bind time and forwards them only if a
        // callback has been set.
        viewHolder.layout_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null){
                    mCallback.onItemClick(position, item);
                }
            }
        });
    }
}
