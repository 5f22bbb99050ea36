/*
 * Singleton that sets up the native NVR layer once and forwards each NVR call unchanged to the
 * matching static method in FFMpeg. The first getInstance call builds the instance, whose
 * constructor runs FFMpeg.initNvr; later calls return that same instance. cleanNvr only forwards
 * the native call and leaves the instance in place.
 */
package com.quatevan.shcodeclib;

public final class NvrLib {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static NvrLib handler = null;
	
	private NvrLib() {
		FFMpeg.initNvr();
	}

	public static NvrLib getInstance() {
		if (handler == null) {
			handler = new NvrLib();
		}
		return handler;
	}

	public int cleanNvr() {
		return FFMpeg.cleanNvr();
	}

	public byte[] getRecordInfoForMonth(String ip, int port, String userAgent) {
		return FFMpeg.getRecordInfoForMonth(ip, port, userAgent);
	}

	public byte[] getRecordInfoForDay(String ip, int port, String userAgent) {
		return FFMpeg.getRecordInfoForDay(ip, port, userAgent);
	}

	public byte[] getNVRCameraInfo(String ip, int port, String userAgent,
			String userAgent2) {
		return FFMpeg.getNVRCameraInfo(ip, port, userAgent, userAgent2);
	}

	public byte[] getNVRNetworkInfo(String ip, int port, String userAgent,
			String userAgent2) {
		return FFMpeg.getNVRNetworkInfo(ip, port, userAgent, userAgent2);
	}

	public int sendPtzCmd(String ip, int port, int j, int k, int l, int m) {
		return FFMpeg.sendPtzCmd(ip, port, j, k, l, m);
	}

	public int playControl(int identifier, int type) {
		return FFMpeg.playControl(identifier, type);
	}

	public int seekTime(int identifier, int second) {
		return FFMpeg.seekTime(identifier, second);
	}
	
	public int show(int identifier, int viewByTime) {
		return FFMpeg.show(identifier, viewByTime);
	}

}
