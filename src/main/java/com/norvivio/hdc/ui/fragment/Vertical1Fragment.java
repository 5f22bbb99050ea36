/*
 * Shows one page of a camera grid with 1, 4, 9 or 16 slots, each slot an FFMpegView driven by a
 * CctvPlayer that plays the URL from getStream1. onCreateView builds the slots from the fragment
 * arguments and fills two parallel lists of views and players. onActivityCreated then either
 * reattaches native handles passed in as the handles argument or starts each player on its own
 * thread through ConnectTask. pausePlayer and resumePlayer let the host stop and restart drawing
 * while keeping handles, and onDestroyView stops the players unless isOrientationChange was called
 * first. The capture methods write PNG stills and toggle MP4 recordings into the Download folder.
 */
package com.norvivio.hdc.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.duks.suho.R;
import com.norvivio.hdc.data.CameraInfo;
import com.norvivio.hdc.data.DBManager;
import com.norvivio.hdc.data.Global;
import com.norvivio.hdc.ui.DetailActivity;
import com.norvivio.hdc.ui.PtzActivity;
import com.quatevan.shcodeclib.CctvPlayer;
import com.quatevan.shcodeclib.CctvPlayerEventListener;
import com.quatevan.shcodeclib.CctvPlayerException;
import com.quatevan.shcodeclib.FFMpegView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Vertical1Fragment extends Fragment {
    /**
     * Maps a slot index to a view ID: entry idx is the player view of slot idx, so at most 16
     * slots are served; the four arrays below use the same indexing.
     */
    private int[] FFMPEGVIEWS = {
        R.id.cctv_player1,R.id.cctv_player2,R.id.cctv_player3,R.id.cctv_player4,R.id.cctv_player5,R.id.cctv_player6,R.id.cctv_player7,R.id.cctv_player8,
        R.id.cctv_player9,R.id.cctv_player10,R.id.cctv_player11,R.id.cctv_player12,R.id.cctv_player13,R.id.cctv_player14,R.id.cctv_player15,R.id.cctv_player16
    };

    private int[] PROGRESS = {
        R.id.progress1,R.id.progress2,R.id.progress3,R.id.progress4,R.id.progress5, R.id.progress6,R.id.progress7,R.id.progress8,
        R.id.progress9,R.id.progress10,R.id.progress11,R.id.progress12,R.id.progress13,R.id.progress14,R.id.progress15,R.id.progress16
    };

    private int[] TV_NAMES = {
        R.id.tv_name1,R.id.tv_name2,R.id.tv_name3,R.id.tv_name4,R.id.tv_name5,R.id.tv_name6,R.id.tv_name7,R.id.tv_name8,
        R.id.tv_name9,R.id.tv_name10,R.id.tv_name11,R.id.tv_name12,R.id.tv_name13,R.id.tv_name14,R.id.tv_name15,R.id.tv_name16
    };

    private int[] IV_PTZS = {
        R.id.iv_ptz1,R.id.iv_ptz2,R.id.iv_ptz3,R.id.iv_ptz4,R.id.iv_ptz5,R.id.iv_ptz6,R.id.iv_ptz7,R.id.iv_ptz8,
        R.id.iv_ptz9,R.id.iv_ptz10,R.id.iv_ptz11,R.id.iv_ptz12,R.id.iv_ptz13,R.id.iv_ptz14,R.id.iv_ptz15,R.id.iv_ptz16
    };

    private int[] IV_EMPTYS = {
        R.id.iv_empty1,R.id.iv_empty2,R.id.iv_empty3,R.id.iv_empty4,R.id.iv_empty5,R.id.iv_empty6,R.id.iv_empty7,R.id.iv_empty8,
        R.id.iv_empty9,R.id.iv_empty10,R.id.iv_empty11,R.id.iv_empty12,R.id.iv_empty13,R.id.iv_empty14,R.id.iv_empty15,R.id.iv_empty16
    };

    /**
     * Cameras for this page, read from the arguments; slot idx shows entry idx, and slots past the
     * end of the list stay empty.
     */
    private ArrayList<CameraInfo> mCameraInfos;
    /**
     * Parallel to mFFMpegViews: both get one entry per slot that has a camera, in slot order, and
     * later loops pair entry i of each with entry i of mCameraInfos.
     */
    private ArrayList<CctvPlayer> mCctvPlayers = new ArrayList<>();
    private ArrayList<FFMpegView> mFFMpegViews = new ArrayList<>();

    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    private String mNvrId, mTitle;

    /**
     * Page index; together with mTotalCount it turns a slot into a global camera number, mPosition
     * * mTotalCount + idx.
     */
    int mPosition;

    int mTotalCount;

    /**
     * Zero makes selection and visibility checks use Global's mSelectedIndex; any other value
     * makes them use mSelectedPtzIndex.
     */
    int mPtzMode = 0;

    /**
     * Kept across view rebuilds, so a later onCreateView reuses the inflated layout instead of
     * inflating again.
     */
    private View mRootView;
    /**
     * Set in onDestroyView after the players are stopped and cleared in onCreateView; a connection
     * that finishes while it is set stops every player.
     */
    private boolean mIsDestroyView;

    private boolean mIsOrientationChange;

    /**
     * Time of the last single tap in ms, or -1 when no first tap is waiting to be paired with a
     * second.
     */
    private long mLastClickTime = -1;

    /**
     * Maps a stream URL to a native player handle, taken from the handles argument; when present,
     * onActivityCreated reuses these handles and the progress bars start hidden.
     */
    private HashMap<String, Integer> mLastHandleList;

    /**
     * The file of each view's open recording; a view without an entry is not recording.
     */
    private final HashMap<FFMpegView, String> mPathMP4 = new HashMap<>();
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments the fields keep their defaults, so mTotalCount stays 0 and the slot
        // loop below does nothing.
        if( getArguments() != null )
        {
            mTotalCount = getArguments().getInt("total_count");
            mPosition = getArguments().getInt("position");
            mOrientation = getArguments().getInt("orientation");
            mNvrId = getArguments().getString("nvr_id");
            mTitle = getArguments().getString("title");
            mCameraInfos = getArguments().getParcelableArrayList("camera_infos");
            mPtzMode = getArguments().getInt("ptz");
            Log.e("HDC-VIEWER", "mPtzMode ======== "+mPtzMode);
            mLastHandleList = (HashMap<String, Integer>)getArguments().getSerializable( "handles" );
        }

        // Single-view portrait drawables are the defaults; the branches below replace them for
        // landscape or larger grids, and only when the layout is inflated here.
        int ptzResID = R.drawable.ptz_v_icon_x1;
        int noImgResID = R.drawable.no_image_v_view_x1;
        if( mRootView == null )
        {
            if( mTotalCount==1 )
            {
                mRootView = inflater.inflate( R.layout.fragment_video1, container, false );
                if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    ptzResID = R.drawable.ptz_h_icon_x1;
                    noImgResID = R.drawable.no_image_h_view_x1;
                }
            }
            else if( mTotalCount==4 )
            {
                mRootView = inflater.inflate( R.layout.fragment_video4, container, false );
                if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    ptzResID = R.drawable.ptz_h_icon_x4;
                    noImgResID = R.drawable.no_image_h_view_x4;
                }
                else
                {
                    ptzResID = R.drawable.ptz_v_icon_x4;
                    noImgResID = R.drawable.no_image_v_view_x4;
                }
            }
            else if( mTotalCount==9 )
            {
                mRootView = inflater.inflate( R.layout.fragment_video9, container, false );
                if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    ptzResID = R.drawable.ptz_h_icon_x9;
                    noImgResID = R.drawable.no_image_h_view_x9;
                }
                else
                {
                    ptzResID = R.drawable.ptz_v_icon_x9;
                    noImgResID = R.drawable.no_image_v_view_x9;
                }
            }
            else if( mTotalCount==16 )
            {
                mRootView = inflater.inflate( R.layout.fragment_video16, container, false );
                if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    ptzResID = R.drawable.ptz_h_icon_x16;
                    noImgResID = R.drawable.no_image_h_view_x16;
                }
                else
                {
                    ptzResID = R.drawable.ptz_v_icon_x16;
                    noImgResID = R.drawable.no_image_v_view_x16;
                }
            }
        }

        // Landscape stretches the grid table to full height; the cast requires the table's parent
        // to be a LinearLayout.
        if( mOrientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            TableLayout tableLayout = mRootView.findViewById( R.id.tableLayout1 );
            LinearLayout.LayoutParams tableParams = (LinearLayout.LayoutParams) tableLayout.getLayoutParams();
            tableParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tableParams.topMargin = 0;
            tableLayout.setLayoutParams(tableParams);
        }

        // A view made again on this fragment gets its players afresh, and they may play.
        mFFMpegViews.clear();
        mCctvPlayers.clear();
        mIsDestroyView = false;
        for( int idx=0; idx < mTotalCount; idx++ )
        {
            // Reading past the end of the list throws; the catch leaves cameraInfo null, so the
            // slot is drawn as empty.
            CameraInfo cameraInfo = null;
            try
            {
                cameraInfo = mCameraInfos.get( idx );
            }
            catch( Exception e ){}

            ImageView iv_empty = mRootView.findViewById( IV_EMPTYS[idx] );
            ProgressBar progressBar = mRootView.findViewById( PROGRESS[idx] );
            // With handles to reuse the spinner starts hidden; otherwise it shows until this
            // slot's post-play callback hides it.
            if( mLastHandleList != null )
                progressBar.setVisibility( View.INVISIBLE );
            else
                progressBar.setVisibility( View.VISIBLE );
            FFMpegView ffMpegView = mRootView.findViewById( FFMPEGVIEWS[idx] );
            // The tag is the global camera number, e.g. page 2 of a 4-view grid, slot 1, gives 2 *
            // 4 + 1 = 9; the click handler and visibility checks compare it with Global's selected
            // index.
            ffMpegView.setTag( mPosition * mTotalCount + idx );
            ffMpegView.setZOrderOnTop( false );
            // On API levels above S the view starts hidden and is shown later by
            // onCctvPlayerPostPlay, resumePlayer or the handle reuse in onActivityCreated.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.S )    ffMpegView.setVisibility( View.INVISIBLE );
            ffMpegView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // In DetailActivity a first tap opens the bottom menu and arms mLastClickTime;
                    // a second tap inside the window switches to single view instead.
                    if( getActivity() instanceof DetailActivity )
                    {
                        // a second tap within 500 ms counts as a double tap
                        if( (mLastClickTime != -1) && (System.currentTimeMillis()-mLastClickTime < 500) )
                        {
                            int selectedIndex = 0;
                            try
                            {
                                // Uses the global index set above; if parsing fails, index 0 is
                                // used.
                                selectedIndex = Integer.parseInt( v.getTag().toString() );
                            }
                            catch (Exception e){}
                            ((DetailActivity)getActivity()).setType1( selectedIndex );
                            // The choice is saved globally only outside PTZ mode; resumePlayer and
                            // onActivityCreated later show the view whose tag matches it.
                            if( mPtzMode == 0 )   Global.getInstance().mSelectedIndex = selectedIndex;
                            // Disarming here means a third quick tap starts a new pair instead of
                            // firing again.
                            mLastClickTime = -1;
                            return;
                        }
                        else
                        {
                            // A lone tap, or one after the window has passed, starts a new pair.
                            mLastClickTime = System.currentTimeMillis();
                            ((DetailActivity)getActivity()).setBottomMenu( true );
                        }
                    }
                    if( getActivity() instanceof PtzActivity )
                    {
                        ((PtzActivity)getActivity()).setBottomMenu( true );
                    }
                }
            });
            TextView tv_name = mRootView.findViewById( TV_NAMES[idx] );
            // Empty slots get the placeholder image and no name and get no player, so they are
            // absent from mFFMpegViews and mCctvPlayers.
            if( cameraInfo == null )
            {
                iv_empty.setImageResource( noImgResID );
                iv_empty.setVisibility( View.VISIBLE );
                tv_name.setText( "" );
                mRootView.findViewById( IV_PTZS[idx] ).setVisibility( View.INVISIBLE );
            }
            else
            {
                iv_empty.setVisibility( View.GONE );
                // The label number is the tag plus one, e.g. tag 9 shows as "10. " and the camera
                // name.
                tv_name.setText( (mPosition * mTotalCount + idx + 1) + ". " + cameraInfo.getCamName() );
                ImageView iv_ptz = mRootView.findViewById( IV_PTZS[idx] );
                // The PTZ icon shows only when getPtz returns the string "1"; null or any other
                // value hides it.
                if( "1".equals( cameraInfo.getPtz() ) )
                {
                    iv_ptz.setImageResource( ptzResID );
                    iv_ptz.setVisibility( View.VISIBLE );
                }
                else
                {
                    iv_ptz.setVisibility( View.INVISIBLE );
                }

                ffMpegView.showFps( Global.getInstance().showFps );

                // The listener is bound to this slot's progressBar, and its callbacks can arrive
                // after the view has been torn down.
                CctvPlayer cctvPlayer = new CctvPlayer( getActivity(), ffMpegView, new CctvPlayerEventListener() {
                    @Override
                    public void onCctvPlayerPostPlay(View view)
                    {
                        try
                        {
                            progressBar.setVisibility( View.INVISIBLE );
                            // A connection finishing after teardown stops every player in
                            // mCctvPlayers, not just this slot's.
                            if( mIsDestroyView )
                            {
                                for( CctvPlayer player : mCctvPlayers )
                                {
                                    if( player != null )  player.stop();
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCctvPlayerException(CctvPlayerException e)
                    {
                        // Runtime errors are silent; open, stream-info, video-stream, codec and
                        // general errors share one message; end of stream has its own; any other
                        // code is shown as a number. Each toast is skipped once the fragment has
                        // no activity.
                        switch (e.getErrorCode())
                        {
                            case CctvPlayerException.ERRCODE_RUNTIME_EXCEPTION:
                                break;
                            case CctvPlayerException.ERRCODE_READ_FRAME_ISEOF:
                                {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "End of stream, Network not available.", Toast.LENGTH_LONG).show();
                                    }
                                } break;
                            case CctvPlayerException.ERRCODE_OPEN_FILE:
                                {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Failed to open stream.", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case CctvPlayerException.ERRCODE_FIND_STREAMINFO:{
                                      if (getActivity() != null) {
                                          Toast.makeText(getActivity(), "Failed to open stream.", Toast.LENGTH_LONG).show();
                                      }
                                  }
                                  break;
                            case CctvPlayerException.ERRCODE_FIND_VIDEOSTREAM:
                            case CctvPlayerException.ERRCODE_OPEN_VIDEOCODEC:
                                {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Failed to open stream.", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case CctvPlayerException.ERRCODE_GENERAL:
                                {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), "Failed to open stream.", Toast.LENGTH_LONG).show();
                                }
                            } break;
                            default:
                            {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Error code: " + Integer.toString(e.getErrorCode()), Toast.LENGTH_LONG).show();
                                }
                            } break;
                        }
                    }

                    public void onCctvPlayerPostRequest(ArrayList<HashMap<String, String>> event)
                    {

                    }

                    @Override
                    public void onCctvPlayerPlaytime(View view, String playTime)
                    {

                    }

                });

                mFFMpegViews.add( ffMpegView );
                mCctvPlayers.add( cctvPlayer );
            }
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if( mLastHandleList != null )
        {
            // reuse the handles kept from the previous view, or reconnect when none was kept
            for( int idx = 0; idx < mFFMpegViews.size(); idx++ )
            {
                // Entry idx of mFFMpegViews is paired with entry idx of mCameraInfos, the same
                // pairing pausePlayer uses when it builds the map.
                CameraInfo cameraInfo = mCameraInfos.get( idx );
                FFMpegView ffMpegView = mFFMpegViews.get( idx );
                if( ffMpegView != null )
                {
                    // -100 marks that no handle was kept. A URL missing from the map makes get
                    // return null, and unboxing that into an int throws, so the catch leaves -100
                    // and the slot reconnects below.
                    int handle =    -100;
                    try
                    {
                        handle = mLastHandleList.get(cameraInfo.getStream1());
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }

                    if( handle != -100 )
                    {
                        ffMpegView.setFFmpegHandle( handle, true );
                        // Only a non-negative handle after attaching starts playback; a negative
                        // one leaves the slot without playback and without a new connection.
                        if( ffMpegView.getHandle() >= 0 )
                        {
                            ffMpegView.startPlayback();
                            ffMpegView.setEnable( true );
                            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.S ) {
                                if( mPtzMode == 0 ) {
                                    // Shown if it is the selected camera or the page has more than
                                    // one slot; a single-view page for another camera stays
                                    // hidden.
                                    if( Global.getInstance().mSelectedIndex == (int) ffMpegView.getTag() || mTotalCount > 1 )
                                        ffMpegView.setVisibility( View.VISIBLE );
                                    Log.d( "HDC-VIEWER", "resumePlayer() startPlayback()2 FFMpegView handle=" + ffMpegView.getHandle() + " SelectedIndex=" + Global.getInstance().mSelectedIndex + " getTag()=" + ffMpegView.getTag() );
                                }
                                else {
                                    if( Global.getInstance().mSelectedPtzIndex == (int) ffMpegView.getTag() || mTotalCount > 1 )
                                        ffMpegView.setVisibility( View.VISIBLE );
                                    Log.d( "HDC-VIEWER", "resumePlayer() startPlayback()2 FFMpegView handle=" + ffMpegView.getHandle() + " SelectedPtzIndex=" + Global.getInstance().mSelectedPtzIndex + " getTag()=" + ffMpegView.getTag() );
                                }
                            }
                        }
                    }
                    else
                    {
                        CctvPlayer cctvPlayer = mCctvPlayers.get( idx );
                        String strUrl = cameraInfo.getStream1();
                        // play runs on its own thread so the connection does not block the main
                        // thread.
                        new Thread( new ConnectTask( cctvPlayer, strUrl ) ).start();
                    }
                }
            }
        }
        else
        {
            // play
            for( int idx = 0; idx < mCctvPlayers.size(); idx++ )
            {
                // Fresh start: every slot that has a camera connects on its own thread.
                CameraInfo cameraInfo = mCameraInfos.get( idx );
                CctvPlayer cctvPlayer = mCctvPlayers.get( idx );
                String strUrl = cameraInfo.getStream1();
                new Thread( new ConnectTask( cctvPlayer, strUrl ) ).start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are disabled on every teardown, orientation changes included.
        if (mFFMpegViews != null) {
            for (FFMpegView ffMpegView : mFFMpegViews) {
                if (ffMpegView != null) {
                    ffMpegView.setEnabled(false);
                }
            }
        }
        // The flag is used once: this teardown keeps the players running, and clearing it makes
        // the next teardown stop them.
        if (mIsOrientationChange) {
            mIsOrientationChange = false;
            return;
        }
        if( mCctvPlayers != null )
        {
            for( CctvPlayer player : mCctvPlayers )
            {
                if( player != null )    player.stop();
            }
        }
        // Set after stopping, so a post-play callback that arrives later stops players that
        // connect only now.
        mIsDestroyView = true;
    }

    /**
     * Carries one player and its URL to a worker thread; if either is null, run does nothing.
     */
    class ConnectTask implements Runnable
    {
        CctvPlayer cctvPlayer = null;
        String strUrl = null;

        public ConnectTask( CctvPlayer cctvPlayer, String strUrl)
        {
            this.cctvPlayer = cctvPlayer;
            this.strUrl = strUrl;
        }

        @Override
        public void run()
        {
            if( cctvPlayer != null && strUrl != null )
                cctvPlayer.play( strUrl );
        }
    }


    /**
     * Called from outside with the host's show flag; idx only feeds the log. Nothing happens when
     * isShow is false, so setEnable always gets true here, and on API levels above S every view is
     * shown, not just slot idx.
     */
    public void onCctvPlayerPostPlay( boolean isShow, int idx )
    {
        Log.i("HDC-VIEWER", "onCctvPlayerPostPlay idx= "+idx+" mPos="+mPosition+" isShow="+isShow+" mTotalCount="+mTotalCount );
        if( mFFMpegViews != null && isShow )
        {
            for( int i = 0; i < mFFMpegViews.size(); i++ )
            {
                FFMpegView ffMpegView = mFFMpegViews.get( i );
                if( ffMpegView != null )
                {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S && isShow) {
                        ffMpegView.setVisibility(View.VISIBLE);
                    }
                    ffMpegView.setEnable(isShow);
                }
            }
        }
    }

    /**
     * Pairs view i with camera i, captures each, and shows one completion toast after the loop
     * whatever each capture did.
     */
    public void saveCaptureAll()
    {
        for( int i = 0; i < mFFMpegViews.size(); i++ )
        {
            FFMpegView ffMpegView = mFFMpegViews.get( i );
            CameraInfo cameraInfo = mCameraInfos.get( i );
            saveCapture( ffMpegView, cameraInfo );
        }
        Toast.makeText( getActivity(),"캡쳐가 완료되었습니다.", Toast.LENGTH_SHORT).show();
    }

    public void saveCapture( FFMpegView ffMpegView, CameraInfo cameraInfo )
    {
        // Every capture also toggles the view's MP4 recording before the still is taken. The first
        // call opens a file and the next closes it, so saveCaptureAll starts or ends a recording
        // on every view.
        saveMP4( ffMpegView, cameraInfo );

        // A null frame ends the call with no file and no database row, though the MP4 toggle above
        // has already run.
        Bitmap capturedBitmap = ffMpegView.getBmNow();
        if( capturedBitmap == null )
            return;

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String date = format.format( new Date() );

        // storage is always treated as mounted
        String state = Environment.MEDIA_MOUNTED;
        if( Environment.MEDIA_MOUNTED.equals(state) )
        {
            // The name is the day as yyyyMMdd, an underscore and the current time in ms, under
            // Download on external storage; two captures in the same ms would share a name.
            String path = String.format( "%s/%s", String.format("%s/Download", Environment.getExternalStorageDirectory().getPath()), String.format("%s_%s.png", date, ""+System.currentTimeMillis()) );

            OutputStream fos = null;
            try {
                Canvas canvas = new Canvas( capturedBitmap );
                Paint paint = new Paint();
                File file = new File(path);
                file.createNewFile();
                fos = new FileOutputStream(file);

                // PNG ignores the quality value; the capture is added to the database, with the
                // NVR id and title from the arguments, only when compress reports success.
                if( capturedBitmap.compress( Bitmap.CompressFormat.PNG, 100, fos) )
                {
                    DBManager dbManager = DBManager.createInstance( getActivity() );
                    dbManager.addCaptureList( mNvrId, mTitle, cameraInfo.getCamName(), path, System.currentTimeMillis() );
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed in every case, including after a failed write or a database
                // error.
                if( fos != null )
                {
                    try
                    {
                        fos.close();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Asks the media scanner to index the path; the request goes out after the stream is
            // closed, whether or not the write worked.
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ path )));
        }
        else
        {
            Toast.makeText( getActivity(),"failed to save image!", Toast.LENGTH_SHORT).show();
        }
    }

    public void saveMP4( FFMpegView ffMpegView, CameraInfo cameraInfo )
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String date = format.format( new Date() );

        // storage is always treated as mounted
        String state = Environment.MEDIA_MOUNTED;
        if( Environment.MEDIA_MOUNTED.equals(state) )
        {
            // Built on every call but used only when this call opens a recording.
            String path = String.format( "%s/%s", String.format("%s/Download", Environment.getExternalStorageDirectory().getPath()), String.format("%s_%s.mp4", date, ""+System.currentTimeMillis()) );
            // Calls for one view alternate between opening and closing its recording.
            if( mPathMP4.containsKey( ffMpegView ) )
            {
                ffMpegView.CloseMP4();
                // Scans the file opened by the view's earlier call, not the path built just above.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mPathMP4.remove( ffMpegView ))));
            }
            else
            {
                // The entry is stored before OpenMP4 runs, and it is what marks this view as
                // recording for the next call.
                mPathMP4.put( ffMpegView, path );
                ffMpegView.OpenMP4( path );
            }
        }
        else
        {
            Toast.makeText( getActivity(),"failed to save image!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called before the coming onDestroyView; it makes only that one teardown keep the
     * players.
     */
    public void isOrientationChange()
    {
        mIsOrientationChange = true;
    }

    /**
     * Restarts drawing on each view without reconnecting; errors are swallowed per view, so one
     * failure does not end the loop.
     */
    public void resumePlayer()
    {
        if( mFFMpegViews != null )
        {
            for( int i = 0; i < mFFMpegViews.size(); i++ ) {
                FFMpegView ffMpegView = mFFMpegViews.get(i);

                if( ffMpegView != null ) {
                    try {
                        ffMpegView.startPlayback();
                        if( mPtzMode == 0 ) {
                            // Same rule as in onActivityCreated: e.g. on a single-view page with
                            // mSelectedIndex 3, only the view tagged 3 is shown; with more than
                            // one slot every view is shown. The cast works because setTag stored a
                            // boxed Integer.
                            if( Global.getInstance().mSelectedIndex == (int) ffMpegView.getTag() || mTotalCount > 1 )
                                ffMpegView.setVisibility( View.VISIBLE );
                            Log.d( "HDC-VIEWER", "resumePlayer() startPlayback() FFMpegView handle=" + ffMpegView.getHandle() + " SelectedIndex=" + Global.getInstance().mSelectedIndex + " getTag()=" + ffMpegView.getTag() );
                        }
                        else {
                            if( Global.getInstance().mSelectedPtzIndex == (int) ffMpegView.getTag() || mTotalCount > 1 )
                                ffMpegView.setVisibility( View.VISIBLE );
                            Log.d( "HDC-VIEWER", "resumePlayer() startPlayback() FFMpegView handle=" + ffMpegView.getHandle() + " SelectedPtzIndex=" + Global.getInstance().mSelectedPtzIndex + " getTag()=" + ffMpegView.getTag() );
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Returns a map from stream URL to handle for every view, in the shape onActivityCreated reads
     * from the handles argument, then stops and hides each view; two views with the same URL leave
     * only the later handle.
     */
    public HashMap<String, Integer> pausePlayer()
    {
        HashMap<String, Integer> handleList = new HashMap<>();
        if( mFFMpegViews != null )
        {
            for( int i = 0; i < mFFMpegViews.size(); i++ )
            {
                FFMpegView ffMpegView = mFFMpegViews.get( i );
                CameraInfo cameraInfo = mCameraInfos.get( i );
                if( ffMpegView != null )
                {
                    handleList.put(cameraInfo.getStream1(), ffMpegView.getHandle());
                    ffMpegView.stopPlayback();
                    ffMpegView.setVisibility(View.INVISIBLE);
                    // The handle is read after stopPlayback, so the log shows its value once
                    // stopped.
                    Log.d("HDC-VIEWER", "pausePlayer() stopPlayback() FFMpegView handle=" + ffMpegView.getHandle());
                }
            }
        }
        return handleList;
    }
}
