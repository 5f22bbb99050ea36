/*
 * Describes a player failure either as a numeric error code, optionally with the stream handle, or
 * as a wrapped cause. The codes -1 to -8 share values with FFMpeg's Error_ constants; the
 * cause-wrapping constructor keeps ERRCODE_RUNTIME_EXCEPTION and handle -1.
 */
package com.quatevan.shcodeclib;

public class CctvPlayerException extends Throwable {

	public static final int ERRCODE_GENERAL = -1;
	public static final int ERRCODE_OPEN_FILE = -2;
	public static final int ERRCODE_FIND_STREAMINFO = -3;
	public static final int ERRCODE_FIND_VIDEOSTREAM = -4;
	public static final int ERRCODE_FIND_AUDIOSTREAM = -5;
	public static final int ERRCODE_OPEN_VIDEOCODEC = -6;
	public static final int ERRCODE_OPEN_AUDIOCODEC = -7;
	public static final int ERRCODE_READ_FRAME_ISEOF = -8;
	public static final int ERRCODE_RUNTIME_EXCEPTION = -255;
	
	int errCode = ERRCODE_RUNTIME_EXCEPTION;
	int nHandle = -1;
	
	public CctvPlayerException(int errCode)
	{
		super();
		this.errCode = errCode;
	}
	
	public CctvPlayerException(int errCode, int nHandle)
	{
		super();
		this.errCode = errCode;
		this.nHandle = nHandle;
	}
	
	public CctvPlayerException(Throwable e)
	{
		super(e);
	}
	
	public int getErrorCode()
	{
		return errCode;
	}
	
	public int getHandle()
	{
		return nHandle;
	}
}
