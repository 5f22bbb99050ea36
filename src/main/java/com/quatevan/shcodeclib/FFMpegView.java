/*
 * Plays a stream or file through native FFMpeg calls keyed by an integer handle, and draws the
 * decoded frames on this SurfaceView. open() gets the handle, retrying until a timeout.
 * startPlayback() starts three worker threads: a read thread that pulls data into a native buffer,
 * a video thread that fetches frames into a bitmap and draws them scaled to the zoomed size, and
 * an audio thread that pulls audio data. stopPlayback() and close() end and join those threads.
 * The threads share mRun, surfaceDone, ffHandle and the size fields, and send events to a
 * listener. Pinch and drag gestures resize the view and move it inside the bounds taken at first
 * layout.
 */
package com.quatevan.shcodeclib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FFMpegView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * When true, open() leaves its retry loop before calling openFile, so it returns the handle as
     * close() left it.
     */
    public boolean test_flag = false;
    /**
     * How long, in milliseconds, open() keeps retrying openFile. With a one-second pause after
     * each failure, this allows about eleven attempts.
     */
    public int CONNECTION_TIMEOUT = 11000;

    /**
     * Display modes read only by destRect. SIZE_FULLSCREEN is the default set in init().
     */
    public static final int SIZE_STANDARD             = 1;
    public static final int SIZE_BEST_FIT             = 4;
    public static final int SIZE_FULLSCREEN           = 8;

    /**
     * Overlay positions as bit masks: bit value 1 selects the top edge and bit value 8 the left
     * edge. For example UPPER_LEFT is 9 = 8|1, while LOWER_RIGHT (6) has neither bit and so means
     * bottom and right.
     */
    public static final int POSITION_UPPER_LEFT       = 9;
    public static final int POSITION_UPPER_RIGHT      = 3;
    public static final int POSITION_LOWER_LEFT       = 12;
    public static final int POSITION_LOWER_RIGHT      = 6;
    /* variables */
    private int     ffHandle = -1;
    private FFMpegReadThread readThread = null;
    private FFMpegVideoThread videoThread = null;
    private FFMpegAudioThread audioThread = null;
    private boolean         bCgiMode;
    private boolean         showFps = false;
    /**
     * Loop condition for all three worker threads. Only startPlayback and stopPlayback change it;
     * the stop path clears it before interrupting the threads.
     */
    private volatile boolean mRun = false;
    /**
     * Gates drawing in the video loop and audio pulling. surfaceChanged, setEnable(true) and open
     * set it; surfaceDestroyed, setEnable(false) and stopPlayback clear it.
     */
    private boolean         surfaceDone = false;
    private FFMpegView      mThisView = null;
    private SurfaceHolder  mSurfaceHolder = null;
    /**
     * Makes onCctvPlayerPostPlay fire once per playback. stopPlayback and both close methods reset
     * it.
     */
    private boolean         mNotifyPostPlay = false;

    /* helpers */
    private Paint           overlayPaint;
    private int             overlayTextColor;
    private int             overlayBackgroundColor;
    private int             ovlPos;
    /**
     * Target draw size. The video loop overwrites it on every pass with fWidth and fHeight times
     * scale, so values from setSurfaceSize last only until that point.
     */
    private int             dispWidth;
    private int             dispHeight;

    private int             displayMode;

    private Context         cont;
    private CctvPlayerEventListener cctvPlayerEventListener;

    /**
     * Unscaled view size, captured in onLayout while both values are still 0. It is the base that
     * zoom multiplies.
     */
    public float fWidth = 0;
    public float fHeight = 0;
    private ScaleGestureDetector SGD;
    /**
     * Current zoom factor, kept between minScale and maxScale by the pinch handler and reset to
     * minScale by a double tap.
     */
    public float scale = 1.f;
    public float minScale = 1.f;
    public float maxScale = 4.f;
    public String url = null;
    /**
     * Handler bound to the looper of the thread that builds the view. Error events reach the
     * listener through it, while post-play and playtime events are called directly on the video
     * thread.
     */
    final Handler handler = new Handler();

    public void setCctvEventListener(CctvPlayerEventListener listener) {
        cctvPlayerEventListener = listener;
    }
    /**
     * Raises mDoCapture and polls every 30 ms until the video thread copies the next frame it
     * draws and clears the flag. It then returns that copy. The calling thread stays blocked until
     * a frame is drawn, however long that takes.
     */
    public Bitmap getBmNow() {
        mDoCapture = true;
        do {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        } while(mDoCapture);
        return bmStillCapture;
    }
    public void moveCenterDimension(View view) {
        Log.e("moveCenterDimension: ",String.format(" moveCenterDimension scale:%f",scale));
        // Moves the view's top-left corner at once to half of the right and bottom bounds recorded
        // at first layout.
        view.animate().x(right/2).y(bottom/2).setDuration(0).start();
    }

    /**
     * Keeps the view covering the bounds from the first layout. The left edge may not lie right of
     * left, the right edge may not lie left of right, and likewise vertically. Example: width
     * 2000, right 1000 and x -1200 give x + width = 800 < 1000, so x becomes -1000.
     */
    public void checkDimension(View view) {
        if (view.getX() > left) {
            view.animate().x(left).y(view.getY()).setDuration(0).start();
        }
        if(view.getWidth() + view.getX() < right) {
            view.animate().x(right - view.getWidth()).y(view.getY()).setDuration(0).start();
        }
        if (view.getY() > top) {
            view.animate().x(view.getX()).y(top).setDuration(0).start();
        }
        if(view.getHeight() + view.getY() < bottom) {
            view.animate().x(view.getX()).y(bottom - view.getHeight()).setDuration(0).start();
        }
    }

    /**
     * Both constructors run init() first and then record this view for the listener callbacks made
     * by the video thread.
     */
    public FFMpegView(Context context) {
        super(context);
        init(context);
        mThisView = this;
    }

    public FFMpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        mThisView = this;
    }

    /**
     * Surface readiness is taken from surfaceChanged instead, which also supplies the size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    public FFMpegReadThread getReadThread() {
        return readThread;
    }

    public FFMpegVideoThread getVideoThread() {
        return videoThread;
    }

    public FFMpegAudioThread getAudioThread() {
        return audioThread;
    }

    /**
     * Builds the three threads without starting them; startPlayback starts them. The video thread
     * constructor also stores the holder in mSurfaceHolder and sets its RGB_565 format.
     */
    private void init(Context context) {
        Log.i("cctv","FFMPEG FFMpegView init ffHandle="+ffHandle);
        cont = context;
        /* initialize parent */
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        readThread = new FFMpegReadThread();
        videoThread = new FFMpegVideoThread(holder, context);
        audioThread = new FFMpegAudioThread();

        /* make sure we get key events */
        setFocusable(true);

        /* initialize overlay paint */
        overlayPaint = new Paint();
        overlayPaint.setTextAlign(Paint.Align.LEFT);
        // makeFpsOverlay later sets this shared paint to size 24, so this value holds only until
        // the first fps overlay is made.
        overlayPaint.setTextSize(12);
        overlayPaint.setTypeface(Typeface.DEFAULT);
        overlayTextColor = Color.WHITE;
        overlayBackgroundColor = Color.TRANSPARENT;
        ovlPos = POSITION_LOWER_RIGHT;
        displayMode = SIZE_FULLSCREEN;
        // Before the first layout the view reports zero size here. The real size arrives through
        // surfaceChanged and onLayout.
        dispWidth = getWidth();
        dispHeight = getHeight();


        SGD = new ScaleGestureDetector(context,new ScaleListener());
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * Feeds touch events from outside into the scale detector, which drives ScaleListener.
     */
    public void SetSGDEvent(MotionEvent v) {
        SGD.onTouchEvent(v);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the running zoom by this gesture step and clamps it. Example: scale 3
            // times factor 1.5 gives 4.5, which is clamped to maxScale 4, so fWidth 1000 becomes a
            // width of 4000.
            scale *=detector.getScaleFactor();
            scale = Math.max(minScale, Math.min(scale, maxScale));
            int viewX = (int)getX();
            int viewY = (int)getY();
            int width = (int)(fWidth * scale);
            int height = (int)(fHeight * scale);
            FrameLayout.LayoutParams paraP = new FrameLayout.LayoutParams(width,height);
            Log.e("onScale: ",String.format("scale:%f,view(%d,%d,%d,%d) detctor(%d,%d) l t r b (%d,%d,%d,%d)",scale,viewX,viewY,getWidth(),getHeight(),(int)detector.getFocusX(),(int)detector.getFocusY(),left,top,right,bottom));
            // Replaces the layout params with the zoomed size, then pulls the view back so it
            // still covers the original bounds.
            setLayoutParams(paraP);
            checkDimension(FFMpegView.this);
            return true;
        }
    }

    /**
     * Pan limits from the first onLayout call. checkDimension and moveCenterDimension compare view
     * positions against them.
     */
    int left,top,right,bottom;

    /**
     * Set to false as soon as more than one pointer is seen, and back to true on a single-pointer
     * ACTION_UP. It starts false, so the first gesture can neither drag nor double-tap until one
     * finger has been lifted.
     */
    public boolean isSingleTouch;
    /**
     * Touch handler: a single finger drags the view, and a second tap within 500 ms resets the
     * zoom.
     */
    private class MyTouchListeners implements OnTouchListener {
        float dX, dY;
        private long m_lastClickTime = -1;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            SGD.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                isSingleTouch = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isSingleTouch = true;
            }

            // Uses the unmasked action, so pointer down and up events take the default branch.
            switch (event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    // Offset between the view and the finger, so the view keeps the point where it
                    // was grabbed while dragging.
                    dX = getX() - event.getRawX();
                    dY = getY() - event.getRawY();
                    if (isSingleTouch) {
                        /* a second tap within 500 ms resets the zoom */
                        if (m_lastClickTime != -1 && System.currentTimeMillis() - m_lastClickTime < 500) {
                            // At zoom 1 there is nothing to reset. m_lastClickTime is kept, so a
                            // third tap still counts from the first one.
                            if (scale == 1.f) return false;
                            scale = minScale;
                            m_lastClickTime = -1;
                            int width = (int) (fWidth * scale);
                            int height = (int) (fHeight * scale);
                            FrameLayout.LayoutParams paraP = new FrameLayout.LayoutParams(width, height);
                            Log.e("onGlobalLayout: ", width + " " + height);
                            setLayoutParams(paraP);
                            checkDimension(FFMpegView.this);
                            return true;
                        } else {
                            m_lastClickTime = System.currentTimeMillis();
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isSingleTouch) {
                        // Moves the view at once to the finger plus the grab offset, then clamps
                        // it to the bounds.
                        animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).start();
                        checkDimension(FFMpegView.this);
                    }
                    break;
                default:
                    return true;
            }
            return true;
        }
    }
    @Override
    protected void onLayout (boolean changed,
    int l, int t, int rt, int b)
    {
        super.onLayout(changed,l,t,rt,b);
        // The capture runs only while both sizes are still 0. Later layouts caused by zooming
        // therefore do not change the base size or the bounds.
        if (fWidth == 0 && fHeight == 0) {
            fWidth = getWidth();
            fHeight = getHeight();
            left = l; right = rt; top = t; bottom = b;
        }
    }
    /* start playing the video */
    public synchronized void startPlayback() {
        Log.i("cctv","FFMPEG FFMpegView startPlayback ffHandle="+ffHandle);
        if (mRun) return;
        mRun = true;

        if (readThread != null && readThread.getState() == Thread.State.TERMINATED) {
            readThread = new FFMpegReadThread();
            readThread.start();
        } else if (readThread.getState() == Thread.State.NEW) {
            readThread.start();
        }

        if (videoThread != null && videoThread.getState() == Thread.State.TERMINATED) {
            // Building a new video thread stores the holder again through its constructor. Without
            // a holder, the view's own holder is fetched and this callback registered again.
            if (mSurfaceHolder != null)
                videoThread = new FFMpegVideoThread(mSurfaceHolder, cont);
            else {
                SurfaceHolder holder = getHolder();
                holder.addCallback(this);
                videoThread = new FFMpegVideoThread(holder, cont);
            }
            videoThread.start();
        } else {
            if (videoThread != null && videoThread.getState() == Thread.State.NEW) {
                videoThread.start();
            }
        }

        if (audioThread != null && audioThread.getState() == Thread.State.TERMINATED) {
            audioThread = new FFMpegAudioThread();
            audioThread.start();
        }else {
            if (audioThread != null  && audioThread.getState() == Thread.State.NEW) {
                audioThread.start();
            }
        }
    }

    /* stop playing the video */
    public synchronized void stopPlayback() {
        Log.i("cctv","FFMPEG FFMpegView start stopPlayback="+ffHandle);
        if (!mRun)
            return;

        mRun = false;
        mNotifyPostPlay = false;
        // After a stop, drawing stays off until surfaceChanged, setEnable(true) or open sets the
        // flag again.
        surfaceDone = false;

        try {readThread.interrupt();} catch (Throwable th) {}
        try {videoThread.interrupt();} catch (Throwable th) {}
        try {audioThread.interrupt();} catch (Throwable th) {}

        try {readThread.join();} catch (Throwable th) {th.printStackTrace();}
        try {videoThread.join();} catch (Throwable th) {th.printStackTrace();}
        try {audioThread.join();} catch (Throwable th) {th.printStackTrace();}

        Log.i("cctv","FFMPEG FFMpegView end stopPlayback="+ffHandle);
    }


    /**
     * Passes the current handle to the native MP4 call and returns its result unchanged.
     */
    public int OpenMP4(String filepath) {
        return FFMpeg.openMP4(ffHandle, filepath);
    }


    public void CloseMP4() {
        FFMpeg.closeMP4(ffHandle);
    }

    /**
     * Any size set here is overwritten on the video thread's next pass by the zoom-based size.
     */
    public void setSurfaceSize(int w , int h) {
        videoThread.setSurfaceSize(w,h);
    }


    public class FFMpegVideoThread extends Thread {
        /**
         * frameCounter counts the frames drawn since start, the beginning of the current
         * one-second fps window.
         */
        private int frameCounter = 0;
        private long start = 0;
        /**
         * Most recent fps overlay bitmap, rebuilt about once a second while showFps is on.
         */
        private Bitmap ovl;


        /**
         * Sets the outer mSurfaceHolder as a side effect. RGB_565 matches the config of the frame
         * bitmaps.
         */
        public FFMpegVideoThread(SurfaceHolder surfaceHolder, Context context) {
            mSurfaceHolder = surfaceHolder;
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
        }
        /**
         * Gives the rectangle used only to place the fps overlay; the frame itself is drawn at 0,0
         * scaled to dispWidth x dispHeight. Example with display 1000x800 and frame 640x480:
         * STANDARD centers at native size, giving (180,160,820,640). BEST_FIT uses aspect 1.333,
         * so the width is 1000 and the height 750 (no more than 800), giving (0,25,1000,775).
         * FULLSCREEN reaches 12 px past the bottom, and any other mode returns null.
         */
        private Rect destRect(int bmw, int bmh) {
            if (displayMode ==  SIZE_STANDARD) {
                int tempx;
                int tempy;
                tempx = (dispWidth / 2) - (bmw / 2);
                tempy = (dispHeight / 2) - (bmh / 2);
                return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
            } else if (displayMode == SIZE_BEST_FIT) {
                float bmasp = (float) bmw / (float) bmh;
                bmw = dispWidth;
                bmh = (int) (dispWidth / bmasp);
                if (bmh > dispHeight) {
                    bmh = dispHeight;
                    bmw = (int) (dispHeight * bmasp);
                }
                int tempx = (dispWidth / 2) - (bmw / 2);
                int tempy = (dispHeight / 2) - (bmh / 2);
                return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
            } else if (displayMode == SIZE_FULLSCREEN ) {
                return new Rect(0, 0, dispWidth, dispHeight + 12);
            }
            return null;
        }

        public void setSurfaceSize(int width, int height) {
            // Takes the same lock the draw block holds, so the size does not change halfway
            // through drawing one frame.
            synchronized (mSurfaceHolder) {
                dispWidth = width;
                dispHeight = height;
            }
        }


        /**
         * Measures the text at size 24 and makes a bitmap 2 px larger than its bounds. It fills
         * the background, then draws the text centered vertically with baseline height/2 - (ascent
         * + descent)/2 + 1. This leaves the shared paint set to the text color and size 24.
         */
        private Bitmap makeFpsOverlay(Paint p, String text) {
            Rect b = new Rect();
            p.setTextSize(24);
            p.getTextBounds(text, 0, text.length(), b);
            int bwidth  = b.width()+2;
            int bheight = b.height()+2;
            Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            p.setColor(overlayBackgroundColor);
            c.drawRect(0, 0, bwidth, bheight, p);
            p.setColor(overlayTextColor);
            c.drawText(text, -b.left+1,
                    (bheight/2)-((p.ascent()+ p.descent())/2)+1, p);
            return bm;
        }

        @SuppressLint("SuspiciousIndentation")
        @Override
        public void run() {
            // Kept for the end log, since close() may have set ffHandle to -1 by then.
            int startHandle = ffHandle;
            if (ffHandle <= 1 ) Log.i("cctv","FFMPEG FFMpegVideoThread Start h="+ffHandle);
            start = System.currentTimeMillis ();
            long fStart = start;
            Canvas c = null;
            PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
            String playTime = "", playTimeOld = "";

            // Allocates the frame bitmap early when the native size is already known. Sizes of 1
            // or less leave it null for the loop to create later.
            if (ffHandle >= 0) {
                int videoWidth = FFMpeg.getVideoWidth(ffHandle);
                int videoHeight = FFMpeg.getVideoHeight(ffHandle);
                if (videoWidth > 1 && videoHeight > 1) {
                    bmNow = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
                } else {
                    bmNow = null;
                }
            } else {
                bmNow = null;
            }

            Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int vf = 0;
            int vret = 0;
            // state is -1 until the first poll. Polling stops once it reads 1, and a value of 3
            // ends this loop.
            int state = -1;
            // sleep carries the delay worked out while drawing to the pause at the end of each
            // pass.
            long sleep =0, fTime =0;
            // fpsChk is the last measured rate, used as the pacing target; 0 means 30. It is
            // updated only while showFps is on.
            int fpsChk = 0;
            while(mRun) {
                /* poll the connection state once a second until connected */
                if (System.currentTimeMillis() - fStart > 1000) {
                    fStart = System.currentTimeMillis ();
                    if (ffHandle >= 0 && state != 1) {
                        state = FFMpeg.getConnectStatus(ffHandle);
                        // The break ends only this thread; mRun stays true, so the read and audio
                        // threads keep running.
                        if ( state == 3 ) {
                            Log.i("cctv","FFMPEG Open Timeout error**********  h="+ffHandle);
                            handler.post(new Runnable() {
                                public void run() {
                                    cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(CctvPlayerException.ERRCODE_OPEN_FILE)); }
                            });
                            break;
                        }
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    Log.i("cctv","FFMPEG isInterrupted() **********  h="+ffHandle);
                    break;
                }
                if (!surfaceDone) {
                    /* without a surface, cgi frames are still consumed at about 30 fps */
                    if (mRun) {
                        fTime = System.currentTimeMillis();
                        if (bCgiMode) {
                            // In CGI mode frames are still pulled into bmNow, which may be null
                            // here, so the native side keeps moving.
                            FFMpeg.getVideoData(ffHandle, bmNow);
                        }
                        // Aims at about 30 passes a second. Example: an 8 ms fetch gives 33 - 8 -
                        // 5 = 20 ms of sleep, and anything below 0 becomes 0.
                        sleep = 33 - (System.currentTimeMillis() - fTime) - 5;
                        if (sleep < 0) {
                            sleep = 0;
                        }
                        try { Thread.sleep(sleep); } catch (Throwable e) { }
                    }
                    c = null;
                    continue;
                }
                if (mSurfaceHolder == null) {
                    c = null;
                    try { Thread.sleep(10); } catch(Exception e) { }
                    continue;
                }

                if (ffHandle < 0 && mRun) {
                    c = null;
                    Log.i("cctv","FFMPEG not initialized ffHandle ="+ffHandle);
                    try { Thread.sleep(1000); } catch(Throwable e) { }
                    continue;
                }
                // Recomputed on every pass from the base size and zoom, so a frame is always
                // scaled to the view's zoomed size.
                dispWidth = (int) (fWidth * scale);
                dispHeight = (int) (fHeight * scale);
                // Creates the bitmap once the native size is known. A 1x1 size sends post-play
                // once and keeps polling every 10 ms without drawing; a zero size waits 5 ms.
                if (bmNow == null && mRun) {
                    if (bCgiMode) {
                        vf = FFMpeg.getVideoData(ffHandle, bmNow);
                    } else {
                        vf = 0;
                    }
                    int videoWidth = FFMpeg.getVideoWidth(ffHandle);
                    int videoHeight = FFMpeg.getVideoHeight(ffHandle);
                    if (videoWidth > 0 && videoHeight > 0) {
                        if (videoWidth == 1 && videoHeight == 1 && mThisView != null) {
                            if (!mNotifyPostPlay) {
                                cctvPlayerEventListener.onCctvPlayerPostPlay(mThisView);
                            }
                            mNotifyPostPlay = true;
                            try { Thread.sleep(10); } catch(Throwable e) { }
                            continue;
                        } else if (videoWidth > 1 && videoHeight > 1 && mThisView != null) {
                            if (!mNotifyPostPlay)
                                cctvPlayerEventListener.onCctvPlayerPostPlay(mThisView);
                            mNotifyPostPlay = true;
                            bmNow = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
                            // vret = 1 makes the next block use this pass's vf instead of fetching
                            // again. Outside CGI mode vf is 0, so this pass draws nothing and
                            // sleeps 30 ms.
                            vret = 1;
                        }
                    } else {
                        bmNow = null;
                        try { Thread.sleep(5); } catch(Throwable e) { }
                        continue;
                    }
                } else {
                    vf = 0;
                }

                try {
                    fTime = System.currentTimeMillis ();
                    if (vret == 0)
                        vf = FFMpeg.getVideoData(ffHandle, bmNow);
                    vret = 0;

                    // No frame this pass. An open-file error is posted to the listener again on
                    // every pass that returns it, each about 30 ms apart.
                    if (vf <= 0 && mRun) {
                        if (vf < 0)
                            Log.i("cctv","FFMPEG getVideoData ffHandle ="+ffHandle+" err: "+vf);
                        if (vf == FFMpeg.Error_Can_Not_Open_File) {
                            try {
                                handler.post(new Runnable() {
                                    public void run() {
                                        cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(CctvPlayerException.ERRCODE_OPEN_FILE));
                                    }
                                });
                            } catch (Throwable e) {
                            }
                        }
                        Thread.sleep(30);
                        continue;
                    }

                    /* report the playtime of cgi play when it changes */
                    if (vf > 0 && mRun && bCgiMode) {
                        playTime = FFMpeg.getPlayTime(ffHandle);
                        // Only the first 19 characters are compared, so a change past them alone
                        // sends no event. The full string is passed on.
                        if (playTime != null && playTime.length() > 19 && vf > 0) {
                            String playTimeNew = playTime.substring(0, 19);
                            if (playTimeNew.compareTo(playTimeOld) != 0) {
                                playTimeOld = playTimeNew;
                                cctvPlayerEventListener.onCctvPlayerPlaytime(mThisView, playTime);
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        handler.post(new Runnable() {
                            public void run() { Log.i("cctv", "FFMPEG Exception=" + th.getMessage());
                            } });
                    } catch (Throwable e) {
                    }
                }

                try {
                    if (vf > 0) {
                        // Guards the scaling step below against a zero-size bitmap or display,
                        // retrying after 30 ms.
                        if (bmNow.getWidth() == 0 || bmNow.getHeight() == 0 || dispWidth == 0 || dispHeight == 0) {
                            Log.i("cctv","FFMpegView bmNow ERROR " + bmNow.getWidth() + "x" + bmNow.getHeight() + "dp:" + dispWidth + "x" + dispHeight);
                            Thread.sleep(30);
                            continue;
                        }
                        // The capture copies the raw frame before drawing. Clearing the flag
                        // releases getBmNow.
                        if (mDoCapture) {
                            bmStillCapture = bmNow.copy(Bitmap.Config.RGB_565,true );
                            mDoCapture = false;
                        }
                        // lockCanvas can return null; then nothing is drawn and the finally block
                        // skips the unlock.
                        c = mSurfaceHolder.lockCanvas();
                        if (c != null) {
                            synchronized (mSurfaceHolder) {
                                Rect r = destRect(bmNow.getWidth(), bmNow.getHeight());
                                frameCounter++;
                                // A new scaled bitmap is made on every frame, unfiltered, at the
                                // zoomed size.
                                Bitmap bmScale = Bitmap.createScaledBitmap (bmNow,dispWidth, dispHeight, false);
                                c.drawBitmap(bmScale, 0, 0, null);
                                // Pacing from the time spent since the fetch. If that is under 30
                                // ms, sleep = 1000/fpsChk - elapsed - 5, capped at 30 and floored
                                // at 0. Example: fpsChk 25 and 12 ms give 40 - 12 - 5 = 23; fpsChk
                                // 15 gives 66 - 17 = 49, which becomes 30. Slower or negative
                                // times give 1.
                                sleep = System.currentTimeMillis() - fTime;
                                if (sleep < 30 && sleep >= 0 ) {
                                    if (fpsChk == 0 ) fpsChk =30;
                                    sleep = (1000/fpsChk) - sleep - 5;
                                    if( sleep >= 33)  { sleep = 30;
                                    } else if (sleep <= 0) {
                                        sleep = 0;
                                    }
                                }
                                else {
                                    sleep = 1;
                                }
                                if (showFps) {
                                    // Once a second the fps text is rebuilt, fpsChk takes the
                                    // count just measured, and the window restarts.
                                    if ((System.currentTimeMillis() - start) >= 1000) {
                                        String fps = String.valueOf(frameCounter) + " fps " + bmNow.getWidth() + "x" + bmNow.getHeight() + " " + sleep;
                                        fpsChk = frameCounter;
                                        frameCounter = 0;
                                        start = System.currentTimeMillis();
                                        ovl = makeFpsOverlay(overlayPaint, fps);
                                    }
                                    mPaint.setXfermode(xferMode);
                                    if (ovl != null) {
                                        // Bit 1 of ovlPos puts the overlay 10 px above the rect
                                        // top, otherwise 20 px above the bottom; bit 8 aligns it
                                        // left, otherwise right, and then it is moved 10 px left.
                                        // Example: lower right in (0,25,1000,775) with a 150x30
                                        // overlay gives x 840, y 725.
                                        int ypos = ((ovlPos & 1) == 1)
                                                ? r.top-10 : (r.bottom - ovl.getHeight() - 20);
                                        int xpos = ((ovlPos & 8) == 8)
                                                ? r.left : (r.right - ovl.getWidth());
                                        c.drawBitmap(ovl, xpos-10, ypos,  null);
                                    }
                                    mPaint.setXfermode(null);
                                }
                               postInvalidate();
                            }
                        }
                    } else {
                        Thread.sleep(10);
                        continue;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null && mSurfaceHolder.getSurface().isValid()) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                    c = null;
                }
                try {
                    // Uses the delay from the last drawn frame, which may be stale when this pass
                    // drew nothing.
                    Thread.sleep(sleep);
                } catch (Throwable th) {
                }
            }
            if (ffHandle <= 1 )Log.i("cctv","FFMPEG FFMpegVideoThread ...End ffHandle ="+startHandle);
        }
    }

    public class FFMpegAudioThread  extends Thread {
        /**
         * Pulls audio every 10 ms while a handle is open and the surface is ready. It swallows all
         * exceptions, including interrupts, and stops only when mRun turns false.
         */
        public void run() {
            while (mRun) {
                try {
                    if (ffHandle >= 0 && surfaceDone) {
                        FFMpeg.getAudioData(ffHandle);
                        Thread.sleep(10);
                    } else {
                        Thread.sleep(10);
                    }
                } catch (Throwable th) {
                }
            }
        }
    }

    public class FFMpegReadThread extends Thread {
        /**
         * Marks the stream as shown, then reads into the native buffer about every 30 ms, or 35 ms
         * after an open-file error. At end of stream it posts that code, closes the handle and
         * exits.
         */
        public void run() {

            int startHandle = ffHandle;
            Log.i("cctv","FFMPEG FFMpegReadThread Start h="+ffHandle);
            if (ffHandle >= 0) {
                FFMpeg.show(ffHandle, 1);
            }
            while (mRun) {
                try {
                    if (ffHandle < 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    final int result;
                    if ((result = FFMpeg.readFrameToBuffer(ffHandle, 20971520)) == FFMpeg.Error_Can_Not_Read_Frame_isEOF ) {
                        try {
                            handler.post(new Runnable() {
                                public void run() { cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(result)); } });
                        } catch (Throwable e) {
                        }
                        if (ffHandle >= 0) {
                            // close() runs on this thread. stopPlayback first interrupts this
                            // thread, so its join on itself throws at once instead of waiting, and
                            // it then joins the video and audio threads.
                            close();
                        }
                        break;
                    }
                    if (result == FFMpeg.Error_Can_Not_Open_File ) {
                        Thread.sleep(5);
                    }
                    Thread.sleep(30);
                } catch (final Throwable th) {
                    try {
                        handler.post(new Runnable() {
                            public void run() { cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(th)); }
                        });
                    } catch (Throwable e) {}
                }
            }
            Log.i("cctv","FFMPEG FFMpegReadThread End h="+startHandle);
        }
    }
    /**
     * ffmpeg Java Method Areas.
     */
    
    public byte[] getRecordInfoForMonth(final String params, int limitTm, final String resTm) {
        // Both record queries are static native calls that need no open handle and return its
        // bytes unchanged.
        return FFMpeg.getRecordInfoForMonth(params, limitTm, resTm);
    }

    public byte[] getRecordInfoForDay(final String params, int yearmonth, final String resTm) {
        return FFMpeg.getRecordInfoForDay(params, yearmonth, resTm);
    }

    /**
     * Disabling only clears surfaceDone. The native show call is made only when enabling, so it
     * always receives 1.
     */
    public void setEnable(boolean enable) {
        surfaceDone = enable;
        if (ffHandle >= 0 && enable) {
            FFMpeg.show(ffHandle, enable ? 1 : 0);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Marks the surface ready. The size stored here is replaced on the video thread's next
        // pass by the zoom-based size.
        videoThread.setSurfaceSize(width, height);
        surfaceDone = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The video loop then stops locking the canvas, and the audio thread stops pulling data.
        surfaceDone = false;
    }

    public void showFps(boolean show) {
        showFps = show;
    }

    public void setOverlayPaint(Paint p) {
        overlayPaint = p;
    }

    public void setOverlayTextColor(int c) {
        this.overlayTextColor = c;
    }

    public void setOverlayBackgroundColor(int c) {
        this.overlayBackgroundColor = c;
    }

    /**
     * Expects one of the POSITION constants; only bits 1 and 8 are read.
     */
    public void setOverlayPosition(int p) {
        this.ovlPos = p;
    }

    /**
     * Affects only destRect, which places the fps overlay; frames are always scaled to the zoomed
     * size.
     */
    public void setDisplayMode(int m) {
        this.displayMode = m;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }
    /**
     * Handshake with the video thread: getBmNow sets it, and the video thread clears it after
     * copying a frame into bmStillCapture.
     */
    volatile boolean mDoCapture = false;
    private Bitmap bmStillCapture;
    /**
     * Frame bitmap written by the native fetch. Each video thread run replaces it at start.
     */
    private Bitmap bmNow = null;
    public int getHandle() {
        return ffHandle;
    }

    /**
     * Adopts a handle opened elsewhere without stopping the threads or closing the previous
     * handle.
     */
    public void setFFmpegHandle(int imhandle, boolean isCgiMode) {
        ffHandle = imhandle;
        bCgiMode = isCgiMode;
    }

    /**
     * Closes any open handle first, which also stops playback. It then forces surfaceDone and
     * calls openFile once a second until it succeeds or CONNECTION_TIMEOUT passes. Example: three
     * failures then a success return after about 3 s; after a timeout the negative handle is
     * returned. Any path containing "http" switches to CGI mode. Being synchronized, it holds off
     * the other lifecycle methods while it retries.
     */
    public synchronized int open(String str_path) {

        Log.i("CctvPlayer","FFMPEG 1 open ffHandle="+ffHandle);
        long startTm;
        if (ffHandle >= 0 ) {
            close();
        }
        if (!surfaceDone) {

            surfaceDone = true;     // surfaceChanged callback 처리 끝난 상태로 강제 전환
        }
        url = str_path;
        startTm = System.currentTimeMillis();
        while((System.currentTimeMillis() - startTm) < CONNECTION_TIMEOUT ) {
            if (test_flag == true) break;
            ffHandle = FFMpeg.openFile(str_path);
            Log.i("cctv","FFMPEG 2 ffHandle="+ffHandle);
            if ( ffHandle < 0 ) {
                try { Thread.sleep(1000); } catch(InterruptedException e) { e.printStackTrace();}
            } else {
                bCgiMode = (str_path.contains("http")) ? true : false;
                break;
            }
        }
        return ffHandle;
    }

    /**
     * Stops the threads before releasing the native handle. The handle becomes -1 even if
     * closeHandle throws.
     */
    public synchronized void close() {
        Log.i("CctvPlayer","FFMpegView close: "+ffHandle);
        stopPlayback();
        if ( ffHandle >= 0 ){
            try {
                FFMpeg.closeHandle(ffHandle);
                mNotifyPostPlay = false;
            } catch(Throwable th) {
            }
        }
        ffHandle = -1;
    }

    /**
     * Closes the given handle rather than the current one. The handle held before is dropped
     * without a closeHandle call.
     */
    public synchronized void close(int handle) {
        Log.i("CctvPlayer","FFMpegView close 2 : "+handle);
        ffHandle = handle;
        stopPlayback();
        if ( ffHandle >= 0 ){
            try {
                FFMpeg.closeHandle(ffHandle);
                mNotifyPostPlay = false;
            } catch(Throwable th) {
            }
        }
        ffHandle = -1;
    }
}
