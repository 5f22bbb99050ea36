/*
 * Shows a swipeable pager of live camera views for one recorder and turns an on-screen joystick
 * and press-and-hold buttons into comma-separated pan/tilt/zoom command strings, each sent through
 * a new Client. Each page is a Vertical1Fragment that the inner pager adapter builds from the
 * camera list and a map of player handles, both passed in the launching Intent. Rotation is
 * handled in place: onConfigurationChanged pauses the fragments, keeps their handle map and
 * current page, swaps layouts, then rebuilds listeners and the pager through initLayout and
 * setPager. The field cameraNo is shared state: page selection sets it, and every command string
 * reads it.
 */
package com.norvivio.hdc.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.common.Client;
import com.norvivio.hdc.common.JoystickView;
import com.norvivio.hdc.common.Utils;
import com.norvivio.hdc.data.CameraInfo;
import com.norvivio.hdc.data.Global;
import com.norvivio.hdc.ui.fragment.Vertical1Fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class PtzActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * nvrIp becomes the first field of every command string; onCreate overwrites it with the
     * "nvr_ip" extra before any command can be sent.
     */
    private String mNvrId, mNvrName, nvrIp = "nvr-host.example";



    /**
     * Cameras per pager page; with 1, each camera gets its own page and the page count equals the
     * list size.
     */
    private int mRowCount = 1;


    private AdPagerAdapter adapter;
    private BottomLayoutHandler mBottomLayoutHandler;

    /**
     * Last page index acted on by onPageScrolled; -1 makes the next scroll callback act for
     * whatever page it reports.
     */
    private int mPrevPageScrolled =-1;

    private ArrayList<CameraInfo> mCameraList;
    private int mLastPagerIndex;
    /**
     * mLastType is -1 when no joystick direction has been sent since the last release; mLastSpeed
     * starts at 50 and is set to 200 on release, so it decides whether the next push resends a
     * speed.
     */
    private int mLastType=-1, mLastSpeed=50;
    /**
     * True while the joystick is idle, so a release sends its two commands once rather than on
     * every (0, 0) report.
     */
    private boolean mFinishMove = true;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * mHandleList comes from the Intent; mLastHandlerList is filled from the fragments on
     * rotation, and getItem prefers it when it is set.
     */
    private HashMap<String, Integer> mHandleList, mLastHandlerList;

    private View layout_bottom, layout_bottom_menu;
    private ObjectAnimator translationY;
    /**
     * Set in onPause so onResume only resumes players after a real pause, not on the first start.
     */
    private boolean mIsPause;
    private ViewPager viewpager;
    /**
     * Used only to post the delayed orientation release.
     */
    private Handler mHandler = new Handler();

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Locks the orientation to the one the activity starts in and picks the matching layout;
        // the lock is lifted three seconds later.
        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_ptz_land);
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            // Before Jelly Bean the window flag hides the status bar; later versions use the decor
            // view's system UI flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }else{
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_ptz);
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        mNvrId = getIntent().getStringExtra("nvr_id");
        mNvrName = getIntent().getStringExtra("nvr_name");
        nvrIp = getIntent().getStringExtra("nvr_ip");


        // The starting page, the camera list and the handle map all come from the Intent; a
        // missing "position" extra opens the first page.
        mLastPagerIndex = getIntent().getIntExtra("position", 0);
        mCameraList = getIntent().getParcelableArrayListExtra("camera_infos");
        mHandleList = (HashMap<String, Integer>)getIntent().getSerializableExtra("handle_list");

        // initLayout must run after setContentView, because both it and setPager look up views in
        // the layout chosen above.
        initLayout();
        setPager(mCameraList);

        // After 3000 ms the sensor decides orientation again; a rotation then reaches
        // onConfigurationChanged.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        },3000);
    }

    private void initLayout() {
        TextView textTitle = findViewById(R.id.tv_title);
        if (textTitle != null)
            textTitle.setText(mNvrName);
        // If the current layout has no back button, findViewById returns null and the call throws;
        // the catch lets setup continue.
        try {
            findViewById(R.id.iv_back).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.iv_menu1).setOnClickListener(this);
        findViewById(R.id.iv_menu2).setOnClickListener(this);
        findViewById(R.id.iv_menu3).setOnClickListener(this);
        findViewById(R.id.iv_menu4).setOnClickListener(this);

        // If a layout lacks one of these buttons, the null dereference throws and the catch skips
        // the rest of this block.
        try {
            findViewById(R.id.iv_zoom_up).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_zoom_down).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_focus_up).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_focus_down).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_lu).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_left).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_ld).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_up).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_down).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_ru).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_right).setOnTouchListener(ptzTouchListener);
            findViewById(R.id.iv_rd).setOnTouchListener(ptzTouchListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Joystick moves become direction and speed commands; a failure here is caught so the
            // rest of the layout still initialises.
            JoystickView joystickView = findViewById(R.id.joystickview);
            joystickView.setOnMoveListener(new JoystickView.OnMoveListener() {
                @Override
                public void onMove(int angle, int distance) {
                    int type;

                    // A (0, 0) report is the stick being released; mFinishMove makes the stop (37)
                    // and the speed reset to 200,200 go out only once per gesture. The next push
                    // then sends its direction and speed again.
                    if (angle == 0 && distance == 0) {
                        if (!mFinishMove) {
                            mFinishMove = true;
                            mLastType = -1;
                            mLastSpeed = 200;
                            String message = nvrIp + ",19861," + cameraNo + ",37,-1,-1";
                            SendPtzCommand(message);

                            String message2 = nvrIp + "," + 19861 + "," + cameraNo + ",29,200,200";
                            SendPtzCommand(message2);
                        }
                        return;
                    } else if (distance < 10)
                        return;
                    String message;
                    // Maps the angle to a direction code in 40- and 50-degree bands, for example
                    // angle 45 gives 23 and angle 90 gives 2; angles of 340 or more, and 20 or
                    // less with a nonzero distance, fall to the last branch and give 1.
                    if (angle > 20 && angle < 70) {
                        type = 23; // 우상
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 70 && angle < 110) {
                        type = 2; //위
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 110 && angle < 160) {
                        type = 22; //좌상
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 160 && angle < 200) {
                        type = 0; //좌
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 200 && angle < 250) {
                        type = 24; //좌하
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 250 && angle < 290) {
                        type = 3; //아래
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else if (angle >= 290 && angle < 340) {
                        type = 25; //우하
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    } else {
                        type = 1; //우
                        message = nvrIp + "," + 19861 + "," + cameraNo + "," + type + ",-1,-1";
                    }

                    // Rounds the distance down to a multiple of 10, for example distance 57 gives
                    // speed 50, so small changes don't send new commands.
                    int speed = (distance/10) * 10;
                    // The same direction at the same speed was already sent, so nothing is resent.
                    if (mLastType != -1 && (mLastType == type) && (mLastSpeed == speed))
                        return;

                    String messageSpeed;
                    // A speed command (29 with the speed twice) goes before the direction when the
                    // direction is unchanged or the speed differs. Trace: the first push at
                    // distance 57 after launch gives speed 50, which equals the initial
                    // mLastSpeed, so only the direction goes out; after a release mLastSpeed is
                    // 200, so the next push also resends its speed.
                    if ((mLastType != -1 && (mLastType == type)) ||
                            (mLastSpeed != speed)) {
                        mLastType = type;
                        mLastSpeed = speed;
                        messageSpeed = nvrIp + "," + 19861 + "," + cameraNo + "," + 29 + "," + speed + "," + speed;
                        SendPtzCommand(messageSpeed);

                        SendPtzCommand(message);
                        mFinishMove = false;
                        return;
                    } else {
                        mLastType = type;
                        SendPtzCommand(message);
                        mFinishMove = false;
                        return;
                    }
                }
            }, 80);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In landscape the bottom bar slides down 2 s after setup; any earlier hide message is
        // removed first so only one timer runs.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout_bottom = findViewById(R.id.layout_bottom);
            layout_bottom_menu = findViewById(R.id.layout_bottom_menu);

            if (mBottomLayoutHandler == null)
                mBottomLayoutHandler = new BottomLayoutHandler();
            mBottomLayoutHandler.removeMessages(0);
            mBottomLayoutHandler.sendEmptyMessageDelayed(0, 2000);

        } else {
            // With the menu view cleared, BottomLayoutHandler skips its animation in portrait,
            // even if a handler made in an earlier landscape layout still fires.
            layout_bottom_menu = null;
        }
    }

    /**
     * Toggles the landscape bottom bar: if it is slid down, it snaps back to 0 and a new hide is
     * scheduled in 2 s; if it is showing, it moves down by the menu height at once. Any running
     * slide animation is cancelled first so it can't overwrite the new position.
     */
    public void setBottomMenu(boolean isShow) {
        if (mBottomLayoutHandler == null)
            return;
        mBottomLayoutHandler.removeMessages(0);

        if (layout_bottom.getTranslationY() != 0) {
            if (layout_bottom_menu != null && layout_bottom != null) {
                if (translationY != null && translationY.isRunning())
                    translationY.cancel();
                layout_bottom.bringToFront();
                layout_bottom.setTranslationY(0);
            }
            mBottomLayoutHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            if (layout_bottom_menu != null && layout_bottom != null) {
                if (translationY != null && translationY.isRunning())
                    translationY.cancel();
                layout_bottom.bringToFront();
                layout_bottom.setTranslationY(layout_bottom_menu.getHeight());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_menu1:
                // Capture goes to the fragment of the visible page, looked up by pager index in
                // the adapter's live-fragment map.
                int index = viewpager.getCurrentItem();
                if (adapter != null) {
                    adapter.saveCaptureAll(index);
                }
                break;
            case R.id.iv_menu2:
                // Requests the other orientation; the resulting configuration change rebuilds the
                // screen, and the sensor takes over again 3 s later.
                if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case R.id.iv_menu4:
                startActivity(new Intent(this, CaptureListActivity.class));
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Order matters: fragments are told of the change and paused before the views are
        // replaced, and their handle map and the current page are saved here because setPager
        // builds a new adapter that reads them.
        super.onConfigurationChanged(newConfig);
        mOrientation = newConfig.orientation;
        adapter.isOrientationChange();
        mLastHandlerList = adapter.pausePlayer();
        mLastPagerIndex = viewpager.getCurrentItem();

        // The new layout and its system UI flags are applied before initLayout, which looks up
        // views in it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_ptz_land);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }else{
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            setContentView(R.layout.activity_ptz);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }else{
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // Rebuilds listeners and the pager on the new views, then releases the orientation lock 3
        // s later as onCreate does.
        initLayout();
        setPager(mCameraList);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        },3000);
    }

    /**
     * An empty or null list leaves the pager without an adapter, so the adapter-based menu actions
     * and lifecycle calls do nothing.
     */
    private void setPager(ArrayList<CameraInfo> items) {
        if (items == null || items.size() == 0)
            return;

        final ArrayList<ImageView> mDotList = new ArrayList<>();
        viewpager = findViewById(R.id.viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times per swipe; comparing with mPrevPageScrolled
                // makes the global index update and play notification run once per page change.
                if(mPrevPageScrolled !=pos) {
                    Log.d("CCTV ", "onPageScrolled pos=" + pos);
                    mPrevPageScrolled =pos;
                    Global.getInstance().mSelectedPtzIndex=pos;
                    adapter.onCctvPlayerPostPlay(pos);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mDotList.size(); i++) {
                    ImageView dot = mDotList.get(i);
                    if (i == position) {
                        dot.setImageResource(R.drawable.circle_on);
                    } else {
                        dot.setImageResource(R.drawable.circle_off);
                    }
                }
                // Keeps cameraNo in step with the visible page; an out-of-range position is
                // ignored and the previous camera number stays.
                try {
                    cameraNo = mCameraList.get(position).getCamNo();
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A new adapter is created on every call, so after rotation the fragments are built again
        // from getItem with the saved handles.
        adapter = new AdPagerAdapter(this, items);
        viewpager.setAdapter(adapter);

        // Keeps every page alive, so the adapter's live-fragment map holds all pages and
        // pausePlayer, resumePlayer and isOrientationChange reach each one.
        viewpager.setOffscreenPageLimit(items.size());
        // Page 0 is the pager's default, so only a nonzero saved index needs setting.
        if(mLastPagerIndex!=0) {
            viewpager.setCurrentItem(mLastPagerIndex);
        }

        try {
            // Sets the camera for commands to the starting page, since onPageSelected may not fire
            // for the initial page.
            cameraNo = mCameraList.get(mLastPagerIndex).getCamNo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout layout_dots = findViewById(R.id.layout_dots);
        layout_dots.removeAllViews();

        mDotList.clear();
        int pageCount;
        // Ceiling division: 5 cameras with 4 per page give 5 / 4 + 1 = 2 pages; with one per page,
        // 5 cameras give 5 pages.
        if (items.size() % mRowCount == 0)
            pageCount = items.size() / mRowCount;
        else
            pageCount = items.size() / mRowCount + 1;

        // A single page gets no indicator dots.
        if (pageCount <= 1)
            return;
        for (int i = 0; i < pageCount; i++) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    Utils.getDpToPix(this, 13), // Width
                    Utils.getDpToPix(this, 13) // Height
            );

            if (i != 0)
                p.leftMargin = Utils.getDpToPix(this, 7);
            img.setLayoutParams(p);
            // The dot for the starting page is drawn on; onPageSelected switches dots after that.
            if (i == mLastPagerIndex) {
                img.setImageResource(R.drawable.circle_on);
            } else {
                img.setImageResource(R.drawable.circle_off);
            }
            mDotList.add(img);
            layout_dots.addView(img);
        }
        // The saved index is used once, so a later setPager call starts at page 0 unless
        // onConfigurationChanged saves a new one.
        mLastPagerIndex = 0;
    }

    /**
     * Builds one Vertical1Fragment per page and records live fragments by position so the activity
     * can pause, resume, capture or notify them.
     */
    public class AdPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<CameraInfo> mItems;
        private final SparseArray<Fragment> mFragments = new SparseArray<>();

        public AdPagerAdapter(Activity act, ArrayList<CameraInfo> items) {
            super(getSupportFragmentManager());
            mItems = items;
        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as changed on a data-set change
         * and rebuild it.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * The map is filled here and emptied in destroyItem, so it only holds fragments the pager
         * currently keeps.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns the list size for one camera per page, otherwise the ceiling of size over
         * mRowCount, and 0 when the list is null.
         */
        @Override
        public int getCount() {
            if (mRowCount == 1) {
                return mItems != null ? mItems.size() : 0;
            }
            int result = 0;
            if (mItems != null) {
                if (mItems.size() % mRowCount == 0)
                    result = mItems.size() / mRowCount;
                else
                    result = mItems.size() / mRowCount + 1;
            }
            return result;
        }

        @Override
        public Fragment getItem(int position) {
            // Collects mRowCount cameras starting at position times mRowCount; an index past the
            // end throws, is caught, and adds null, so the last page is padded with nulls.
            ArrayList<CameraInfo> items = new ArrayList<>();
            for (int i = mRowCount * position; i < (position + 1) * mRowCount; i++) {
                CameraInfo ci = null;
                try {
                    ci = mItems.get(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                items.add(ci);
            }

            Fragment cctv = new Vertical1Fragment();
            Bundle bundle = new Bundle();
            bundle.putInt("total_count", mRowCount);
            bundle.putInt("position", position);
            bundle.putInt("orientation", mOrientation);
            bundle.putString("nvr_id", mNvrId);
            bundle.putString("title", mNvrName);
            bundle.putInt("ptz", 1);
            bundle.putParcelableArrayList("camera_infos", items);
            // After rotation the saved handles are passed only if they contain this page's first
            // stream; a missing key unboxes null, which throws and leaves id at -100, so no
            // handles are passed.
            if (mLastHandlerList != null) {
                int id = -100;
                try {
                    id = mLastHandlerList.get(items.get(0).getStream1());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (id != -100) {
                    bundle.putSerializable("handles", mLastHandlerList);
                }
            } else if (mHandleList != null) bundle.putSerializable("handles", mHandleList);
            cctv.setArguments(bundle);
            return cctv;
        }

        /**
         * Tells each live fragment whether it is the page being scrolled to, so players can act on
         * visibility.
         */
        void onCctvPlayerPostPlay(final int position) {
            for (int i = 0; i < mFragments.size(); i++) {
                final int id = mFragments.keyAt(i);
                Fragment frag = mFragments.get(id);
                if(position==i) {
                    if(frag instanceof Vertical1Fragment) {
                        ((Vertical1Fragment) frag).onCctvPlayerPostPlay(true, i);
                    }
                } else {
                    if(frag instanceof Vertical1Fragment) {
                        ((Vertical1Fragment) frag).onCctvPlayerPostPlay(false, i);
                    }
                }
            }
        }

        /**
         * Does nothing if the page has no live fragment or it is not a Vertical1Fragment.
         */
        public void saveCaptureAll(int position) {
            Fragment frag = mFragments.get(position);
            if (frag instanceof Vertical1Fragment) {
                ((Vertical1Fragment) frag).saveCaptureAll();
            }
        }

        /**
         * Pauses each live fragment and merges the handle maps they return; later fragments
         * overwrite earlier ones on duplicate keys.
         */
        public HashMap<String, Integer> pausePlayer() {
            HashMap<String, Integer> handleList = new HashMap<>();
            for (int i = 0; i < mFragments.size(); i++) {
                final int id = mFragments.keyAt(i);
                Fragment frag = mFragments.get(id);
                if (frag instanceof Vertical1Fragment)
                    handleList.putAll(((Vertical1Fragment) frag).pausePlayer());
            }
            return handleList;
        }

        /**
         * Resumes each live fragment; called from onResume after a pause.
         */
        public void resumePlayer() {
            for (int i = 0; i < mFragments.size(); i++) {
                final int id = mFragments.keyAt(i);
                Fragment frag = mFragments.get(id);
                if (frag instanceof Vertical1Fragment)
                    ((Vertical1Fragment) frag).resumePlayer();
            }
        }

        /**
         * Notifies each live fragment; used both before rotation and on finish.
         */
        public void isOrientationChange() {
            for (int i = 0; i < mFragments.size(); i++) {
                final int id = mFragments.keyAt(i);
                Fragment frag = mFragments.get(id);
                if (frag instanceof Vertical1Fragment)
                    ((Vertical1Fragment) frag).isOrientationChange();
            }
        }
    }

    /**
     * Handles the press-and-hold buttons: press sends the code for that button, release sends a
     * code for its group.
     */
    private final View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index so multi-touch events map to the same cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    if (v.getId() == R.id.iv_down) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 3 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_up) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 2 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_left) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 0 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_right) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 1 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_lu) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 22 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_ld) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 24 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_ru) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 23 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_rd) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 25 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_zoom_up) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 4 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_zoom_down) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 5 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_focus_up) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 6 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_focus_down) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 7 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    break;
                // Lifting the finger, moving outside or a cancelled gesture all count as release:
                // direction pads send 37, zoom buttons send 11, focus buttons send 10.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    if (v.getId() == R.id.iv_down ||
                            v.getId() == R.id.iv_up ||
                            v.getId() == R.id.iv_left ||
                            v.getId() == R.id.iv_right ||
                            v.getId() == R.id.iv_lu ||
                            v.getId() == R.id.iv_ld ||
                            v.getId() == R.id.iv_ru ||
                            v.getId() == R.id.iv_rd) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 37 + ",-1,-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_zoom_up ||
                            v.getId() == R.id.iv_zoom_down) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 11 + ",-1";
                        SendPtzCommand(message);
                    }
                    else if (v.getId() == R.id.iv_focus_up ||
                            v.getId() == R.id.iv_focus_down) {
                        String message = nvrIp + "," + 19861 + "," + cameraNo + "," + 10 + ",-1";
                        SendPtzCommand(message);
                    }
                    break;
            }
            // Returning true consumes the press, which is needed to get the matching up or cancel
            // event.
            return true;
        }
    };

    /**
     * Camera number placed in every command; "1" until a page sets it.
     */
    private String cameraNo = "1";
    /**
     * The connection goes to the relay host from preferences on port 19861, while the recorder
     * address travels inside the message text. Each call makes a new Client and executes it.
     */
    public void SendPtzCommand(String sendCmd) {
        // 값 쓰기 실행
        Client writeClient = new Client(SuhoConfig.Prefs.getPtzRelayHost(this), 19861, sendCmd, null);
        writeClient.execute();
    }


    /**
     * Returned handles are dropped here; resume is done through the fragments themselves.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.pausePlayer();
        mIsPause = true;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first start, when there was no pause.
        if (mIsPause) {
            mIsPause = false;
            if (adapter != null)
                adapter.resumePlayer();

            // Resets scroll tracking so the next scroll callback notifies the visible page again.
            mPrevPageScrolled=-1;

            // System UI flags can reset while paused, so the fullscreen state for the current
            // orientation is applied again.
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    );
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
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
     * Hides the landscape bottom bar when its delayed message arrives; created on the main thread
     * in initLayout, so it runs there.
     */
    @SuppressLint("HandlerLeak")
    private class BottomLayoutHandler extends Handler {
        public BottomLayoutHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (layout_bottom_menu != null && layout_bottom != null) {
                // Slides the bar from 0 to the menu height over 300 ms and keeps the animator so
                // setBottomMenu can cancel it.
                translationY = ObjectAnimator.ofFloat(layout_bottom, "translationY", 0, layout_bottom_menu.getHeight());
                translationY.setDuration(300);
                translationY.start();
            }
        }
    }

    /**
     * Notifies the fragments and clears the global selected index, which onPageScrolled sets while
     * this screen is open.
     */
    @Override
    public void finish() {
        if (adapter != null)
            adapter.isOrientationChange();

        Global.getInstance().mSelectedPtzIndex=-1;
        super.finish();
    }
}
