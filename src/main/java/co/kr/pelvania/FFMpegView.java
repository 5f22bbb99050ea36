/*
 * Shows a decoded video stream on a SurfaceView, using three worker threads that share the native
 * FFMpeg handle kept in ffHandle. open retries FFMpeg.openFile until it gets a handle or
 * CONNECTION_TIMEOUT passes. startPlayback then starts the read, video and audio threads,
 * recreating any that have ended, and each loops while mRun is true. The read thread fills the
 * native buffer, the video thread copies frames into bmNow and draws them, and the audio thread
 * pulls audio. surfaceDone follows the surface callbacks and gates drawing and audio; stopPlayback
 * clears mRun and joins the threads, and close also releases the handle.
 */
package co.kr.pelvania;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatevan.shcodeclib.CctvPlayerEventListener;
import com.quatevan.shcodeclib.CctvPlayerException;
import com.ralledor.cam.common.player.FFMpeg;

/**
 * Expected order is open, then startPlayback; close stops and joins the threads before it releases
 * the handle.
 */
public class FFMpegView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * The video thread reads bit 1 as the top edge and bit 8 as the left edge. For example,
	 * UPPER_LEFT 9 has both bits, LOWER_RIGHT 6 has neither, UPPER_RIGHT 3 has only bit 1 and
	 * LOWER_LEFT 12 has only bit 8.
	 */
	public static final int	POSITION_UPPER_LEFT  = 9;  // 2^0 + 2^3
	public static final int	POSITION_UPPER_RIGHT = 3;  // 2^0 + 2^1
	public static final int	POSITION_LOWER_LEFT  = 12; // 2^2 + 2^3
	public static final int	POSITION_LOWER_RIGHT = 6;  // 2^1 + 2^2

	/**
	 * destRect compares displayMode to these values by equality, so only one may be used at a
	 * time; any other value makes destRect return null.
	 */
	public static final int	SIZE_BEST_FIT        = 4;  //   2^2
	public static final int	SIZE_FULLSCREEN      = 8;  //   2^3
	public static final int	SIZE_STANDARD        = 1;  //   2^0


	/**
	 * When true, open skips its connection loop and never calls openFile, so the handle stays
	 * negative.
	 */
	public boolean test_flag = false;

	private CctvPlayerEventListener cctvPlayerEventListener;	 	
	private Bitmap bmNow;
	/**
	 * Length of open's retry loop, 11000 ms. It is public and is read each time open runs.
	 */
	public int CONNECTION_TIMEOUT = (10 * 1000) + 1000;  // 접속 초과시간 (ms)
	private Context cont;
	private FFMpegReadThread readThread;								// Thread to read stream from file or net
	private FFMpegVideoThread videoThread;								// Thread to decode/render stream
	private FFMpegAudioThread audioThread;								// Thread to decode/render stream
	/**
	 * Native handle, where a negative value means none is open. Each thread reads it on every
	 * pass, so a change is picked up without a restart.
	 */
	private int ffHandle = -1;
	/**
	 * Target size used by destRect. It is 0 at construction because the view has no layout yet,
	 * and surfaceChanged or setSurfaceSize updates it.
	 */
	private int dispWidth;
	private int dispHeight;


	private int ovlPos;                             // Overlay position
	private int displayMode;                        // How to display the video
	private boolean showFps = false;                // Whether the fps overlay should show
	private Paint overlayPaint;                     // Paint for overlays
	private int overlayTextColor, overlayBackgroundColor;

	private boolean mRun = false;
	/**
	 * Gates video drawing and audio pulling. surfaceChanged, open and setEnable set it;
	 * surfaceDestroyed clears it, and so does stopPlayback when a handle is open.
	 */
	private boolean surfaceDone = false;
	/**
	 * Set when the URL contains "http". The video thread then calls getVideoData before it reads
	 * the video size.
	 */
	private boolean bCgiMode;
	
	private FFMpegView mThisView = null;
	/**
	 * Reassigned by every FFMpegVideoThread constructor. It is the lock shared by setSurfaceSize
	 * and the render step.
	 */
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Makes onCctvPlayerPostPlay fire once per playback; stopPlayback and close clear it.
	 */
	private boolean mNotifyPostPlay = false;
	
	/**
	 * Bound to the looper of the thread that builds the view, so exception callbacks posted by the
	 * workers run on that thread.
	 */
	final Handler handler = new Handler();

	public void setCctvEventListener(CctvPlayerEventListener cctvPlayerEventListener)
	{
		this.cctvPlayerEventListener = cctvPlayerEventListener;
	}

	/**
	 * Frame bitmap the video thread writes into. It stays null until the stream reports a size
	 * above 1x1, and each video thread run allocates a new one.
	 */
	public Bitmap getBmNow()
	{
		return this.bmNow;
	}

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
	 * The three threads are built here but not started; startPlayback starts them.
	 */
	private void init(Context context) {

		Log.i("cctv", "FFMPEG FFMpegView init ffHandle="+ffHandle);

		cont = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		this.readThread = new FFMpegReadThread();
		this.videoThread = new FFMpegVideoThread(holder, context);
		this.audioThread = new FFMpegAudioThread();

		setFocusable(true);

		this.overlayPaint = new Paint();
		this.overlayPaint.setTextAlign(Paint.Align.LEFT);
		this.overlayPaint.setTextSize(12);
		this.overlayPaint.setTypeface(Typeface.DEFAULT);
		this.overlayTextColor = Color.WHITE;
		this.overlayBackgroundColor = Color.TRANSPARENT;
		this.ovlPos = POSITION_LOWER_RIGHT;
		this.displayMode = SIZE_FULLSCREEN;

		this.dispWidth = this.getWidth();
		this.dispHeight = this.getHeight();
	}


	/**
	 * A Thread object can be started only once, so each ended thread is replaced before start.
	 * Calling this while the threads still run makes start throw IllegalThreadStateException.
	 */
	public void startPlayback() {
		Log.i("cctv", "FFMPEG FFMpegView startPlayback ffHandle="+ffHandle);

		mRun   = true;

		if (this.readThread.getState() == Thread.State.TERMINATED) {
			this.readThread = new FFMpegReadThread();
			this.readThread.start();
		} else {
			this.readThread.start();
		}

		if (this.videoThread.getState() == Thread.State.TERMINATED) {
			// A new video thread overwrites mSurfaceHolder in its constructor, so the holder kept
			// from the earlier run is passed in when there is one.
			if( mSurfaceHolder != null ) { // 열린후에 다시열때.
				this.videoThread = new FFMpegVideoThread(mSurfaceHolder, cont);
			}
			else	{
				SurfaceHolder holder = getHolder();
				holder.addCallback(this);                
				this.videoThread = new FFMpegVideoThread(holder, cont);
			}
			this.videoThread.start();
		} else {
			this.videoThread.start();
		}
		if (this.audioThread.getState() == Thread.State.TERMINATED) {
			this.audioThread = new FFMpegAudioThread();
			this.audioThread.start();
		} else {
			this.audioThread.start();
		}

	}

	public void stopPlayback() {
	
		Log.i("cctv", "FFMPEG FFMpegView start stopPlayback="+ffHandle);
		
		// Clearing mRun ends all three loops on their next check. They are joined even when no
		// handle is open, so a startPlayback right after finds them ended.
		mRun = false;
		mNotifyPostPlay = false;
		// surfaceDone is cleared only when a handle is open; a later open sets it again.
		if (this.ffHandle >= 0) surfaceDone = false;

		// Interrupting wakes any thread that is sleeping, so the joins below do not wait out a
		// full sleep.
		try {this.readThread.interrupt();}  catch (Throwable t) {}
		try {this.videoThread.interrupt();} catch (Throwable t) {}
		try {this.audioThread.interrupt();} catch (Throwable t) {}
		
		try { this.readThread.join(); } catch (Throwable t) { t.printStackTrace(); }
		try { this.videoThread.join(); } catch (Throwable t) { t.printStackTrace(); }
		try { this.audioThread.join(); } catch (Throwable t) { t.printStackTrace(); }
		Log.i("cctv", "FFMPEG FFMpegView end stopPlayback="+ffHandle);
	}

	@Override
	protected void finalize() throws Throwable {
		Log.i("cctv", "FFMPEG 1 finalize ffHandle="+ffHandle);
		super.finalize();
	}
	
	public void setSurfaceSize(int width, int height) {
		Log.i("cctv", "FFMPEG FFMpegView handle="+ffHandle+" setSurfaceSize="+width+","+height);
		this.videoThread.setSurfaceSize(width, height);
	}	

	/**
	 * Passes each size change to the current video thread and turns drawing on. surfaceCreated
	 * does nothing, so drawing waits for this call or for open.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("cctv", "FFMPEG FFMpegView surfaceChanged handle="+ffHandle+" "+width+","+height);
		this.videoThread.setSurfaceSize(width, height);
		surfaceDone = true;
	}

	/**
	 * Pauses the video and audio loops without ending them; they sleep until surfaceDone is set
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("cctv", "FFMPEG FFMpegView surfaceDestroyed="+ffHandle);
		surfaceDone = false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("cctv", "FFMPEG FFMpegView surfaceCreated="+ffHandle);
	}

	public void showFps(boolean show) {
		this.showFps = show;
	}

	public void setOverlayPaint(Paint p) {
		this.overlayPaint = p;
	}

	public void setOverlayTextColor(int c) {
		this.overlayTextColor = c;
	}

	public void setOverlayBackgroundColor(int c) {
		this.overlayBackgroundColor = c;
	}

	public void setOverlayPosition(int position) {
		this.ovlPos = position;
	}

	public void setDisplayMode(int mode) {
		this.displayMode = mode;
	}

	public int getHandle() {
		return ffHandle;
	}

	/**
	 * Adopts a handle opened elsewhere without closing the current one, and the running threads
	 * use it on their next pass.
	 */
	public void setFFmpegHandle ( int h , boolean cgiMode ){
		this.ffHandle = h;
		this.bCgiMode = cgiMode;		
	}
	
	/**
	 * Turns drawing and audio on or off through surfaceDone and passes the same choice to the
	 * native side as 1 or 0.
	 */
	public void setEnable(boolean enable) {
		surfaceDone = enable;
		FFMpeg.show(this.ffHandle, enable ? 1 : 0);
	}

	public final int open(String sourceUrl)   {
		Log.i("CctvPlayer", "FFMPEG 1 ffHandle="+ffHandle);

		// Forces drawing on, so the threads work even if surfaceChanged has not run yet.
		if(surfaceDone == false ) {
			surfaceDone = true;
		}

		// Closing first also stops and joins the threads, so startPlayback must be called again
		// after a successful open.
		if (this.ffHandle >= 0) {
			close();
		}

		long startTime = System.currentTimeMillis();
		// Calls openFile back to back with no pause until it returns a handle of 0 or more or the
		// timeout passes. It returns the last result, which is negative on failure.
		while(System.currentTimeMillis() - startTime < CONNECTION_TIMEOUT && !test_flag)	{
			// 타임아웃 동안 접속.
			this.ffHandle = FFMpeg.openFile(sourceUrl);
			Log.i("cctv", "FFMPEG 2 ffHandle="+ffHandle);
			if(this.ffHandle >= 0)	{
				// For example, a URL containing "http" sets bCgiMode to true, and any other URL
				// sets it to false.
				if( sourceUrl.contains("http"))	{
					bCgiMode = true;
				}
				else	{
					bCgiMode = false;
				}
				break;
			}
		}

		return this.ffHandle;
	}

	/**
	 * stopPlayback runs before closeHandle, so the threads have been joined when the handle is
	 * released. Errors from closeHandle are dropped, and the handle becomes -1 either way.
	 */
	public final void close() {
		Log.i("CctvPlayer", "FFMpegView close: "+this.ffHandle);
		stopPlayback();
		if (this.ffHandle >= 0) {
			try {
				FFMpeg.closeHandle(this.ffHandle);
				mNotifyPostPlay = false;
			}
			catch (Throwable t) {}
		}
		this.ffHandle = -1;
	}

	/**
	 * Adopts the given handle first, so that closeHandle closes this handle. The handle is always
	 * reset to -1 afterwards.
	 */
	public final void close(int hFFmpeg) {
		Log.i("CctvPlayer", "FFMpegView close 2 : " + hFFmpeg);
		this.ffHandle = hFFmpeg;
		stopPlayback();
		if (this.ffHandle >= 0) {
			try {
				FFMpeg.closeHandle(this.ffHandle);
				mNotifyPostPlay = false;
			}
			catch (Throwable t) {}
		}
		this.ffHandle = -1;
	}

	// Thread to read stream from file or net.
	public class FFMpegReadThread extends Thread { 
		@Override
		public void run() {
			// Kept only for the end log, because close may reset ffHandle to -1 before the loop
			// ends.
			int h = ffHandle;

			Log.i("cctv", "FFMPEG FFMpegReadThread Start h="+ffHandle);

			while(mRun){
				try	{
					// Waits while no handle is open instead of ending, so a handle set later is
					// still read.
					if (ffHandle < 0) {
				   		Thread.sleep(30);
					}
					else {
						// Reads into a native buffer of 20*1024*1024 = 20971520 bytes.
						final int sts = FFMpeg.readFrameToBuffer(ffHandle, 20*1024*1024);
						// At end of stream, the listener is told on the handler's thread, the
						// handle is closed and the loop ends. Any other status only pauses the
						// loop: 105 ms for Error_Can_Not_Open_File and 5 ms otherwise.
						if(sts == FFMpeg.Error_Can_Not_Read_Frame_isEOF)	{
							try {
								handler.post( new Runnable() {
									@Override
									public void run() {
										cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(sts));
									}
								});
							} catch (Throwable t) {}
							
							if (ffHandle >= 0) {
								close();
							}
							break;
						}
						else	{
							if(sts == FFMpeg.Error_Can_Not_Open_File)	{
								Thread.sleep(100);
							}
					        Thread.sleep(5);
						}
					}
				}catch (InterruptedException e){
					// stopPlayback cut a sleep short; mRun ends the loop.
				}catch (final Throwable e){
					// Any other error is reported to the listener and the loop keeps reading.
					try {
						handler.post( new Runnable() {
							@Override
							public void run() {
								cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(e));
							}
						});
					} catch (Throwable t) {}
				}
			}
			Log.i("cctv", "FFMPEG FFMpegReadThread End h="+h);
		}
	}


	// Thread to decode/render stream.
	public class FFMpegVideoThread extends Thread {

		/**
		 * Time when the current one-second FPS window began.
		 */
		private long start;
		/**
		 * Counts getVideoData results above 0 within the current window.
		 */
		private int frameCounter = 0;
		/**
		 * Last FPS bitmap; it stays null until the first full second has passed.
		 */
		private Bitmap ovl;


		/**
		 * Writes the view-wide mSurfaceHolder, so building a thread changes the holder used by
		 * setSurfaceSize and by the render loop. The context is not used.
		 */
		public FFMpegVideoThread(SurfaceHolder surfaceHolder, Context context) {

			mSurfaceHolder = surfaceHolder;
		}

		//////////////////////////////////////////////////////////////////
		// Figure out where to put the next frame on the screen.
		private Rect destRect(int bmw, int bmh) {
			int tempx;
			int tempy;
			if (displayMode == SIZE_STANDARD) {
				// For example, a 640x480 frame on a 1280x720 display gives tempx 320 and tempy
				// 120, which is Rect(320,120,960,600) centred with no scaling.
				tempx = (dispWidth/2) - (bmw/2);
				tempy = (dispHeight/2) - (bmh/2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);

			}
			if (displayMode == SIZE_BEST_FIT) {
				// For example, 640x480 has an aspect of 1.333. Width 1280 gives a height of 960,
				// which is more than 720, so the height becomes 720 and the width 960, giving
				// Rect(160,0,1120,720).
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth/2) - (bmw/2);
				tempy = (dispHeight/2) - (bmh/2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			// Stretches the frame over the whole display and reaches 12 pixels below its bottom
			// edge.
			if (displayMode == SIZE_FULLSCREEN) return new Rect(0, 0, dispWidth, dispHeight + 12);

			return null;
		}

		// 화면 사이즈(/영상사이즈)가 변할때 변환된다.
		public void setSurfaceSize(int width, int height) {
			// Holds the lock the render step holds, so the size cannot change while a frame is
			// being placed and drawn.
			synchronized(mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}

		///////////////////////////////////////////////////////////////////////////
		// Create the overlay that shows the frame rate.
		private Bitmap makeFpsOverlay(Paint p, String text) {
			Rect b = new Rect();
			// Bounds are measured at the size the text is drawn at, 24, which stays on the shared
			// overlayPaint along with the colors.
			p.setTextSize(24);
			p.getTextBounds(text, 0, text.length(), b);
			// Adds a one-pixel margin on each side. The text is drawn at x = -b.left+1, and its
			// baseline is chosen so the text sits centred vertically, with ascent negative.
			int bwidth  = b.width()+2;
			int bheight = b.height()+2;
			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			p.setColor(overlayBackgroundColor);
			c.drawRect(0, 0, bwidth, bheight, p);
			p.setColor(overlayTextColor);
			c.drawText(text, -b.left+1, (bheight/2) - ((p.ascent() + p.descent()) / 2) + 1, p);
			return bm;
		}

		///////////////////////////////////////////////////////////////////////////
		// Draw the current frame to the screen.
		@Override
		public void run() {	
			int h = ffHandle;

			Log.i("cctv", "FFMPEG FFMpegVideoThread Start h="+ffHandle);
			Canvas canvas = null;
			Rect destRect;
			int vidw, vidh;
			int res;

			this.start = System.currentTimeMillis();

			Paint paintImage = new Paint();

			// This Xfermode will make the FPS overlay appear properly
			PorterDuffXfermode ovlMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

			// Allocates the frame bitmap up front when the stream already reports a size above
			// 1x1. Otherwise bmNow stays null and the loop sizes it later.
			if( ffHandle >= 0 )	{
				vidw = FFMpeg.getVideoWidth(ffHandle);
				vidh = FFMpeg.getVideoHeight(ffHandle);
				if (vidw <= 1 || vidh <= 1)	{
					bmNow = null;
				}
				else	{
					bmNow = Bitmap.createBitmap(vidw, vidh, Bitmap.Config.RGB_565);
				}
			}
			else	{
				bmNow = null;
			}

			while (mRun) {
				// An interrupt that arrives outside a sleep is seen here. One that cuts a sleep
				// short is swallowed, and mRun then ends the loop.
				if (currentThread().isInterrupted()) {
					Log.i("cctv", "FFMPEG isInterrupted() **********  h="+ffHandle);
					break;
				}
			
				if( surfaceDone ) {
					try {
						if( mSurfaceHolder == null ) {
							try {
								Thread.sleep(30);
							} catch (Throwable t) {}
							continue;
						}
						
						if ( ffHandle < 0 && mRun )	{
							Log.i("cctv", "FFMPEG not initialized ffHandle ="+ffHandle);
							try {
								Thread.sleep(30);
							} catch (Throwable t) {}
							continue;
						}
						
						// A size of 0 or less means the stream is not ready yet, so the loop waits
						// and tries again. Exactly 1x1 announces post-play once and keeps waiting
						// with no bitmap. Above 1 on both sides announces post-play once and
						// allocates an RGB_565 bitmap of that size.
						if (bmNow == null && mRun) {

							if(bCgiMode) 	{
								FFMpeg.getVideoData(ffHandle, bmNow);
							}
							vidw = FFMpeg.getVideoWidth(ffHandle);
							vidh = FFMpeg.getVideoHeight(ffHandle);							
							Log.i("cctv", "FFMPEG getVideoData ffHandle 1 h="+ffHandle+" "+vidw+"x"+vidh);
							
							if( vidw <= 0 || vidh <= 0 ) { // 열린상태지만 값이 비정상
								bmNow = null;
								try {
									Thread.sleep(30);
								} catch (Throwable t) {}
								continue;
								
							} else if( vidw == 1 && vidh == 1  ) {
								if( mThisView != null ) {
									if( mNotifyPostPlay == false ) {
										// Called directly on this worker thread, unlike the
										// exception callbacks, which go through handler.
										cctvPlayerEventListener.onCctvPlayerPostPlay(mThisView);
									}
									mNotifyPostPlay = true;
									
									try {
										Thread.sleep(30);
									} catch (Throwable t) {}
									continue;
								}
							} 
							else if ( vidw > 1 && vidh > 1 ) {
								if( mThisView != null ) {
									if( mNotifyPostPlay == false ) {
										cctvPlayerEventListener.onCctvPlayerPostPlay(mThisView);
									}
									mNotifyPostPlay = true;									
									bmNow = Bitmap.createBitmap(vidw, vidh, Bitmap.Config.RGB_565);
								}
							} 
						} //if (bmNow == null && mRun)

						// lockCanvas returns null when no surface is ready, and then this frame is
						// skipped.
						canvas = mSurfaceHolder.lockCanvas();
						
						if (canvas != null) {
							synchronized (mSurfaceHolder)	{
								try {
									// A negative result is an error. 0 waits 30 ms and redraws the
									// same bitmap, and only results above 0 count as frames for
									// the FPS.
									res = FFMpeg.getVideoData(ffHandle, bmNow);
									if( res < 0 && mRun ) {
										Log.i("cctv", "FFMPEG getVideoData ffHandle ="+ffHandle+"2 err: "+res);
										if( res == FFMpeg.Error_Can_Not_Open_File )	{
											try {
												handler.post( new Runnable() {
													@Override
													public void run() {
														cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException( CctvPlayerException.ERRCODE_OPEN_FILE ));
													}
												});
											} catch (Throwable t) {}
										}
										
										Thread.sleep(30);
										// A decode error ends the render loop.
										break;
									}
									if ( ( res == 0 ) && mRun )    {
										Thread.sleep(30);
									}
									destRect = destRect(bmNow.getWidth(), bmNow.getHeight());
									canvas.drawColor(Color.BLACK); 
									canvas.drawBitmap(bmNow, null, destRect, paintImage);
									if (showFps)  {
										paintImage.setXfermode(ovlMode);

										if (ovl != null) 	{  // frame rate overlay                                
											// 좌상 좌하 상우 하우
											int top = (ovlPos & 1) == 1 ? destRect.top : destRect.bottom-ovl.getHeight();
											top -= 10;
											int left = (ovlPos & 8) == 8 ? destRect.left : destRect.right - ovl.getWidth();
											left -= 10;
											canvas.drawBitmap(ovl, left, top, null);
										}
										paintImage.setXfermode(null);
										if (res > 0) {
											frameCounter++;
										}
										// Once a second the count becomes text such as "25 fps
										// 1280,720", the counter resets and the overlay is
										// rebuilt; the new overlay shows from the next frame.
										if ((System.currentTimeMillis() - start) >= 1000) {
											String fps = String.valueOf(frameCounter) 
												+ " fps "+bmNow.getWidth()+","+bmNow.getHeight();
											frameCounter = 0;
											start = System.currentTimeMillis();
											ovl = makeFpsOverlay(overlayPaint, fps);
										}
									}
								}
								catch (InterruptedException e)	{
									// stopPlayback cut a sleep short; mRun ends the loop.
								}
								catch (final Throwable e)	{
									try {
										handler.post( new Runnable() {
											@Override
											public void run() {
												Log.i("cctv", "FFMPEG onCctvPlayerException="+e.getMessage());
												cctvPlayerEventListener.onCctvPlayerException(new CctvPlayerException(e));
											}
										});
									} catch (Throwable t) {}
								}
							}	//synchronized
						}
					}
					finally {
						// Posting in finally unlocks the surface even when a decode error breaks
						// out of the loop.
						if (canvas != null) {
							mSurfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
					
					try  {
						Thread.sleep(2);
					}
					catch( Throwable t ) {}
				} 
				else {
					if( mRun ) {
						try  {
							Thread.sleep(30);
						}
						catch( Throwable t ) {}
					}
				}
			}

			// On exit, the native queue is cleared if a handle is still open, and the surface is
			// wiped to transparent so the last frame does not stay on screen.
			if (ffHandle >= 0) FFMpeg.clearQueue(ffHandle);
			canvas = mSurfaceHolder.lockCanvas();
			if( canvas != null )	{
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
			
			Log.i("cctv", "FFMPEG FFMpegVideoThread ...End ffHandle ="+h);
		}

	}

	// Thread to pull audio data.
	public class FFMpegAudioThread extends Thread { 
		@Override
		public void run() {

			// Pulls audio about every 10 ms, only while a handle is open and surfaceDone is set.
			// Every error, including stopPlayback's interrupt, is swallowed, and only mRun ends
			// the loop.
			while (mRun) {
				try {
					if((ffHandle >= 0) && surfaceDone){
						FFMpeg.getAudioData(ffHandle);
						Thread.sleep(10);                        
					} 
					else {                     
						Thread.sleep(30);                        
					}

				} catch (Throwable e) {}
			}
		}
	}

	/**
	 * Returns the current thread objects, which startPlayback replaces once they have ended.
	 */
	public FFMpegReadThread getReadThread()	{
		return readThread;
	}
	public FFMpegVideoThread getVideoThread()	{
		return videoThread;
	}
	public FFMpegAudioThread getAudioThread()	{
		return audioThread;
	}

	/**
	 * Passes straight through to FFMpeg and does not use this view's handle.
	 */
	public byte[] getRecordInfoForMonth( String devId , int year , String monthData ) { return FFMpeg.getRecordInfoForMonth(devId, year, monthData );	}
	public byte[] getRecordInfoForDay( String devId , int year , String dayData ) { return FFMpeg.getRecordInfoForDay(devId, year, dayData ); }	
}
