/*
 * Declares the native methods of the rtspplayer library, covering stream playback and queries as
 * well as NVR record, camera, network, PTZ and playback-control calls. Per-stream methods take an
 * int identifier, while NVR queries take a host and port and return raw bytes or an int status.
 * The static block runs once, when the class is first initialized, loading the FFmpeg libraries
 * and then rtspplayer so the native methods are bound before any of them is called.
 */
package com.quatevan.shcodeclib;

import android.graphics.Bitmap;

public class FFMpeg {
	
	public final static int UnknownPacket	=0;
	public final static int VideoPacket		=1;
	public final static int AudioPacket		=2;
	
    /**
     * Error codes with the same values as CctvPlayerException's ERRCODE constants from -1 to -8.
     */
    public final static int Error_General = -1;
    public final static int Error_Can_Not_Open_File = -2;
    public final static int Error_Can_Not_Find_StreamInfo = -3;
    public final static int Error_Can_Not_Find_VideoStream = -4;
    public final static int Error_Can_Not_Find_AudioStream = -5;
    public final static int Error_Can_Not_Open_VideoCodec = -6;
    public final static int Error_Can_Not_Open_AudioCodec = -7;
    public final static int Error_Can_Not_Read_Frame_isEOF = -8;

	public static native String getDebugString();
	/**
	 * initNvr is run by NvrLib's constructor, and cleanNvr is forwarded by NvrLib.cleanNvr.
	 */
	public static native int initNvr();
	public static native int cleanNvr();
	public static native byte[] getRecordInfoForMonth(String ip, int port, String userAgent);
    public static native byte[] getRecordInfoForDay(String ip, int port, String userAgent);
    public static native byte[] getNVRCameraInfo(String ip, int port, String userAgent, String userAgent2);
    public static native byte[] getNVRNetworkInfo(String ip, int port, String userAgent, String userAgent2);
    public static native int sendPtzCmd(String ip, int port, int j, int k, int l, int m);
    public static native int playControl(int i, int j);
    public static native int seekTime(int i, int j);
    public static native int show(int i, int j);
    
	public static native int openFile(String filename);
	public static native void start(int identifier);
	public static native void stop(int identifier);
	public static native void closeHandle(int identifier);
	public static native int readFrameToBuffer(int identifier, int i);
	public static native int getVideoData(int identifier, Bitmap bmp);
	public static native boolean forwardByTime(int identifier, int i);
	public static native boolean rewindByTime(int identifier, int i);
	public static native boolean seekByTime(int identifier, int i);
	public static native byte[] getAudioData(int identifier);

	public static native int getAudioPacketCount(int identifier);
	public static native int getVideoPacketCount(int identifier);
	
	public static native int clearQueue(int identifier);
	public static native int getPosition(int identifier);
	public static native int getDuration(int identifier);
	public static native int getVideoWidth(int identifier);
	public static native int getVideoHeight(int identifier);
	public static native int getSampleRate(int identifier);
	public static native int getChannels(int identifier);
	public static native String getPlayTime(int identifier);
	public static native int getConnectStatus(int identifier);
	public static native String getStreamInformation(int identifier);
	// mp4
	public static native int openMP4(int handle, String filePath);
	public static native int closeMP4(int identifier);
	public static native int getPlayControl(int handle);
	
	static {
		// Dependencies are loaded before the libraries that use them, ending with rtspplayer,
		// which holds these native methods.
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("swscale");
		
		System.loadLibrary("rtspplayer");
	}
}
