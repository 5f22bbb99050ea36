/*
 * Shows captured images full screen in a swipeable pager. The launching intent supplies them in a
 * "data" bundle, as the "capture_list" list and a starting "position". The title follows the
 * current page's NVR name through a page-change listener. The top-right button asks for
 * confirmation, then deletes the current capture from the database, removes it from the list the
 * adapter also holds, rebuilds the pages and broadcasts the deleted idx locally. The share button
 * sends the current capture's file to another app. Without a list, the activity closes at once.
 */
package com.norvivio.hdc.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.ViewTouchImageView;
import com.norvivio.hdc.common.ViewTouchViewPager;
import com.norvivio.hdc.data.CaptureInfo;
import com.norvivio.hdc.data.DBManager;

import java.io.File;
import java.util.ArrayList;

public class PicActivity extends AppCompatActivity implements View.OnClickListener {
	private ViewTouchViewPager mViewPager;
	private AdPagerAdapter mAdapter;
	/**
	 * The adapter holds this same ArrayList instance, so removing an entry here changes the pages
	 * after notifyDataSetChanged.
	 */
	private ArrayList<CaptureInfo> mListData;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic);
		int position = 0;
		Bundle data = getIntent().getBundleExtra("data");
		if(data != null) {
			mListData = data.getParcelableArrayList("capture_list");
			position = data.getInt("position", 0);
		}

		if(mListData == null) {
			finish();
			return;
		}

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_share).setOnClickListener(this);
		findViewById(R.id.iv_top_right).setOnClickListener(this);
		final TextView tv_title = findViewById(R.id.tv_title);
		// The start position must be a valid index into mListData, because it is read here before
		// the pager exists.
		tv_title.setText(mListData.get(position).getNvrName());
		mViewPager = findViewById(R.id.viewpager);
		mAdapter = new AdPagerAdapter(this, mListData);
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				CaptureInfo item = mListData.get(position);
				tv_title.setText(item.getNvrName());
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The pager opens on the page given in the intent.
		mViewPager.setCurrentItem(position);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_top_right: {
				// The index and the capture are fixed before the dialog opens, and the delete
				// callback uses exactly these values.
				final int position = mViewPager.getCurrentItem();
				final CaptureInfo info = mListData.get(position);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("삭제 하시겠습니까?");
				dialog.setPositiveButton("삭제하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The row is removed from the database by idx first; the in-memory list
						// and the pager are updated afterwards.
						DBManager.createInstance(PicActivity.this).deleteCaptureList(info.getIdx());
						mListData.remove(position);
						// Together with getItemPosition returning POSITION_NONE, this rebuilds
						// every page from the shortened list.
						mAdapter.notifyDataSetChanged();
						// The pager stays on the same index, so no page-selected event names the
						// capture that moved up into it.
						if (position < mListData.size()) {
							((TextView) findViewById(R.id.tv_title)).setText(mListData.get(position).getNvrName());
						}
						// The deleted capture's idx is announced inside the app through
						// LocalBroadcastManager under ACTION_DELETE_CAPTUREINFO.
						Intent intent = new Intent(SuhoConfig.ACTION_DELETE_CAPTUREINFO);
						intent.putExtra("idx", info.getIdx());
						LocalBroadcastManager.getInstance(PicActivity.this).sendBroadcast(intent);
					}
				});
				dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				dialog.show();
			}
				break;
			case R.id.iv_share:
				int position = mViewPager.getCurrentItem();
				CaptureInfo item = mListData.get(position);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The read grant lets the receiving app open the content URI without file
				// permissions.
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.setType("image/*");
				// The stored path is shared through the app's FileProvider, so getPath must be a local
				// file path.
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(item.getPath())));
				startActivity(Intent.createChooser(sendIntent, "share"));
				break;
		}
	}

	/**
	 * Inflates one row_pic page per capture and loads its image from the stored path with Glide;
	 * each page is identified by its own root View.
	 */
	public class AdPagerAdapter extends PagerAdapter {
		Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<CaptureInfo> mItems;

		public AdPagerAdapter(Context context, ArrayList<CaptureInfo> items) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the View that instantiateItem returned, so removing it detaches that
			// page.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = mInflater.inflate(R.layout.row_pic, container, false);

			CaptureInfo item = mItems.get(position);
			ViewTouchImageView iv_img = view.findViewById(R.id.iv_img);
			// The MATRIX scale type places the picture through the view's image matrix instead of
			// a fixed fit.
			iv_img.setScaleType(ImageView.ScaleType.MATRIX);
			Glide.with(mContext).load(item.getPath()).into(iv_img);
			container.addView(view);
			return view;
		}

		// Forces all pages to be rebuilt on notifyDataSetChanged
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison
			// matches a page to its key.
			return view == object;
		}
	}
}
