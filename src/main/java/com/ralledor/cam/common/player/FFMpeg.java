/*
 * Exposes functions of the native rtspplayer library as static Java methods, so the class is never
 * instantiated. Most methods take an int handle as their first argument. The NVR methods take an
 * address string or no arguments, and the int constants give names to codes that callers compare
 * against native results.
 */
package com.ralledor.cam.common.player;

import android.graphics.Bitmap;

public class FFMpeg {

	static {
		// Runs once on first use of the class, before any native method can be called; if the
		// library cannot be loaded, an error is thrown and none of the native methods are usable.
		System.loadLibrary("rtspplayer");
	}

	public static native int openFile(String path);

	public static native int show(int hand, int delay);

	public static native int playControl(int hand, int delta);

	public static native int getPlayControl(int hand);

	public static native int getVideoPacketCount(int handlex);

	public static native int getAudioPacketCount(int handlex);

	public static native int getChannels(int hand);

	public static native int getSampleRate(int hand);

	/**
	 * Negative codes from -1 to -8, so callers can test a native int result against a name instead
	 * of a raw number.
	 */
	public static final int Error_Can_Not_Read_Frame_isEOF = -8;
	public static final int Error_Can_Not_Open_AudioCodec = -7;
	public static final int Error_Can_Not_Open_VideoCodec = -6;
	public static final int Error_Can_Not_Find_AudioStream = -5;
	public static final int Error_Can_Not_Find_VideoStream = -4;
	public static final int Error_Can_Not_Find_StreamInfo = -3;
	public static final int Error_Can_Not_Open_File = -2;
	public static final int Error_General = -1;

	/**
	 * Packet kinds numbered 0 to 2, with 0 used for a packet that is neither video nor audio.
	 */
	public static final int UnknownPacket = 0;
	public static final int VideoPacket = 1;
	public static final int AudioPacket = 2;

	public static native int getVideoWidth(int hand);

	public static native int getVideoHeight(int hand);

	public static native int getDuration(int hand);

	public static native String getStreamInformation(int hand);

	// <--------------------离线播放
	public static native byte[] getAudioData(int hand);

	/**
	 * The Bitmap is passed as an object reference, so native code works on the caller's own
	 * instance.
	 */
	public static native int getVideoData(int hand, Bitmap mBitmap);

	// -------------------->离线播放

	public static native void closeHandle(int hand);

	public static native void start(int hand);

	public static native void stop(int hand);

	public static native int readFrameToBuffer(int hand, int index);

	public static native int clearQueue(int hand);

	/**
	 * Takes no handle, so its result is not tied to any one opened stream.
	 */
	public static native String getDebugString();

	// 获取位置
	public static native int getPosition(int hand);

	// 按时间戳快进
	public static native boolean forwardByTime(int hand, int i);

	// 按时间戳后退
	public static native boolean rewindByTime(int hand, int i);

	// 获取连接状态
	public static native int isConnected(int hand);

	/***************************************************************************
	 *************************************** 前端接口 *****************************
	 ***************************************************************************/
	/**
	 * 初始化
	 */
	public static native int initNvr();

	/**
	 * Unlike the playback methods, these NVR queries take an address and port instead of a handle
	 * and return raw bytes that the caller must parse.
	 */
	public static native byte[] getRecordInfoForDay(String ip, int port,
			String timeStamp);

	public static native int sendPtzCmd(String ip, int channel, int pkt_stream,
			int rights, int length, int buffer);

	// 获取月度录像信息
	public static native byte[] getRecordInfoForMonth(String ip, int port,
			String timeStampe);

	// 获取网络信息
	public static native byte[] getNVRNetworkInfo(String ip, int port,
			String endInfo, String startInfo);

	// 获取摄像机信息
	public static native byte[] getNVRCameraInfo(String ip, int port,
			String endInfo, String startInfo);

	// 清除nvr相关缓存信息
	public static native int cleanNvr();

	// 按时间定位播放
	public static native boolean seekByTime(int handle, int timeStamp);

}
