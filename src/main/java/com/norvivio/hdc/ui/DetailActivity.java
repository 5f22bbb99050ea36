/*
 * Shows the live cameras of one recorder, whose id arrives in the intent. At start an AsyncTask
 * downloads the recorder's XML description from the configured host and parses it into NvrInfo
 * with its CameraInfo list. It then picks how many cameras go on each page (1, 4, 9 or 16). The
 * ViewPager built in setPager gives each page a Vertical1Fragment holding that page's slice of
 * cameras. The activity handles rotation itself: it pauses the players, swaps the layout and
 * rebuilds the pager. The pause returns a map of player handles, kept in mLastHandlerList and
 * passed to every new fragment. mRowCount is shared state read by the adapter, the page dots and
 * the layout icons, so every path that changes it must also call setTypeImage and setPager.
 */
package com.norvivio.hdc.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.RotateProgressDialog;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.data.CameraInfo;
import com.norvivio.hdc.data.Global;
import com.norvivio.hdc.data.NvrInfo;
import com.norvivio.hdc.ui.fragment.Vertical1Fragment;
import com.quatevan.shcodeclib.CctvPlayer;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Is the click listener for every menu and layout button. A layout change follows one order:
 * notify the fragments, pause them and keep their handles, update the icons, then rebuild the
 * pager.
 */
public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    private String mNvrName;
    /**
     * Set in onPause, so onResume only resumes the players after a real pause and not on the first
     * start.
     */
    private boolean mIsPause;
    private AdPagerAdapter adapter;
    private ViewPager viewpager;
    private NvrInfo mNvrInfo;
    /**
     * Set just before PtzActivity is started. The players are already paused at that point, so the
     * next onPause must not pause them a second time.
     */
    private boolean mGoPtz;
    private String mNvrId;

    /**
     * Number of cameras on each page, one of 1, 4, 9 or 16. It sets the adapter's page count, how
     * getItem slices the cameras, the number of dots and which type icon is highlighted.
     */
    private int mRowCount = 1;
    /**
     * Handles collected from the old fragments by pausePlayer before each rebuild. getItem gives
     * them to every new fragment under "handles".
     */
    private HashMap<String, Integer> mLastHandlerList;
    /**
     * Page to show after the next setPager. setPager sets it back to 0 when it finishes, so it
     * only applies once.
     */
    private int mLastPagerIndex;

    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private View layout_bottom;
    private View layout_bottom_menu;
    /**
     * The running slide-down animation, if any. It is cancelled before the bar is moved by hand so
     * it cannot overwrite that position.
     */
    private ObjectAnimator translationY;
    /**
     * Auto-hides the landscape bottom bar. It is created the first time the landscape layout is
     * set up and kept from then on.
     */
    private BottomLayoutHandler mBottomLayoutHandler;
    /**
     * Used only for the delayed release of the orientation lock.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the live video is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Locks the orientation to the current one and picks the matching layout. This happens
        // before initLayout, which reads mOrientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_detail_land);
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            // Below API 16 the window flag hides the status bar; from API 16 the system UI
            // visibility flag is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_detail);
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // The recorder id becomes the XML file name that GetDetailTask downloads.
        mNvrId = getIntent().getStringExtra("nvr_id");
        mNvrName = getIntent().getStringExtra("nvr_name");
        initLayout();

        // A blank NvrInfo, so mNvrInfo is not null before the download ends. The parser replaces
        // it when it reaches the Nvr tag.
        mNvrInfo = new NvrInfo();

        GetDetailTask getDetailTask = new GetDetailTask();
        // Runs on the thread pool, so the download does not wait behind other AsyncTasks on the
        // default serial executor.
        getDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNvrId);

        // After 3 seconds the lock is replaced by the sensor, so the device can rotate freely
        // again. A rotation then arrives in onConfigurationChanged.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 3000);


        View bg_main = findViewById(R.id.bg_main);
        // bg_main may not be in both layouts. When present it gets the hidden tap counter that
        // toggles the FPS display.
        if (bg_main != null) {
            bg_main.setOnTouchListener(ivTouchListener);
        }

        // 퍼미션 검사 및 요청
        checkPermission();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Asks the fragment of the current page to save a capture of its cameras. Nothing
            // happens before the pager exists.
            case R.id.iv_menu1: {
                if (adapter != null) {
                    final int currentItem = viewpager.getCurrentItem();
                    adapter.saveCaptureAll(currentItem);
                }
                break;
            }
            case R.id.iv_menu2:
                // Forces the other orientation. The change then goes through
                // onConfigurationChanged, which also schedules the return to the sensor.
                if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case R.id.iv_menu3: {

                // Builds the list of cameras whose Ptz value is "1". selectedIndex is the place of
                // the current camera in that list. Example: flags [0,1,1] in single view on page 2
                // reach i=2 when ptzList holds one item, so selectedIndex is 1. Only in single
                // view does the page number equal the camera index, which is why the check is
                // limited to it.
                ArrayList<CameraInfo> cameraInfos = mNvrInfo.getCameraInfos();
                ArrayList<CameraInfo> ptzList = new ArrayList<>();

                int selectedIndex = 0;
                if (cameraInfos != null) {
                    for (int i = 0; i < cameraInfos.size(); i++) {
                        CameraInfo info = cameraInfos.get(i);
                        if ("1".equals(info.getPtz())) {
                            if (mRowCount == 1) {
                                final int currentItem = viewpager.getCurrentItem();

                                if (currentItem == i) {
                                    selectedIndex = ptzList.size();
                                }
                            }
                            ptzList.add(info);
                        }
                    }
                }
                // With no PTZ camera a dialog is shown and nothing else changes.
                if (ptzList.size() > 0) {

                    // Marks the coming onPause as a PTZ hand-off, so it skips its own pause.
                    mGoPtz = true;

                    Intent intent = new Intent(DetailActivity.this, PtzActivity.class);
                    intent.putExtra("nvr_id", mNvrId);
                    intent.putExtra("nvr_name", mNvrName);
                    intent.putExtra("nvr_ip", mNvrInfo.getIp());
                    intent.putExtra("camera_infos", ptzList);
                    // Pauses every cached fragment and sends the merged handle map with the intent
                    // as "handle_list".
                    HashMap<String, Integer> handlerList = adapter.pausePlayerForPtz();
                    intent.putExtra("handle_list", handlerList);
                    intent.putExtra("position", selectedIndex);

                    startActivity(intent);
                } else {
                    // 알림 다이얼로그 표시
                    Utils.showDialog(this, "ptz 카메라가 없습니다.");
                }
                break;
            }
            case R.id.iv_menu4:
                // Records the current page as the selected index, but only in single view, where a
                // page is one camera.
                startActivity(new Intent(DetailActivity.this, CaptureListActivity.class));

                if (mRowCount == 1 && adapter != null) {
                    Global.getInstance().mSelectedIndex = viewpager.getCurrentItem();
                }
                break;

            case R.id.iv_type1:
                setType1(0);
                break;
            case R.id.iv_type2:
                // Does nothing if 4 per page is already active or no adapter exists yet (data not
                // loaded). Otherwise it runs the shared rebuild sequence. The 9 and 16 cases below
                // work the same way.
                if (mRowCount != 4 && adapter != null) {
                    mRowCount = 4;
                    adapter.isOrientationChange();
                    mLastHandlerList = adapter.pausePlayer();
                    setTypeImage();
                    setPager(mNvrInfo.getCameraInfos());
                }
                break;
            case R.id.iv_type3:
                if (mRowCount != 9 && adapter != null) {
                    mRowCount = 9;
                    adapter.isOrientationChange();
                    mLastHandlerList = adapter.pausePlayer();
                    setTypeImage();
                    setPager(mNvrInfo.getCameraInfos());
                }
                break;
            case R.id.iv_type4:
                if (mRowCount != 16 && adapter != null) {
                    mRowCount = 16;
                    adapter.isOrientationChange();
                    mLastHandlerList = adapter.pausePlayer();
                    setTypeImage();
                    setPager(mNvrInfo.getCameraInfos());
                }
                break;
        }

        // Every click resets the scrolled-page marker, the same as pause and resume do.
        mPrevPageScrolled = -1;
    }

    /**
     * Runs after every setContentView, because a new layout replaces all views and their
     * listeners.
     */
    private void initLayout() {
        final TextView tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) tv_title.setText(mNvrName);
        // iv_back may be absent from a layout. The null check skips it, and the try block only
        // logs anything thrown.
        try {
            if (findViewById(R.id.iv_back) != null)
                findViewById(R.id.iv_back).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These eight ids must exist in both layouts; a missing one would throw here.
        findViewById(R.id.iv_type1).setOnClickListener(this);
        findViewById(R.id.iv_type2).setOnClickListener(this);
        findViewById(R.id.iv_type3).setOnClickListener(this);
        findViewById(R.id.iv_type4).setOnClickListener(this);
        findViewById(R.id.iv_menu1).setOnClickListener(this);
        findViewById(R.id.iv_menu2).setOnClickListener(this);
        findViewById(R.id.iv_menu3).setOnClickListener(this);
        findViewById(R.id.iv_menu4).setOnClickListener(this);

        // In landscape the bottom bar slides away 2 seconds after the layout is set.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout_bottom = findViewById(R.id.layout_bottom);
            layout_bottom_menu = findViewById(R.id.layout_bottom_menu);
            if (mBottomLayoutHandler == null) {
                mBottomLayoutHandler = new BottomLayoutHandler();
            }
            // Clearing pending messages first restarts the 2 second timer instead of queuing a
            // second hide.
            mBottomLayoutHandler.removeMessages(0);
            mBottomLayoutHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // With the menu view null, the handler's animation and the moves inside setBottomMenu
            // are skipped in portrait.
            layout_bottom_menu = null;
        }
    }

    /**
     * Toggles the landscape bottom bar. If it is moved off (translation not zero), it snaps back
     * into place and the 2 second auto-hide is scheduled again. Otherwise it drops at once by the
     * menu's height, with no new timer. The argument does not change which way it moves.
     */
    public void setBottomMenu(boolean isUp) {
        if (mBottomLayoutHandler == null) {
            return;
        }
        // Stops a pending auto-hide so it cannot hide the bar right after it was shown.
        mBottomLayoutHandler.removeMessages(0);

        if (layout_bottom.getTranslationY() != 0f) {
            if (layout_bottom_menu != null && layout_bottom != null) {
                if (translationY != null && translationY.isRunning()) {
                    translationY.cancel();
                }
                // Puts the bar above the pager so it stays visible over the video.
                layout_bottom.bringToFront();
                layout_bottom.setTranslationY(0);
            }
            mBottomLayoutHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            if (layout_bottom_menu != null && layout_bottom != null) {
                if (translationY != null && translationY.isRunning()) {
                    translationY.cancel();
                }
                layout_bottom.bringToFront();
                layout_bottom.setTranslationY(layout_bottom_menu.getHeight());
            }
        }
    }

    /**
     * Switches to one camera per page, opening on page selectedIndex. In this mode a page number
     * is a camera index. Nothing happens if single view is already active or the adapter does not
     * exist yet.
     */
    public void setType1(int selectedIndex) {
        if (mRowCount != 1 && adapter != null) {
            mRowCount = 1;
            adapter.isOrientationChange();
            mLastHandlerList = adapter.pausePlayer();
            mLastPagerIndex = selectedIndex;
            setTypeImage();
            setPager(mNvrInfo.getCameraInfos());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The order matters. The old fragments are paused and their handles kept, and the current
        // page is read from the old pager, before setContentView throws those views away.
        super.onConfigurationChanged(newConfig);

        mOrientation = newConfig.orientation;
        if (adapter != null) {
            adapter.isOrientationChange();
            mLastHandlerList = adapter.pausePlayer();
            mLastPagerIndex = viewpager.getCurrentItem();
        }

        // Landscape uses the full-screen layout. Portrait clears the full-screen state again, with
        // the same API 16 split as onCreate.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_detail_land);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            setContentView(R.layout.activity_detail);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        // initLayout must run first, because setTypeImage and setPager look up views in the new
        // layout.
        initLayout();
        setTypeImage();
        setPager(mNvrInfo.getCameraInfos());

        // The orientation was locked by a menu or by onCreate, so the sensor takes over again 3
        // seconds after each change.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 3000);

    }

    /**
     * Shows the _s drawable for the icon that matches mRowCount and _n for the other three, using
     * the h set in landscape and the v set in portrait. Any other mRowCount leaves the icons
     * unchanged.
     */
    private void setTypeImage() {
        final ImageView iv_type1 = findViewById(R.id.iv_type1);
        final ImageView iv_type2 = findViewById(R.id.iv_type2);
        final ImageView iv_type3 = findViewById(R.id.iv_type3);
        final ImageView iv_type4 = findViewById(R.id.iv_type4);

        if (mRowCount == 1) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                iv_type1.setImageResource(R.drawable.division_h_x1_s);
                iv_type2.setImageResource(R.drawable.division_h_x4_n);
                iv_type3.setImageResource(R.drawable.division_h_x9_n);
                iv_type4.setImageResource(R.drawable.division_h_x16_n);

            } else {
                iv_type1.setImageResource(R.drawable.division_v_x1_s);
                iv_type2.setImageResource(R.drawable.division_v_x4_n);
                iv_type3.setImageResource(R.drawable.division_v_x9_n);
                iv_type4.setImageResource(R.drawable.division_v_x16_n);
            }
        } else if (mRowCount == 4) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                iv_type1.setImageResource(R.drawable.division_h_x1_n);
                iv_type2.setImageResource(R.drawable.division_h_x4_s);
                iv_type3.setImageResource(R.drawable.division_h_x9_n);
                iv_type4.setImageResource(R.drawable.division_h_x16_n);
            } else {
                iv_type1.setImageResource(R.drawable.division_v_x1_n);
                iv_type2.setImageResource(R.drawable.division_v_x4_s);
                iv_type3.setImageResource(R.drawable.division_v_x9_n);
                iv_type4.setImageResource(R.drawable.division_v_x16_n);
            }
        } else if (mRowCount == 9) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                iv_type1.setImageResource(R.drawable.division_h_x1_n);
                iv_type2.setImageResource(R.drawable.division_h_x4_n);
                iv_type3.setImageResource(R.drawable.division_h_x9_s);
                iv_type4.setImageResource(R.drawable.division_h_x16_n);

            } else {
                iv_type1.setImageResource(R.drawable.division_v_x1_n);
                iv_type2.setImageResource(R.drawable.division_v_x4_n);
                iv_type3.setImageResource(R.drawable.division_v_x9_s);
                iv_type4.setImageResource(R.drawable.division_v_x16_n);
            }
        } else if (mRowCount == 16) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                iv_type1.setImageResource(R.drawable.division_h_x1_n);
                iv_type2.setImageResource(R.drawable.division_h_x4_n);
                iv_type3.setImageResource(R.drawable.division_h_x9_n);
                iv_type4.setImageResource(R.drawable.division_h_x16_s);
            } else {
                iv_type1.setImageResource(R.drawable.division_v_x1_n);
                iv_type2.setImageResource(R.drawable.division_v_x4_n);
                iv_type3.setImageResource(R.drawable.division_v_x9_n);
                iv_type4.setImageResource(R.drawable.division_v_x16_s);
            }
        }
    }

    private void setPager(ArrayList<CameraInfo> mItems) {
        // With no cameras the old pager and adapter stay as they were.
        if (mItems == null || mItems.size() == 0) {
            return;
        }



        // Captured by the page listener below. It is filled later in this method, and the listener
        // reads it only when a page is selected.
        final ArrayList<ImageView> mDotList = new ArrayList<ImageView>();

        viewpager = findViewById(R.id.viewpager);
        // Rebuilds happen many times, so old listeners are removed before one is added. Otherwise
        // each event would run once per rebuild.
        viewpager.clearOnPageChangeListeners();
        viewpager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                        Log.d("HDC-VIEWER", "position=" + pos + " ,offset=" + posOffset + " ,Pixels=" + posOffsetPixels);

                        Log.d("HDC-VIEWER ", "onPageScrolled pos=" + pos);
                        // Called again and again while the pager moves. Each call records the
                        // page, stores it as the global selected index, and tells the adapter
                        // which page should be playing.
                        mPrevPageScrolled = pos;

                        Global.getInstance().mSelectedIndex = pos;
                        adapter.onCctvPlayerPostPlay(pos);
                    }

                    @Override
                    public void onPageSelected(int position) {

                        // Lights the dot of the selected page and dims the others. The dots and
                        // pages match because both use the same ceiling division.
                        for (int i = 0; i < mDotList.size(); i++) {
                            ImageView circle = mDotList.get(i);
                            if (i == position) {
                                circle.setImageResource(R.drawable.circle_on);
                            } else {
                                circle.setImageResource(R.drawable.circle_off);
                            }
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // STATE_DRAGGING = 1
                        // STATE_SETTLING = 2
                        // STATE_IDLE = 0
                        Log.d("HDC-VIEWER", "onPageScrollStateChanged STATE=" + state);
                    }
                }
        );
        // A new adapter on each rebuild. Because getItemPosition returns POSITION_NONE, every page
        // gets a new fragment built from the current mRowCount and mLastHandlerList.
        adapter = new AdPagerAdapter(this, mItems);
        viewpager.setAdapter(adapter);
        // The limit equals the camera count, which is never lower than the page count. All pages
        // therefore stay alive, and mFragments reaches every page for pausing, resuming and
        // capturing. Example: 12 cameras at 4 per page give 3 pages, and a limit of 12 keeps all
        // 3.
        viewpager.setOffscreenPageLimit(mItems.size());
        // Page 0 is the default, so only a different page needs to be set.
        if (mLastPagerIndex != 0) {
            viewpager.setCurrentItem(mLastPagerIndex);
        }
        final LinearLayout ll_dots = findViewById(R.id.layout_dots);
        ll_dots.removeAllViews();
        mDotList.clear();

        int dataCnt = 0;
        // Pages are rounded up. Example: 10 cameras at 4 per page give 10 % 4 = 2, so 10 / 4 + 1 =
        // 3 pages.
        if (mItems.size() % mRowCount == 0) {
            dataCnt = mItems.size() / mRowCount;
        } else {
            dataCnt = mItems.size() / mRowCount + 1;
        }

        // A single page gets no dots.
        if (dataCnt <= 1) {
            return;
        }

        for (int i = 0; i < dataCnt; i++) {
            ImageView circle = new ImageView(this);
            circle.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams param_circle = new LinearLayout
                    .LayoutParams(Utils.getDpToPix(this, 13), Utils.getDpToPix(this, 13));

            if (i != 0) {
                param_circle.leftMargin = Utils.getDpToPix(this, 7);
            }
            circle.setLayoutParams(param_circle);
            // The starting dot uses mLastPagerIndex before it is set back to 0 below.
            if (i == mLastPagerIndex) {
                circle.setImageResource(R.drawable.circle_on);
            } else {
                circle.setImageResource(R.drawable.circle_off);
            }
            mDotList.add(circle);
            ll_dots.addView(circle);
        }


        // Only reached when dots were built. A one-page rebuild returns above and keeps the stored
        // index.
        mLastPagerIndex = 0;
    }


    /**
     * Builds one Vertical1Fragment per page and keeps the live instances in mFragments, keyed by
     * page number. That lets the activity pause, resume, capture and notify them.
     */
    public class AdPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled by instantiateItem and emptied by destroyItem, so it holds only pages that
         * currently exist.
         */
        private final SparseArray<Fragment> mFragments = new SparseArray<>();

        private ArrayList<CameraInfo> mItems;

        /**
         * The activity argument is not stored. The fragment manager comes from the outer activity.
         */
        public AdPagerAdapter(Activity activity, ArrayList<CameraInfo> items) {
            super(getSupportFragmentManager());
            mItems = items;
        }

        /**
         * Reads the outer mRowCount each time it is called. In single view it is the camera count;
         * otherwise it is the rounded-up page count, and 0 when there are no items.
         */
        @Override
        public int getCount() {

            int count = 0;

            if (mRowCount == 1) {
                return mItems != null ? mItems.size() : count;
            }

            if (mItems != null) {
                if (mItems.size() % mRowCount == 0) {
                    count = mItems.size() / mRowCount;
                } else {
                    count = mItems.size() / mRowCount + 1;
                }
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {

            ArrayList<CameraInfo> list = new ArrayList<>();
            CameraInfo cInfo;

            for (int i = (mRowCount * position); i < ((position + 1) * mRowCount); i++) {
                try {
                    cInfo = mItems.get(i);
                } catch (Exception e) {
                    cInfo = null;
                }
                list.add(cInfo);
            }


            Fragment fragment = new Vertical1Fragment();

            Bundle bundle = new Bundle();
            // The fragment learns its grid size, page, orientation, recorder id and title, with
            // the ptz flag set to 0 for this screen.
            bundle.putInt("total_count", mRowCount);
            bundle.putInt("position", position);
            bundle.putInt("orientation", mOrientation);
            bundle.putString("nvr_id", mNvrId);
            bundle.putString("title", mNvrName);
            bundle.putInt("ptz", 0);
            // Handles exist only after a pause has happened, so the first build after loading
            // sends none.
            if (mLastHandlerList != null) {
                bundle.putSerializable("handles", mLastHandlerList);
            }

            bundle.putParcelableArrayList("camera_infos", list);

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Registers each fragment the pager creates or restores, so the bulk operations below
            // reach it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass destroys it, so no bulk call reaches a destroyed page.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Tells every cached fragment whether it is the active page: true for the one whose place
         * i matches position, false for the rest. The place i equals the page number while the
         * cached keys run from 0 with no gaps, which the offscreen limit in setPager keeps.
         */
        void onCctvPlayerPostPlay(int position) {
            for (int i = 0; i < mFragments.size(); i++) {
                int key = mFragments.keyAt(i);
                final Fragment fragment = mFragments.get(key);

                if (position == i) {
                    if (fragment instanceof Vertical1Fragment) {
                        ((Vertical1Fragment) fragment).onCctvPlayerPostPlay(true, i);
                    }
                } else {
                    if (fragment instanceof Vertical1Fragment) {
                        ((Vertical1Fragment) fragment).onCctvPlayerPostPlay(false, i);
                    }
                }
            }
        }

        public void saveCaptureAll(int position) {
            // Looks the page up by its key. A page that is not cached is skipped without error.
            Fragment fragment = mFragments.get(position);
            if (fragment instanceof Vertical1Fragment) {
                ((Vertical1Fragment) fragment).saveCaptureAll();
            }
        }

        /**
         * Pauses each cached fragment and merges the handle maps it returns. If two fragments give
         * the same key, the one met later wins.
         */
        public HashMap<String, Integer> pausePlayer() {
            HashMap<String, Integer> handleList = new HashMap<>();
            for (int i = 0; i < mFragments.size(); i++) {
                int key = mFragments.keyAt(i);
                final Fragment fragment = mFragments.get(key);

                if (fragment instanceof Vertical1Fragment) {
                    HashMap<String, Integer> handlers = ((Vertical1Fragment) fragment).pausePlayer();
                    handleList.putAll(handlers);
                }
            }
            return handleList;
        }

        /**
         * Does the same as pausePlayer. It pauses all cached fragments and returns their merged
         * handles for the PTZ screen.
         */
        public HashMap<String, Integer> pausePlayerForPtz() {
            HashMap<String, Integer> list = new HashMap<>();
            for (int i = 0; i < mFragments.size(); i++) {
                int key = mFragments.keyAt(i);
                final Fragment fragment = mFragments.get(key);

                if (fragment instanceof Vertical1Fragment) {
                    HashMap<String, Integer> handlers = ((Vertical1Fragment) fragment).pausePlayer();
                    list.putAll(handlers);
                }
            }
            return list;
        }

        public void resumePlayer() {
            for (int i = 0; i < mFragments.size(); i++) {
                int key = mFragments.keyAt(i);
                final Fragment fragment = mFragments.get(key);

                if (fragment instanceof Vertical1Fragment) {
                    ((Vertical1Fragment) fragment).resumePlayer();
                }
            }
        }

        /**
         * Warns each cached fragment that the pager is about to be rebuilt. Callers run it before
         * pausePlayer.
         */
        public void isOrientationChange() {
            for (int i = 0; i < mFragments.size(); i++) {
                int key = mFragments.keyAt(i);
                final Fragment fragment = mFragments.get(key);

                if (fragment instanceof Vertical1Fragment) {
                    ((Vertical1Fragment) fragment).isOrientationChange();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mIsPause is set even on the PTZ path, so onResume still resumes the players when the
        // user returns.
        mIsPause = true;
        if (mGoPtz) {
            // The flag is used once. The players were already paused by pausePlayerForPtz, so this
            // pause is skipped.
            mGoPtz = false;
            return;
        }
        if (adapter != null) {
            adapter.pausePlayer();
        }

        mPrevPageScrolled = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only after a real pause. It resumes every cached fragment and sets the system UI
        // again to match the current orientation.
        if (mIsPause) {
            mIsPause = false;
            if (adapter != null) {
                adapter.resumePlayer();
            }
            mPrevPageScrolled = -1;

            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }
    }

    /**
     * Plays the given URL on the given player when run, and does nothing if either of them is
     * null.
     */
    class ConnectTask implements Runnable {
        CctvPlayer cctvPlayer = null;
        String strUrl = null;

        public ConnectTask(CctvPlayer cctvPlayer, String strUrl) {
            this.cctvPlayer = cctvPlayer;
            this.strUrl = strUrl;
        }

        @Override
        public void run() {
            if (cctvPlayer != null && strUrl != null) {
                cctvPlayer.play(strUrl);
            }
        }
    }

    /**
     * Shows a progress dialog, downloads and parses the recorder XML in the background, then picks
     * the grid size and builds the pager on the UI thread.
     */
    private class GetDetailTask extends AsyncTask<String, Integer, Void> {

        private RotateProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = new RotateProgressDialog(DetailActivity.this);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            // The file is named after the recorder id under /xml/. Example: id "7" gives host +
            // "/xml/7.xml".
            final String url = SuhoConfig.Prefs.getCctvHostUrl(DetailActivity.this) + "/xml/" + params[0] + ".xml";

            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);

            try {
                HttpResponse getResponse = client.execute(getRequest);

                HttpEntity getResponseEntity = getResponse.getEntity();

                // 읽는다
                String response = EntityUtils.toString(getResponseEntity, "utf-8");

                // Drops anything before the first <Nvr>, such as an XML declaration, so parsing
                // starts at that element. Example: "<?xml ...?><Nvr>..." becomes "<Nvr>...".
                if (response != null && response.contains("<Nvr>")) {
                    response = response.substring(response.indexOf("<Nvr>"));
                }

                // Writes mNvrInfo from the background thread. onPostExecute reads it only after
                // doInBackground returns.
                xmlParser(response);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closes the connections whether the request worked or one of the caught exceptions
            // happened.
            client.getConnectionManager().shutdown();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mDialog.dismiss();

            if (mNvrInfo != null) {

                final ArrayList<CameraInfo> cameraInfos = mNvrInfo.getCameraInfos();
                // Picks the grid from the camera count: 10 or more gives 16, 5 to 9 gives 9, 2 to
                // 4 gives 4, and 0 or 1 gives single view. Example: 6 cameras give 9 per page on
                // one page.
                if (cameraInfos.size() >= 10) {
                    mRowCount = 16;
                } else if (cameraInfos.size() >= 5) {
                    mRowCount = 9;
                } else if (cameraInfos.size() >= 2) {
                    mRowCount = 4;
                } else {
                    mRowCount = 1;
                }

                setTypeImage();
                setPager(mNvrInfo.getCameraInfos());
            }
        }


        /**
         * A pull parser walks the XML once. An Nvr start tag replaces mNvrInfo, and the recorder
         * fields are read with nextText. A Cam start tag creates a CameraInfo, and the CamNo,
         * CamName, Ptz, Stream0 and Stream1 tags fill it. The Cam end tag appends it to mNvrInfo.
         * Camera tags are expected only inside Cam. The return value is always null.
         */
        private String xmlParser(String response) {

            // 검색결과 데이터를 담은 객체
            CameraInfo cameraInfo = null;

            // A null or empty body leaves the blank NvrInfo from onCreate in place.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(response));
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:

                            String tag = parser.getName();

                            // Nvr 태그 만나면 NvrInfo 객체 생성
                            if (tag.equals("Nvr")) {
                                mNvrInfo = new NvrInfo();
                            }

                            if (tag.equals("NvrID")) {
                                mNvrInfo.setNvrId(parser.nextText());
                            }

                            if (tag.equals("NvrName")) {
                                mNvrInfo.setNvrName(parser.nextText());
                            }

                            if (tag.equals("Ip")) {
                                mNvrInfo.setIp(parser.nextText());
                            }

                            if (tag.equals("UserId")) {
                                mNvrInfo.setUserId(parser.nextText());
                            }

                            if (tag.equals("UserPw")) {
                                mNvrInfo.setUserPw(parser.nextText());
                            }

                            if (tag.equals("RtspPort")) {
                                mNvrInfo.setRtspPort(parser.nextText());
                            }

                            if (tag.equals("ConfPort")) {
                                mNvrInfo.setConfPort(parser.nextText());
                            }

                            // Cam 태그 만나면 CameraInfo 객체 생성
                            if (tag.equals("Cam")) {
                                cameraInfo = new CameraInfo();
                            }

                            if (tag.equals("CamNo")) {
                                cameraInfo.setCamNo(parser.nextText());
                            }

                            if (tag.equals("CamName")) {
                                String title = parser.nextText();
                                // Camera names arrive URL-encoded and are decoded as UTF-8.
                                // Example: "Front%20Door" becomes "Front Door".
                                title = URLDecoder.decode(title, "utf-8");
                                cameraInfo.setCamName(title);
                            }

                            if (tag.equals("Ptz")) {
                                cameraInfo.setPtz(parser.nextText());
                            }

                            if (tag.equals("Stream0")) {
                                cameraInfo.setStream0(parser.nextText());
                            }

                            if (tag.equals("Stream1")) {
                                cameraInfo.setStream1(parser.nextText());
                            }

                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            // Reuses the tag variable declared in the START_TAG case, since both
                            // cases share the switch's scope.
                            tag = parser.getName();

                            if (tag.equals("Cam")) {
                                mNvrInfo.addCameraInfo(cameraInfo);
                            }

                            break;
                    }

                    // After nextText the parser sits on the element's end tag, so next moves on to
                    // what follows it.
                    eventType = parser.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Any message slides the bottom bar down by the menu's height over 300 ms. Only message 0 is
     * ever sent, by initLayout and setBottomMenu.
     */
    private class BottomLayoutHandler extends Handler {

        public BottomLayoutHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (layout_bottom_menu != null && layout_bottom != null) {
                // Stored in the field so setBottomMenu can cancel it halfway.
                translationY = ObjectAnimator.ofFloat(layout_bottom,
                        "translationY", 0,layout_bottom_menu.getHeight());
                translationY.setDuration(300);
                translationY.start();
            }
        }
    }

    /**
     * Holds the last page reported by onPageScrolled. Clicks, pause and resume set it back to -1.
     */
    private int mPrevPageScrolled = -1;

    /**
     * Time of the last touch and the count of quick taps that followed, used by the tap counter
     * below.
     */
    long mPrevTouchTime = 0;
    int mTouchCount = 0;

    private final View.OnTouchListener ivTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A touch within 1 second of the previous one adds 1 to the count; a slower touch
            // resets it to 0. When the count reaches a multiple of 4, the global FPS flag flips.
            // Example: the first tap sets the count to 0 and four more quick taps raise it to 4,
            // so five quick taps flip the flag. It returns false, so the touch still reaches other
            // handlers.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    long curTime = System.currentTimeMillis();

                    if (curTime - mPrevTouchTime < 1000) {
                        mTouchCount++;
                    } else {
                        mTouchCount = 0;
                    }

                    mPrevTouchTime = curTime;

                    if (mTouchCount != 0 && mTouchCount % 4 == 0) {
                        // update player state flag
                        Global.getInstance().showFps = !Global.getInstance().showFps;
                        Toast.makeText(getApplicationContext(), "show fps flag=" + Global.getInstance().showFps, Toast.LENGTH_SHORT).show();

                        mTouchCount = 0;
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * 퍼미션이 있는 지 확인하고 없으면 요청하는 역할을 담당한다
     */
    private void checkPermission() {
        // Runtime permission check required API 23(6.0 Marshmallow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only needed on API 23 and above. If either storage permission is missing, a short
            // toast appears when the system says a rationale should be shown. Then both
            // permissions are requested together with request code 1001.
            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain to the user why storage access is needed
                    Toast.makeText(this, "Read/Write external storage", Toast.LENGTH_SHORT).show();
                }
                String[] arr_permission = new String[2];
                arr_permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                arr_permission[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                final int requestCode = 1001;
                requestPermissions(arr_permission, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
    }
}
