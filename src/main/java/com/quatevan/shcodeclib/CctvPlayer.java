/*
 * Plays an RTSP stream on an FFMpegView and fetches viewer info over a plain socket, reporting
 * results to a CctvPlayerEventListener. play records the URL and starts an RtspStream task, which
 * opens the stream off the UI thread, stores the handle in mffHandle and starts playback back on
 * the UI thread. stop closes by that handle and resets streamUrl and mffHandle, which together
 * record whether a stream is open and for which URL. getCctvViewerInfo runs a SockStream task that
 * sends an XML request, parses the reply into a list of attribute maps and hands it to
 * onCctvPlayerPostRequest.
 */
package com.quatevan.shcodeclib;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CctvPlayer {

	private Activity activity = null;
	private FFMpegView rtspPlayer = null;
	/**
	 * URL being played; null after stop, which tells RtspStream's onPostExecute to close a stream
	 * that finished opening late.
	 */
	private String streamUrl = null;
	/**
	 * Native stream handle, -1 when none is open; written by RtspStream on a worker thread, read
	 * by play and stop.
	 */
	private int mffHandle = -1;
	private RtspStream rtspStream = null;
	private CctvPlayerEventListener cctvPlayerEventListener = null;

	public FFMpegView getFFMpegView(){
		return rtspPlayer;
	}
	
	/**
	 * The listener is also set on the view, so events the view raises reach the same listener.
	 */
	public CctvPlayer(Activity activity, FFMpegView rtspPlayer, CctvPlayerEventListener listener)
	{
		super();
		this.activity = activity;
		this.rtspPlayer = rtspPlayer;
		this.rtspPlayer.setCctvEventListener(listener);
		this.cctvPlayerEventListener = listener;
	}
	
	/**
	 * Replays the last URL; after stop has cleared it, play returns at once and nothing happens.
	 */
	public void resume()
	{
		play(streamUrl);
	}
	
	/**
	 * With no handle recorded, the view is asked to close whatever it holds; resetting both fields
	 * afterwards lets the next play open afresh.
	 */
	public void stop()
	{
		Log.i("CctvPlayer", "CctvPlayer stop handle="+mffHandle+", ffmpegview handle="+rtspPlayer.getHandle());
    	if (mffHandle >= 0)
    		rtspPlayer.close(mffHandle);
    	else
    		rtspPlayer.close();
    	
    	streamUrl = null;
    	mffHandle = -1;
	}
	
	public void play(String url)
	{
		if (url == null || url.length() < 9)
			return;
		// Another URL closes the open stream first, so the task below opens the new one.
		if (mffHandle >= 0 && !url.equals(streamUrl))
			stop();
		
		streamUrl = url;
		Log.i("CctvPlayer", "play="+url);
		new RtspStream().execute(streamUrl);
	}
	
	public static final String svcNameGetCctvViewerInfo = "get_cctv_viewerinfo";
	/**
	 * ${address} is replaced by the socket's local address just before sending.
	 */
	private final String reqXmlGetCctvViewerInfo = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
			"<imap ver=\"1.0\" address=\"${address}\" sender=\"Mobile\">\n"+
			"	<service type=\"request\" name=\"get_cctv_viewerinfo\" result=\"ok\" />\n"+
			"</imap>";

	public void getCctvViewerInfo(String host, int port, int timeout)
	{
		SockStream sockStream = new SockStream();
		sockStream.execute(host, Integer.toString(port), Integer.toString(timeout));
	}

	/**
	 * One-shot task; its arguments are host, port and read timeout in milliseconds, all as
	 * strings.
	 */
	private class SockStream extends AsyncTask<String, Integer, Boolean>
	{
		Socket socket = null;
		ArrayList<HashMap<String, String>> arrayList = null;
		CctvPlayerException exception = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
                if (socket != null)
                	socket.close();
                clearXmlElements(arrayList);
			}catch(Exception ignore){
                
			}
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			
			BufferedWriter bufferedWriter = null;
			
			try {
				socket = new Socket(args[0], Integer.parseInt(args[1]));
				
				// A timeout of zero or less leaves the socket's default read timeout in place.
				if (Integer.parseInt(args[2]) > 0)
					socket.setSoTimeout(Integer.parseInt(args[2]));
				
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

				bufferedWriter.write(reqXmlGetCctvViewerInfo.replace("${address}", socket.getLocalSocketAddress().toString()));
				bufferedWriter.flush();
				
				XmlPullParser xmlTreeParser = XmlPullParserFactory.newInstance().newPullParser();
				// The reply is parsed as EUC-KR text straight from the socket stream.
				xmlTreeParser.setInput(socket.getInputStream(), "EUC-KR");
				
				arrayList = new ArrayList<HashMap<String, String>>();
	     	    int parserEventId = xmlTreeParser.getEventType();
	     	    boolean fParseServiceXml = false;
	     	    // Every start tag is examined: the service tag must be a reply named
	     	    // get_cctv_viewerinfo with result ok, and any other tag becomes a map of its
	     	    // attributes plus its name under "element", e.g. <cam id="3"/> gives {element=cam,
	     	    // id=3}.
	     	    while (parserEventId != XmlPullParser.END_DOCUMENT) 
	     	    {
	     	    	switch (parserEventId) 
	     	    	{
	     	    	case XmlPullParser.START_TAG:
	     	    		{
	     	    			String tagName = xmlTreeParser.getName();
	     	    			if (tagName.equals("service")) 
	     	    			{
	     	    				if (xmlTreeParser.getAttributeValue(null, "type").equals("reply") &&  
	     	    					xmlTreeParser.getAttributeValue(null, "name").equals(svcNameGetCctvViewerInfo) && 
	     	    					xmlTreeParser.getAttributeValue(null, "result").equals("ok"))
	     	    					fParseServiceXml = true;
	     	    				else
	     	    				{
	     	    					exception = new CctvPlayerException(new XmlPullParserException("Invalid service element..."));
	     	    					return false;
	     	    				}	//	if xmlTreeParser:service:attributes
	     	    			}
	     	    			else
	     	    			{
	     	    				HashMap<String, String> hashMap = new HashMap<String, String>();
	     	    				hashMap.put("element", tagName);
	     	    				for (int attrIdx = 0; attrIdx < xmlTreeParser.getAttributeCount(); attrIdx++)
	     	    					hashMap.put(xmlTreeParser.getAttributeName(attrIdx), xmlTreeParser.getAttributeValue(attrIdx));
	     	    				arrayList.add(hashMap);
	     	    			}	//	tagName = "service"
	     	    		}
	     	    		break;
	     			default:
	     				break;
	     	    	}
	     			parserEventId = xmlTreeParser.next();
	     	    }
	     	    
				// A reply without any service tag is rejected even if other elements were
				// collected.
				if (fParseServiceXml == false)
				{
					exception = new CctvPlayerException(new XmlPullParserException("Invalid XML format..."));
					return false;
				}
				
				return true;
				
			}catch (Throwable e){

				exception = new CctvPlayerException(e);
				return false;
			}
			
			finally
			{
				// Each close is guarded on its own, so a failure closing the writer still lets the
				// socket close.
				try { bufferedWriter.close(); }catch(Throwable e){}
				try { if (socket != null) socket.close(); }catch(Throwable e){}
                socket = null;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
			if (result)
			{
				try {	cctvPlayerEventListener.onCctvPlayerPostRequest(arrayList); }catch(Throwable e){}
			}
			else if (exception != null)
				try {	cctvPlayerEventListener.onCctvPlayerException(exception); }catch(Throwable e){}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Empties each map, then the list; a null list is ignored.
	 */
	public void clearXmlElements(ArrayList<HashMap<String, String>> xmlElements)
	{
		if (xmlElements == null)
			return;
		
        for (int idx = 0; idx < xmlElements.size(); idx++)
        	xmlElements.get(idx).clear();
        xmlElements.clear();
	}
	
	private class RtspStream extends AsyncTask<String, Integer, Boolean>
	{
		CctvPlayerException exception = null;
		@Override
		protected void onPreExecute() {
			try {
			super.onPreExecute();
			exception = null;
			// Halts the view's current playback on the UI thread before the new open begins.
			rtspPlayer.stopPlayback();
			}catch(Exception e){;}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try
			{
				// An already open handle is kept rather than reopened.
				if (mffHandle >= 0)
					return true;
				
				mffHandle = rtspPlayer.open(params[0]);
				Log.i("CctvPlayer", "rtspPlayer.open ffHandle="+mffHandle);
				if (mffHandle >= 0)
					return true;
				
				// The negative value returned by open becomes the exception's error code.
				exception = new CctvPlayerException(mffHandle);
				return false;
			}
			catch(Throwable e)
			{
				exception = new CctvPlayerException(e);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
			// stop() ran while the stream was opening: the stream just opened is closed, not played.
			if (result && streamUrl == null) {
				rtspPlayer.close();
				mffHandle = -1;
			}
			else if (result)
				rtspPlayer.startPlayback();
			else if (exception != null)
				try {	cctvPlayerEventListener.onCctvPlayerException(exception); }catch(Throwable e){}				
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
