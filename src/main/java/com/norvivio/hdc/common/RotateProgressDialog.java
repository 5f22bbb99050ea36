/*
 * Shows a title-less dialog with a transparent background whose indeterminate progress bar spins
 * the launcher icon through a RotatingBitmap drawable. onCreate inflates the layout, installs the
 * drawable and adds the view at the screen width minus 70 dp. Back presses and cancel() are
 * ignored unless the two-argument constructor was given true. The one-argument constructor leaves
 * mUseCancel false, so that dialog only closes through dismiss().
 */
package com.norvivio.hdc.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.duks.suho.R;
import com.norvivio.hdc.common.rotatesprite.RotatingBitmap;

/**
 * 회전 이미지 인디케이터 다이얼로그를 정의한다.<br/>
 */
public class RotateProgressDialog extends Dialog {

	/** 생성시 context */
	Context mContext;

	/** cancel 허용 여부 */
	private boolean mUseCancel;

	/** Dimension of vertical - Portrait **/
	final static float DIMENSIONS_DIFF_PORTRAIT = 70;

	public RotateProgressDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * @param context context
	 * @param useCancel cancel 허용 여부
	 */
	public RotateProgressDialog(Context context, boolean useCancel) {
		super(context);
		this.mContext = context;
		mUseCancel = useCancel;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is added, so this has to come before
		// addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		/* 레이아웃 처리 */
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadingView = inflater.inflate(R.layout.custom_rotate_progress, null);
		
		ProgressBar progress = loadingView.findViewById(R.id.progress);
		
		RotatingBitmap bitmap = new RotatingBitmap();
		
		// Fixed 100 by 100 pixel bounds for the drawable, whatever the icon's decoded size.
		bitmap.setBounds(0, 0, 100, 100);
		bitmap.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher));
		
		progress.setIndeterminateDrawable(bitmap);

		/* ----------------------------------------------------- */
		/* 배경 너비 처리 */
		/* ----------------------------------------------------- */
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts 70 dp to pixels with rounding; for example, density 2.0 gives 70 * 2.0 + 0.5 =
		// 140.5, cast to 140, so a 1080-pixel-wide display yields a width of 940.
		int dialogWidth = display.getWidth() - (int) (DIMENSIONS_DIFF_PORTRAIT * scale + 0.5f);
		
		addContentView(loadingView, new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		/* ----------------------------------------------------- */
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (mUseCancel)
			super.onBackPressed();
	}

	@Override
	public void cancel() {
		// Cancel requests routed through this method are dropped when cancelling is not allowed,
		// while dismiss() still closes the dialog.
		if (mUseCancel)
			super.cancel();
	}
}
